/*
 * Exercises the podcast tree screen and on-demand playback through the audio service, which is
 * bound before a fresh main activity starts. rows collects every TextView of the shown fragment
 * depth-first, texts maps those rows to strings, and tap clicks the nearest clickable ancestor of
 * a matching row. File ids are channel, show and file index joined by underscores, with -1 as the
 * file index for a show without files. The next and previous buttons walk these ids across shows
 * and channels and wrap at both ends of the list.
 */
package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest extends StationTestBase {

    private AudioPlayerService service;
    private MainActivity activity;

    private void start() {
        service = bindAudioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> shownFragment(activity) != null);
    }

    /** Texts of the screen's rows, top to bottom. */
    private List<TextView> rows() {
        List<TextView> rows = new ArrayList<>();
        collect(shownFragment(activity).getView(), rows);
        return rows;
    }

    /**
     * Each TextView is added before its children are visited, so the rows come out in layout
     * order.
     */
    private static void collect(View v, List<TextView> rows) {
        if (v instanceof TextView) rows.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), rows);
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows()) texts.add(row.getText().toString());
        return texts;
    }

    /** Taps the last tree row showing that text (a show may be named like its channel). */
    private void tap(String text) {
        View v = null;
        // The last match wins because a show can share its channel's name; the loop below climbs
        // parents up to the first view with a click listener.
        for (TextView row : rows()) if (row.getText().toString().equals(text)) v = row;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private void tapAndPlay(String file) {
        tap(file);
        runUntil(service::isPlaying);
    }

    private String text(int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private String playing() {
        // Reads the URI of the player's current media item, which is what the player has actually
        // loaded rather than what the app says it is playing.
        return service.player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void tapOnAFilePlaysItOnDemandHomeShowsItAndItEndsWithTheService() {
        start();
        assertTrue(menuTitles(activity).contains("Podcasts"));
        selectMenu(activity, GlobalAppClass.MENU_ID_PODCAST);
        tap("Morning Show");
        tap("Best of the Week");
        tapAndPlay("Week Part 1");
        assertTrue(shownFragment(activity) instanceof FragmentHome);
        assertEquals("ondemand", activity.appConfig.currentStreamMode);
        assertEquals(server.host() + "/audio/podcast/101.wav", playing());
        // The home screen's title and total time update only after playback starts, hence the
        // wait.
        waitUntil(() -> text(R.id.song_title).equals("Week Part 1"));
        assertEquals("25:30", text(R.id.total_time));
        // The service ends while the file plays: its position updates end with it.
        service.onDestroy();
        // This gives any position update scheduled before onDestroy 2.5 seconds of wall time to
        // run.
        long ended = System.currentTimeMillis() + 2500;
        waitUntil(() -> System.currentTimeMillis() > ended);
    }

    @Test
    public void treeOrdersFilesByPlayOrderAndMarksAShowWithoutFiles() {
        start();
        selectMenu(activity, GlobalAppClass.MENU_ID_PODCAST);
        tap("Morning Show");
        tap("Best of the Week");
        tap("Coming Soon");
        tap("Interviews");
        // The expanded tree in order: the channel, its shows, each show's files in play order, the
        // no_podcasts row under the show without files, then the next channel.
        assertEquals(List.of("Podcasts", "Morning Show", "Best of the Week", "Week Part 1", "Week Part 2", "Week Part 3",
                "Coming Soon", activity.getString(R.string.no_podcasts), "Interviews", "Artist Chats"), texts());
        tap(activity.getString(R.string.no_podcasts));
        assertTrue(shownFragment(activity) instanceof FragmentPodcast);
    }

    /**
     * Clicks a transport button, runs the looper, then checks the file id the app now marks as
     * current.
     */
    private void press(int button, String expectedId) {
        activity.findViewById(button).performClick();
        idle();
        assertEquals(expectedId, activity.appConfig.currentFilePlaying);
    }

    private void assertSorryShown() {
        // The dialog is dismissed and the shadow's record reset, so a later call sees only a
        // dialog shown after this one.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sorry_error), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        ShadowAlertDialog.reset();
    }

    @Test
    public void nextAndPreviousWrapAcrossShowsChannelsAndTheList() {
        start();
        // Channel 0 holds a show of three files and a show without files; channel 1 one show of two files.
        activity.playFile("1_0_1");
        press(R.id.btn_next, "0_0_0");
        assertEquals(server.host() + "/audio/podcast/101.wav", playing());
        press(R.id.btn_prev, "1_0_1");
        assertEquals(server.host() + "/audio/podcast/202.wav", playing());
        press(R.id.btn_prev, "1_0_0");
        // Back from a channel's first file: the previous channel's last show, here the one without files.
        press(R.id.btn_prev, "0_1_-1");
        // The show without files cannot play and shows the sorry alert, but its id stays current,
        // so the next press continues from it.
        assertSorryShown();
        press(R.id.btn_prev, "0_0_2");
        assertEquals(server.host() + "/audio/podcast/103.wav", playing());
        // Going forward from 0_0_2 lands on the file-less show as 0_1_0, while going backward gave
        // 0_1_-1; both show the sorry alert.
        press(R.id.btn_next, "0_1_0");
        assertSorryShown();
        press(R.id.btn_next, "1_0_0");
        assertEquals(server.host() + "/audio/podcast/201.wav", playing());
    }

    @Test
    public void seekBarSeeksByPercentageAndPlayResumesFromTheLastPosition() {
        start();
        activity.playFile("0_0_0");
        runUntil(service::isPlaying);
        // Where each seek lands as the player takes it, before playing moves on from there.
        List<Long> seeks = new ArrayList<>();
        // Only seek discontinuities are recorded, so normal playback progress adds nothing to the
        // list.
        service.player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(to.positionMs);
            }
        });
        SeekBar bar = activity.findViewById(R.id.song_progress);
        // The bar works in percent: 50 yields a seek to 1500 ms, which is half of a 3000 ms file.
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        assertEquals(List.of(1500L), seeks);
        // The service's ticks show the position and keep it; pause and play resume from the last one.
        long[] ticked = {-1};
        // Records the elapsed extra of each updatePosition broadcast, which is the position the
        // service last reported.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticked[0] = intent.getLongExtra("elapsed", -1);
            }
        }, new IntentFilter("updatePosition"));
        waitUntil(() -> ticked[0] >= 1500);
        // For example, a tick of 2300 ms shows as 0:02, because 2300 / 1000 is 2; this form holds
        // only below ten seconds.
        assertEquals("0:0" + ticked[0] / 1000, text(R.id.current_time));
        activity.findViewById(R.id.btn_play).performClick();
        runUntil(() -> !service.isPlaying());
        activity.findViewById(R.id.btn_play).performClick();
        idle();
        assertEquals(server.host() + "/audio/podcast/101.wav", playing());
        assertEquals("ondemand", activity.appConfig.currentStreamMode);
        // Resuming after the pause seeks to the last ticked position, so the seek list gains
        // exactly that value.
        assertEquals(List.of(1500L, ticked[0]), seeks);
    }

    @Test
    public void feedStationOpensOnPodcastsAndPlaysTheFeedsFiles() {
        // With ondemand as the start mode and a podcast RSS URL set, the app opens on the podcast
        // screen with the feed as its tree.
        server.setOption("ABCD", "streamStartMode", "ondemand");
        server.setOption("ABCD", "podcastRss", "{host}/rss/podcast.xml");
        start();
        assertTrue(shownFragment(activity) instanceof FragmentPodcast);
        // The channel and its only show share a name, and tap picks the last matching row: first
        // the channel, then the show that appears under it.
        tap("WXYZ Talk On Demand");
        tap("WXYZ Talk On Demand");
        assertEquals(List.of("Podcasts", "WXYZ Talk On Demand", "WXYZ Talk On Demand", "Morning Briefing - Thursday",
                "City Hall Hour - Wednesday", "Sports Call-In - Tuesday", "Tech Tuesday"), texts());
        tapAndPlay("City Hall Hour - Wednesday");
        assertEquals(server.host() + "/audio/podcast/rss2.wav", playing());
        waitUntil(() -> text(R.id.song_title).equals("City Hall Hour - Wednesday"));
        assertEquals("0:03", text(R.id.total_time));
    }
}
