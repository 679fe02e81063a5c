/*
 * Plays an alarm sound on an ExoPlayer that the service owns. onStartCommand picks the sound URI,
 * marks the audio as an alarm, sets repeat-one and starts playback. onDestroy releases the player
 * and clears the field, so a later start builds a fresh player.
 */
package com.obrirel.player;

import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;

/**
 * Sounds the alarm, from the custom sound URL when given, else the device's default alarm sound,
 * over and over until the service is stopped (MainActivity.onResume stops it).
 */
public class AlarmAudioService extends Service {

    SimpleExoPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like one without the extra, so the default alarm sound plays.
        String customSoundUrl = intent != null ? intent.getStringExtra("alarmCustomSoundUrl") : null;
        Uri sound = customSoundUrl != null ? Uri.parse(customSoundUrl) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // A repeated start reuses the running player and only replaces its media item.
        if (player == null) player = new SimpleExoPlayer.Builder(this).build();
        // The false argument keeps the player from managing audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_ALARM).setContentType(C.CONTENT_TYPE_SONIFICATION).build(), false);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setMediaItem(MediaItem.fromUri(sound));
        player.prepare();
        player.play();
        // START_NOT_STICKY: if the system kills the service, it does not recreate it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
