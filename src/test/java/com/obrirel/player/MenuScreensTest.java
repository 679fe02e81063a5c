/*
 * Drives each drawer menu screen of the main activity against the test station server and checks
 * both what the user sees and what the server stores. Each test launches the activity, picks an
 * entry with selectMenu and reads views of the shown fragment through the static helpers, which
 * StationAccessTest also imports. Server-backed actions are checked in two steps: right after the
 * tap the screen is unchanged, then waitUntil is given the expected end state, and server.stored
 * returns what each form posted. Intents the activity starts are read from Robolectric's shadow in
 * the order they were started.
 */
package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends StationTestBase {

    /**
     * Returns the message of the latest alert dialog Robolectric recorded, or null if none was
     * shown. An earlier message is still returned until a new dialog replaces it, and the shoutout
     * test relies on that to prove a tap showed nothing yet.
     */
    static String alertMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Looks the id up only inside the shown fragment's view, so it must be called after a screen
     * is selected; requireView throws if that fragment has no view.
     */
    static <T extends View> T view(MainActivity a, int id) {
        return shownFragment(a).requireView().findViewById(id);
    }

    /**
     * Builds the row freshly from the adapter, with no recycled view, so the text reflects the
     * adapter's current data rather than the list's last layout.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Each call pops one started intent, so calls must follow the taps in the same order; it
     * asserts a view action before returning the URI.
     */
    static String nextViewUrl(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** The screens' texts take the station's colour for its backdrop, so no screen covers the backdrop. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuScreensShowTheStationsBackdrop() {
        // Native graphics mode makes draw produce real pixels, which the comparison below depends
        // on.
        MainActivity a = launch();
        View frame = a.findViewById(R.id.frame);
        int[] screens = {GlobalAppClass.MENU_ID_INFO_CONTACT, GlobalAppClass.MENU_ID_SONG_REQUEST, GlobalAppClass.MENU_ID_SONG_ALERTS,
                GlobalAppClass.MENU_ID_SHOUTOUT, GlobalAppClass.MENU_ID_NEWS, GlobalAppClass.MENU_ID_OTHER_STATIONS,
                GlobalAppClass.MENU_ID_PODCAST, GlobalAppClass.MENU_ID_ALARM_CLOCK};
        for (int screen : screens) {
            selectMenu(a, screen);
            // Both bitmaps are frame-sized: the first gets the frame with the selected screen
            // drawn over it, the second only the frame's background drawable.
            Bitmap shown = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap backdrop = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            frame.draw(new Canvas(shown));
            frame.getBackground().draw(new Canvas(backdrop));
            // Only the bottom-edge pixel at the horizontal centre is compared; for a 480 by 800
            // frame that is (240, 799). A screen that paints over it fails with its menu id in the
            // message.
            int x = frame.getWidth() / 2, y = frame.getHeight() - 1;
            assertEquals("menu entry " + screen, backdrop.getPixel(x, y), shown.getPixel(x, y));
        }
    }

    @Test
    public void infoContactShowsTheStationInfo() {
        MainActivity a = launch();
        selectMenu(a, GlobalAppClass.MENU_ID_INFO_CONTACT);
        assertEquals("Obrirel Radio plays the hits all day. Studio line: 555-0100, studio@radio.example",
                MenuScreensTest.<TextView>view(a, R.id.info_contact_text).getText().toString());
    }

    @Test
    public void linksOpenTheirPagesAndShareSendsTheDownloadText() {
        // Each entry below starts exactly one activity, and the intents are checked in tap order.
        // The share text is built from the app_name resource followed by the store URL for the
        // package.
        MainActivity a = launch();
        selectMenu(a, GlobalAppClass.MENU_ID_FACEBOOK);
        assertEquals("https://www.facebook.com/obrirel", nextViewUrl(a));
        selectMenu(a, GlobalAppClass.MENU_ID_TWITTER);
        assertEquals("https://twitter.com/obrirel", nextViewUrl(a));
        selectMenu(a, GlobalAppClass.MENU_ID_YOUTUBE);
        assertEquals("https://www.youtube.com/obrirel", nextViewUrl(a));
        selectMenu(a, GlobalAppClass.MENU_ID_PRIVACY);
        assertEquals("http://www.appmaker.example/mobile-app-privacy/", nextViewUrl(a));
        selectMenu(a, GlobalAppClass.MENU_ID_SHARE);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Download " + a.getString(R.string.app_name) + " here: https://play.google.com/store/apps/details?id=com.obrirel.player",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Custom entries open their URL; only shouldPause "1" stops playback. */
    @Test
    public void customEntriesOpenTheirUrlAndPauseOnlyWhenAsked() {
        MainActivity a = launch();
        // Live playback is brought up first so that a pause can be observed at all.
        untilLivePlays(a);
        // The order matters: the entry after the block start must leave playback running, and only
        // then is the pausing entry at the block start tapped.
        selectMenu(a, GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START + 1);
        assertEquals("https://blog.example.com/obrirel", nextViewUrl(a));
        assertTrue(audioService.isPlaying());
        selectMenu(a, GlobalAppClass.MENU_ID_CUSTOM_BLOCK_START);
        assertEquals("https://tickets.example.com/obrirel", nextViewUrl(a));
        assertFalse(audioService.isPlaying());
    }

    @Test
    public void songRequestNeedsAllFieldsAndShowsTheServersAnswer() {
        MainActivity a = launch();
        // With the song field still empty, submit shows the all-fields alert and nothing reaches
        // the server.
        selectMenu(a, GlobalAppClass.MENU_ID_SONG_REQUEST);
        MenuScreensTest.<EditText>view(a, R.id.input_name_song_request).setText("Ana");
        MenuScreensTest.<EditText>view(a, R.id.input_email_song_request).setText("ana@example.com");
        view(a, R.id.btn_submit_song_request).performClick();
        assertEquals(a.getString(R.string.all_fields_required), alertMessage());
        assertTrue(server.stored("songRequest").isEmpty());
        MenuScreensTest.<EditText>view(a, R.id.input_song_request).setText("Golden Hour");
        TextView label = view(a, R.id.label_song_request);
        // The label is read before the second tap and again right after it. Equal values prove the
        // request runs apart from the tap, and only the later wait sees the server's thank-you
        // text.
        String before = label.getText().toString();
        view(a, R.id.btn_submit_song_request).performClick();
        assertEquals("the tap does not wait for the server", before, label.getText().toString());
        waitUntil(() -> label.getText().toString().equals("Thanks Ana, your request for Golden Hour was received."));
        assertEquals(View.INVISIBLE, view(a, R.id.btn_submit_song_request).getVisibility());
        // The call sign is not typed on the form, so its presence shows the app adds the station's
        // own call sign to the request.
        Map<String, String> kept = server.stored("songRequest").get(0);
        assertEquals("ana@example.com", kept.get("songRequestEmail"));
        assertEquals("ABCD", kept.get("stationCallSign"));
    }

    @Test
    public void songAlertsListTheDevicesAlertsATapDeletesOneAndAFailedRefreshEmptiesTheList() throws Exception {
        // Two alerts are added straight through the server's HTTP endpoint under the device id
        // from prefs, before the launch, so the screen's first load lists both.
        String device = app().getSharedPreferences("prefs", 0).getString("device_uuid", null);
        for (String song : new String[]{"title=Golden+Hour&artist=Milo+Reyes", "title=Morning+Light&artist=The+Harbor+Lights"})
            new URL(server.host() + "/v5/scripts/song_alert.cfm?saAction=add&stationCallSign=ABCD&deviceId=" + device + "&" + song)
                    .openStream().close();
        MainActivity a = launch();
        selectMenu(a, GlobalAppClass.MENU_ID_SONG_ALERTS);
        ListView list = view(a, R.id.list_song_alerts);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Golden Hour", rowText(list, 0, R.id.song_alerts_item_title));
        assertEquals("Alerts: 1", rowText(list, 0, R.id.song_alerts_item_alert_count));
        // The tap deletes row 0's alert. No dialog exists right after the tap; the removed alert
        // and the single remaining row appear only after the server answers.
        list.performItemClick(null, 0, 0);
        assertNull("the tap does not wait for the server", alertMessage());
        waitUntil(() -> a.getString(R.string.song_alert_removed).equals(alertMessage()) && list.getAdapter().getCount() == 1);
        assertEquals("Morning Light", rowText(list, 0, R.id.song_alerts_item_title));
        // The remaining alerts are also cached as JSON in prefs under song_alerts_json: Morning
        // Light stays and Golden Hour is gone.
        assertTrue(app().getSharedPreferences("prefs", 0).getString("song_alerts_json", "").contains("\"title\":\"Morning Light\""));
        assertFalse(app().getSharedPreferences("prefs", 0).getString("song_alerts_json", "").contains("Golden Hour"));

        // A refresh that fails empties the list, and the list is told so: laid out again, it shows no row.
        server.stop();
        // With the server stopped, the shown fragment is hidden, and the test then waits for the
        // adapter to drop to zero.
        a.getSupportFragmentManager().beginTransaction().hide(shownFragment(a)).commitNow();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        // Shifting the list by one pixel forces a new layout. A list not notified of the change
        // could keep stale child views, so zero children proves it was notified.
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void rssReadersListTheirFeedsAndATapOpensTheArticle() {
        MainActivity a = launch();
        // The feed names and menu ids pair by index. Each feed from the server has three items,
        // and its second item links to the feed's lower-cased name plus -2.html under /app.
        String[] feeds = {"News", "Sports", "Entertainment"};
        int[] ids = {GlobalAppClass.MENU_ID_NEWS, GlobalAppClass.MENU_ID_SPORTS, GlobalAppClass.MENU_ID_ENTERTAINMENT};
        for (int i = 0; i < 3; i++) {
            selectMenu(a, ids[i]);
            // The adapter is only set once the feed has loaded, so the test waits for a non-null
            // adapter before counting rows.
            waitUntil(() -> MenuScreensTest.<ListView>view(a, R.id.list_rss_items).getAdapter() != null);
            ListView list = view(a, R.id.list_rss_items);
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(feeds[i] + " story one", rowText(list, 0, R.id.rss_item_title));
            assertEquals("Thu, 17 Dec 2026 5:00 AM", rowText(list, 0, R.id.rss_item_pubdate));
            // Position 1 is the second article; for Sports the opened URL ends with
            // /app/sports-2.html.
            list.performItemClick(null, 1, 1);
            assertEquals(server.host() + "/app/" + feeds[i].toLowerCase() + "-2.html", nextViewUrl(a));
        }
    }

    @Test
    public void shoutoutRecordsPlaysBackDeletesAndUploads() throws Exception {
        MainActivity a = launch();
        selectMenu(a, GlobalAppClass.MENU_ID_SHOUTOUT);
        FragmentShoutout f = (FragmentShoutout) shownFragment(a);
        String[] mic = {android.Manifest.permission.RECORD_AUDIO};
        // Denied microphone permission, delivered directly with request code 200, shows the denied
        // message, and the record tap that follows still shows the idle mic icon.
        f.onRequestPermissionsResult(200, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.shoutout_permission_denied_message), alertMessage());
        ImageButton record = view(a, R.id.btn_record_shoutout);
        record.performClick();
        assertEquals(R.drawable.ic_mic_circle_fill, shadowOf(record.getDrawable()).getCreatedFromResId());
        f.onRequestPermissionsResult(200, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        File file = new File(a.getExternalCacheDir(), "shoutout.m4a");
        // The shadow player is told the recording file lasts 1000 ms, so playback of it can reach
        // its end under test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        int[] icons = {R.drawable.ic_pause_circle, R.drawable.ic_play_circle, R.drawable.ic_pause_circle};
        // Once permission is granted, record taps cycle the icon: pause while recording, play once
        // stopped, pause while playing back.
        for (int icon : icons) { // record, stop, play back
            record.performClick();
            assertEquals(icon, shadowOf(record.getDrawable()).getCreatedFromResId());
        }
        // the play-back timer stops at the recording's end; a tap then plays it again
        waitUntil(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_circle);
        record.performClick();
        assertEquals(R.drawable.ic_pause_circle, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        assertEquals(R.drawable.ic_play_circle, shadowOf(record.getDrawable()).getCreatedFromResId());

        // Uploading with an empty name and location field alerts first. The file then gets four
        // bytes, which is why the server stores size 4.
        view(a, R.id.btn_upload_shoutout).performClick();
        assertEquals(a.getString(R.string.shoutout_namelocation_required), alertMessage());
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        MenuScreensTest.<EditText>view(a, R.id.input_namelocation_shoutout).setText("Ana, Lisbon");
        view(a, R.id.btn_upload_shoutout).performClick();
        // The earlier alert message is still the latest right after the tap, which shows the
        // upload does not block the tap.
        assertEquals("the tap does not wait for the server", a.getString(R.string.shoutout_namelocation_required), alertMessage());
        waitUntil(() -> a.getString(R.string.shoutout_success).equals(alertMessage()));
        List<Map<String, String>> kept = server.stored("shoutout");
        assertEquals("Ana, Lisbon", kept.get(0).get("senderName"));
        assertEquals("ABCD", kept.get(0).get("stationCallsign"));
        assertEquals("4", kept.get(0).get("size"));

        // After delete removes the file, a second upload ends in the sorry alert and the server
        // still holds only one shoutout.
        view(a, R.id.btn_delete_shoutout).performClick();
        assertFalse(file.exists());
        view(a, R.id.btn_upload_shoutout).performClick();
        waitUntil(() -> a.getString(R.string.sorry_error).equals(alertMessage()));
        assertEquals(1, server.stored("shoutout").size());

        // A recording that the timer stops at its longest: the next tap records again.
        ((GlobalAppClass) app()).shoutoutMaxDuration = 1000;
        record.performClick();
        waitUntil(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_circle);
        view(a, R.id.btn_delete_shoutout).performClick();
        record.performClick();
        assertEquals(R.drawable.ic_pause_circle, shadowOf(record.getDrawable()).getCreatedFromResId());
        // Leaving the screen for good releases the microphone.
        MediaRecorder recorder = ReflectionHelpers.getField(f, "recorder");
        a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
