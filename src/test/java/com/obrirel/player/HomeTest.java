/*
 * Tests the phone app end to end against the station server: MainActivity, AudioPlayerService and
 * the home screen. The tests cover the start sequence, play and pause, blackout windows, geo
 * restriction, location permission, now-playing updates, votes, song alerts, the notification,
 * media buttons and audio focus. Expected values come from station(), which fetches the server's
 * XML with the app's own Util, so they follow the server's data. setServerClock pins the server's
 * time to a UTC time of day today. lastAlert reads whatever dialog the app showed last.
 */
package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StationTestBase {

    private AudioPlayerService service;
    private MainActivity activity;

    /** Launches the app and lets the start sequence run until live plays. */
    private void startLive() {
        // The service is bound before the activity starts, so the start sequence finds it.
        service = bindAudioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        untilLivePlays(activity);
    }

    private Element station(String page) {
        // Call sign ABCD is the station these tests use; page is "status" or "playlist".
        return Util.parseXml(new Util(app()).get(server.host() + "/dx/" + page + ".cfm?stationCallSign=ABCD"));
    }

    private static String lastAlert() {
        // Null when no dialog has been shown since the last reset.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Turns a UTC time of day into epoch ms today: today's UTC date "yyyy-MM-dd " is prefixed to
     * the time and parsed in UTC. For example, "03:04:59" gives today's UTC midnight plus
     * 11,099,000 ms.
     */
    private static void setServerClock(String utcTimeOfDay) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ", Locale.US), time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        System.setProperty("stationserver.now", String.valueOf(time.parse(day.format(new java.util.Date()) + utcTimeOfDay).getTime()));
    }

    @Test
    public void startSequenceShowsAdsThenPlaysLiveAndRotatesBanners() {
        service = bindAudioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Set<String> modes = new HashSet<>();
        // modes.add(...) && false is always false, so the set records each mode seen on every poll
        // without changing the condition, which ends once live plays.
        runUntil(() -> modes.add(activity.appConfig.currentStreamMode) && false
                || "live".equals(activity.appConfig.currentStreamMode) && service.isPlaying());
        assertTrue("the preroll audio played first", modes.contains("preroll"));
        assertTrue(activity.appConfig.urls.currentStream.toString().endsWith("/audio/live.wav"));
        assertTrue(activity.appConfig.ads.jsStringToRender.contains("/images/banner.png"));
    }

    @Test
    public void playButtonPausesAndResumesLive() {
        startLive();
        activity.findViewById(R.id.btn_play).performClick();
        runUntil(() -> !service.isPlaying());
        activity.findViewById(R.id.btn_play).performClick();
        runUntil(service::isPlaying);
        assertEquals("live", activity.appConfig.currentStreamMode);
    }

    @Test
    public void blackoutRecPlaysTheBedAndEndsWithTheWindow() throws Exception {
        // Inside the blackout window, where the rec kind of blackout applies.
        setServerClock("03:04:59");
        activity = launch();
        activity.playLive();
        assertEquals(activity.getString(R.string.blackout_message), lastAlert());
        assertEquals("blackout_rec", activity.appConfig.currentStreamMode);
        assertEquals(activity.appConfig.urls.blackoutBed, activity.appConfig.urls.currentStream);
        // Past the window's end, so the next check returns the player to live.
        setServerClock("03:05:30");
        waitUntil(() -> activity.appConfig.currentStreamMode.equals("live"));
    }

    /** With no blackout at a check, the next check still comes when the server says, and finds a later window. */
    @Test
    public void blackoutChecksGoOnAfterOneWithoutABlackout() throws Exception {
        // One second before the 03:00 window, so the first check finds no blackout.
        setServerClock("02:59:59");
        activity = launch();
        activity.playLive();
        assertEquals("live", activity.appConfig.currentStreamMode);
        // About 2.5 s of real time lets that first check happen before the clock moves into the
        // window.
        long checked = System.currentTimeMillis() + 2500;
        waitUntil(() -> System.currentTimeMillis() > checked);
        setServerClock("03:00:30");
        waitUntil(() -> activity.appConfig.currentStreamMode.equals("blackout_rec"));
    }

    @Test
    public void blackoutBkaPlaysTheFirstOnDemandFile() throws Exception {
        // At 03:11 the blackout kind plays the first on-demand file instead of live.
        setServerClock("03:11:00");
        activity = launch();
        activity.playLive();
        // "0_0_0" is the podcast, show and file indexes, matching the get(0) chain below.
        assertEquals("0_0_0", activity.appConfig.currentFilePlaying);
        assertEquals("ondemand", activity.appConfig.currentStreamMode);
        assertEquals(activity.appConfig.podcasts.get(0).channelShows.get(0).showFiles.get(0).streamUrl,
                activity.appConfig.urls.currentStream.toString());
    }

    @Test
    public void leavingTheAllowedAreaStopsLiveAndPlayIsRefused() {
        // Granted before launch so location updates start with the app.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startLive();
        Location outside = new Location(LocationManager.GPS_PROVIDER);
        // A point outside the station's allowed area.
        outside.setLatitude(51.5);
        outside.setLongitude(-0.1);
        outside.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(outside);
        runUntil(() -> !service.isPlaying());
        assertEquals(activity.getString(R.string.geo_restriction_message), lastAlert());
        // Reset so the assertion after the click sees a dialog raised by the refused play, not the
        // earlier one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(activity.getString(R.string.geo_restriction_message), lastAlert());
        // Lets pending work run once, so a start that slipped through would show as playing.
        runUntil(() -> true);
        assertFalse(service.isPlaying());
    }

    /** Location permission granted at the first launch's dialog: the position is followed from then on. */
    @Test
    public void locationGrantedAtTheDialogStartsLocationUpdates() {
        activity = launch();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Delivers the dialog's result directly, as if the user had granted it.
        activity.onRequestPermissionsResult(GlobalAppClass.LOCATION_REQUEST_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7);
        here.setLongitude(-74.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        // The delta of 0 demands the exact latitude that was simulated.
        assertEquals(40.7, activity.appConfig.curLat, 0);
    }

    /** A station with now-playing but no song history hides the history list. */
    @Test
    public void noHistoryListWithoutAPlaylistUrl() {
        // An empty playlist option gives the station no history URL.
        server.setOption("ABCD", "playlist", "");
        String song = Util.text(station("status"), "title");
        startLive();
        // Waiting for the title means the status has been handled before the list's visibility is
        // checked.
        runUntil(() -> activity.<TextView>findViewById(R.id.song_title).getText().toString().equals(song));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_playlist).getVisibility());
    }

    @Test
    public void nowPlayingReachesHomeNotificationSessionAndHistory() {
        Element status = station("status"), history = station("playlist");
        service = bindAudioService();
        MediaControllerCompat session = relay(AudioPlayerService.mediaSession);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        untilLivePlays(activity);
        TextView title = activity.findViewById(R.id.song_title);
        runUntil(() -> title.getText().toString().equals(Util.text(status, "title")));
        assertEquals(Util.text(status, "artist"), activity.<TextView>findViewById(R.id.song_artist).getText().toString());
        assertEquals(new Util(app()).secondsToHmsString(Integer.parseInt(Util.text(status, "duration"))),
                activity.<TextView>findViewById(R.id.total_time).getText().toString());
        ListView list = activity.findViewById(R.id.list_playlist);
        // The history shows 9 rows.
        runUntil(() -> list.getAdapter().getCount() == 9);
        // Row 0 matches the second <song> of the history XML, not the first.
        assertEquals(Util.text((Element) history.getElementsByTagName("song").item(1), "title"), ((PlaylistItem) list.getAdapter().getItem(0)).title);
        // While the next history loads, the list keeps its rows and can be laid out, e.g. moved by a longer title.
        FragmentHome home = (FragmentHome) shownFragment(activity);
        // A metadata broadcast makes the home screen load the history again.
        home.playerReceiver.onReceive(activity, new Intent("updateMetadata").putExtra("title", "t").putExtra("artist", "a").putExtra("album", "b"));
        // Moving the list by one pixel forces a layout while that load is pending; the rows must
        // survive it.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        runUntil(() -> list.getAdapter().getCount() == 9);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        runUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                Util.text(status, "title").equals(n.extras.getString(Notification.EXTRA_TITLE))
                        && Util.text(status, "artist").equals(n.extras.getString(Notification.EXTRA_TEXT))));
        // The session's metadata carries the same status as the screen and notification.
        assertEquals(Util.text(status, "title"), session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(Util.text(status, "album"), session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    }

    @Test
    public void votesAreRecordedCancelledOrFail() {
        String song = Util.text(station("status"), "title");
        startLive();
        runUntil(() -> activity.<TextView>findViewById(R.id.song_title).getText().toString().equals(song));
        // A first up-vote is recorded, a second one on the same song cancels it, and a down-vote
        // is then recorded again.
        activity.findViewById(R.id.btn_vote_up).performClick();
        assertEquals(activity.getString(R.string.vote_success), lastAlert());
        activity.findViewById(R.id.btn_vote_up).performClick();
        assertEquals(activity.getString(R.string.vote_cancelled), lastAlert());
        activity.findViewById(R.id.btn_vote_down).performClick();
        assertEquals(activity.getString(R.string.vote_success), lastAlert());
        // With the server gone, the vote request fails and the generic error dialog shows.
        server.stop();
        activity.findViewById(R.id.btn_vote_down).performClick();
        assertEquals(activity.getString(R.string.sorry_error), lastAlert());
    }

    @Test
    public void songAlertIsAddedOnceAndTheKeptListTintsTheButton() {
        String song = Util.text(station("status"), "title");
        startLive();
        TextView title = activity.findViewById(R.id.song_title);
        View button = activity.findViewById(R.id.btn_alert_add);
        runUntil(() -> title.getText().toString().equals(song));
        button.performClick();
        assertEquals(activity.getString(R.string.song_alert_added), lastAlert());
        button.performClick();
        assertEquals(activity.getString(R.string.song_alert_already), lastAlert());

        // A later song is not on the device's list; when the alerted one plays again, the button shows it.
        long now = Long.parseLong(System.getProperty("stationserver.now"));
        // 300,000 ms is five minutes later, when the status reports another song.
        System.setProperty("stationserver.now", String.valueOf(now + 300000));
        String later = Util.text(station("status"), "title");
        runUntil(() -> title.getText().toString().equals(later));
        // A song not on the alert list tints the button in the transport colour; the alerted song,
        // below, uses the text colour.
        assertEquals(Color.parseColor("#" + activity.appConfig.colors.transport), tint(button));
        System.setProperty("stationserver.now", String.valueOf(now));
        runUntil(() -> title.getText().toString().equals(song));
        assertEquals(Color.parseColor("#" + activity.appConfig.colors.text), tint(button));
    }

    private static int tint(View button) {
        // The tint is read from the background drawable's internal state, so this depends on those
        // field names.
        Object state = ReflectionHelpers.getField(button.getBackground(), "mGradientState");
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }

    @Test
    public void notificationMediaButtonsAndAudioFocusControlPlayback() {
        startLive();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Media keys go through the session controller, as from a headset or notification.
        AudioPlayerService.mediaSession.getController().dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        runUntil(() -> !service.isPlaying());
        AudioPlayerService.mediaSession.getController().dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        runUntil(service::isPlaying);

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // A transient focus loss pauses playback and a later gain resumes it.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        runUntil(() -> !service.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        runUntil(service::isPlaying);
    }
}
