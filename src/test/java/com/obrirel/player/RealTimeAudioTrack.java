package com.obrirel.player;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's audio device for the tests: Robolectric's audio track takes all audio at once, so a
 * stream would play out at once. This one plays at the sample rate of the looper's clock, as a
 * device does, so a live stream keeps playing while time passes.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedMillis, playingSince = -1;

    @Override
    @Implementation
    protected void play() {
        super.play();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        if (playingSince >= 0) playedMillis += SystemClock.uptimeMillis() - playingSince;
        playingSince = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long millis = playedMillis + (playingSince >= 0 ? SystemClock.uptimeMillis() - playingSince : 0);
        return (int) Math.min(super.getPlaybackHeadPosition(), millis * track.getSampleRate() / 1000);
    }
}
