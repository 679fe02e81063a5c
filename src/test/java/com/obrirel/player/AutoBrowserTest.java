/*
 * Drives the car-facing browser service through AutoHost's browser and controller against the
 * local station server. The tests cover the browse tree, playback from media ids, skipping,
 * search, and the refusals for blackout and geo restriction. Before each test the server's time is
 * set through the "stationserver.now" system property, and it is cleared after. A test that needs
 * another time sets it before connect(). Each test issues transport commands and then polls
 * title(), state() and the app's currentStreamMode and urls until they settle.
 */
package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AutoBrowserTest extends AutoHost {

    /** The server's clock stands at 00:01 UTC (first song, no blackout) unless a test moves it. */
    @Before
    public void setClock() {
        // The property holds epoch milliseconds as a decimal string; the "" + concatenation turns
        // the long into that string.
        System.setProperty("stationserver.now", "" + (StationServer.SONG_EPOCH + 60_000));
    }

    @After
    public void resetClock() {
        // Without this, a time set by one test would leak into the next test run in the same JVM.
        System.clearProperty("stationserver.now");
    }

    private GlobalAppClass appConfig() {
        // currentStreamMode, urls and the position fields live on GlobalAppClass, so the
        // application is cast to reach them.
        return (GlobalAppClass) app();
    }

    @Test
    public void rootListsStationsAndAStationItsStreams() {
        connect();
        // Station ids are their indexes, and a station's children are "<station>_<index>", with
        // index 0 its live stream.
        assertEquals(Arrays.asList("0=Obrirel Radio", "1=WXYZ Talk"), browse("rootId", items -> true));
        assertEquals(Arrays.asList("1_0=Live Stream", "1_1=Budget Debate", "1_2=Transit Plans", "1_3=Morning Briefing - Thursday",
                "1_4=City Hall Hour - Wednesday", "1_5=Sports Call-In - Tuesday", "1_6=Tech Tuesday"), browse("1", items -> true));
    }

    @Test
    public void playFromIdPlaysLiveWithItsMetadataPausesThenPlaysOnDemand() {
        connect();
        controller.getTransportControls().playFromMediaId("0_0", null);
        waitUntil(() -> "Morning Light".equals(title()));
        assertEquals("The Harbor Lights", controller.getMetadata().getString("android.media.metadata.ARTIST"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("live", appConfig().currentStreamMode);
        assertTrue(appConfig().urls.currentStream.toString().endsWith("/audio/live.wav"));
        // The live item's title gains ": <song>" once metadata arrives, so the condition waits for
        // the colon.
        assertEquals("0_0=Live Stream: Morning Light", browse("0", items -> items.get(0).contains(":")).get(0));
        // This waits for the player itself to run, so the pause below checks a real change from
        // playing to paused.
        runUntil(audioService::isPlaying);
        controller.getTransportControls().pause();
        waitUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(audioService.isPlaying());

        controller.getTransportControls().playFromMediaId("1_3", null);
        waitUntil(() -> "Morning Briefing - Thursday".equals(title()));
        assertEquals("androidauto", appConfig().currentStreamMode);
        assertTrue(appConfig().urls.currentStream.toString().endsWith("/audio/podcast/rss1.wav"));
    }

    @Test
    public void skipWrapsAndSearchFindsATitle() {
        connect();
        // 0_2 is the last item of station 0, so skipToNext wraps to 0_0 (live) and skipToPrevious
        // comes back to it.
        controller.getTransportControls().playFromMediaId("0_2", null);
        waitUntil(() -> "Artist Chats".equals(title()));
        controller.getTransportControls().skipToNext();
        // Wrapped to the live stream, whose first status fetch brings the song playing.
        waitUntil(() -> "live".equals(appConfig().currentStreamMode) && "Morning Light".equals(title()));
        assertTrue(appConfig().urls.currentStream.toString().endsWith("/audio/live.wav"));
        controller.getTransportControls().skipToPrevious();
        waitUntil(() -> "androidauto".equals(appConfig().currentStreamMode) && "Artist Chats".equals(title()));
        assertTrue(appConfig().urls.currentStream.toString().endsWith("/audio/podcast/201.wav"));

        // The search title is an item of station 1 (1_2), not of the station now playing.
        controller.getTransportControls().playFromSearch("Transit Plans", null);
        waitUntil(() -> "Transit Plans".equals(title()));
        assertTrue(appConfig().urls.currentStream.toString().endsWith("/audio/podcast/302.wav"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    /** With no blackout at a check, the next check still comes when the server says, and finds a later window. */
    @Test
    public void blackoutChecksGoOnAfterOneWithoutABlackout() {
        // One second before 03:00 after the epoch, so the first blackout check finds none.
        System.setProperty("stationserver.now", "" + (StationServer.SONG_EPOCH + 3 * 3600_000 - 1000));
        connect();
        controller.getTransportControls().playFromMediaId("0_0", null);
        waitUntil(() -> "live".equals(appConfig().currentStreamMode));
        // About 2.5 s of real time lets that first check happen before the clock moves into the
        // window at 03:01.
        long checked = System.currentTimeMillis() + 2500;
        waitUntil(() -> System.currentTimeMillis() > checked);
        System.setProperty("stationserver.now", "" + (StationServer.SONG_EPOCH + 3 * 3600_000 + 60_000));
        waitUntil(() -> "blackout_rec".equals(appConfig().currentStreamMode));
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
    }

    @Test
    public void blackoutAndGeoRefuseLiveWithTheErrorState() {
        System.setProperty("stationserver.now", "" + (StationServer.SONG_EPOCH + 3 * 3600_000 + 60_000));
        connect();
        controller.getTransportControls().playFromMediaId("0_0", null);
        waitUntil(() -> "blackout_rec".equals(appConfig().currentStreamMode));
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
        assertEquals(app().getString(R.string.blackout_message), controller.getPlaybackState().getErrorMessage().toString());

        // At 03:11 live is replaced by the first on-demand file (101.wav), while the session still
        // reports STATE_ERROR.
        System.setProperty("stationserver.now", "" + (StationServer.SONG_EPOCH + 3 * 3600_000 + 11 * 60_000));
        controller.getTransportControls().playFromMediaId("0_0", null);
        waitUntil(() -> "androidauto".equals(appConfig().currentStreamMode));
        assertTrue(appConfig().urls.currentStream.toString().endsWith("/audio/podcast/101.wav"));
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());

        // Back at 00:01 there is no blackout, so the refusal below comes only from the position
        // set to 10, 10.
        System.setProperty("stationserver.now", "" + (StationServer.SONG_EPOCH + 60_000));
        appConfig().curLat = 10.0;
        appConfig().curLon = 10.0;
        controller.getTransportControls().playFromMediaId("0_0", null);
        // The "" + concatenation turns a missing error message into "null" instead of throwing
        // while polling.
        waitUntil(() -> app().getString(R.string.geo_restriction_message).equals("" + controller.getPlaybackState().getErrorMessage()));
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
    }
}
