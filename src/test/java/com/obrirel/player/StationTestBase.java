package com.obrirel.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stationserver.StationServer;

/**
 * Starts the station replacement on a free port for each test, points the app at it, and plays
 * the host's part: Android would create and bind the app's services, here the test does.
 */
public abstract class StationTestBase {

    protected StationServer server;

    @Before
    public void startServer() throws Exception {
        server = StationServer.start(0, Paths.get("stubs/server/data"));
        System.setProperty("obrirel.host", server.host());
        // The server's clock stands still during a test, out of the daily blackout windows (03:00-03:15 UTC)
        // and out of a song's last seconds, which the app's clock, running on under the test, would pass.
        long now = System.currentTimeMillis(), minuteOfDay = now / 60000 % 1440;
        System.setProperty("stationserver.now", String.valueOf(minuteOfDay >= 170 && minuteOfDay < 200 ? now + 1800000 : now));
        try (InputStream status = new URL(server.host() + "/dx/status.cfm?stationCallSign=ABCD").openStream()) {
            if (new String(status.readAllBytes(), StandardCharsets.UTF_8).contains("<preload>"))
                System.setProperty("stationserver.now", String.valueOf(Long.parseLong(System.getProperty("stationserver.now")) + 20000));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's audio service, as the host bound it for the last launch. */
    protected static AudioPlayerService audioService;

    protected static AudioPlayerService bindAudioService() {
        audioService = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AudioPlayerService.class),
                new ComponentName(app(), AudioPlayerService.class), audioService.onBind(null));
        return audioService;
    }

    /** Lets the home screen's start sequence run until the live stream plays. */
    protected static void untilLivePlays(MainActivity activity) {
        runUntil(() -> "live".equals(activity.appConfig.currentStreamMode) && audioService.isPlaying());
    }

    /** Launches MainActivity and waits until its menu is built from the station's config. */
    protected static MainActivity launch() {
        bindAudioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> menuTitles(activity).size() > 0);
        return activity;
    }

    protected static List<String> menuTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        android.view.Menu menu = activity.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Taps a drawer entry as a person would. */
    protected static void selectMenu(MainActivity activity, int itemId) {
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        nav.getMenu().performIdentifierAction(item.getItemId(), 0);
        idle();
    }

    /** The fragment on screen (added and not hidden), or null. */
    protected static Fragment shownFragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.isAdded() && !f.isHidden() && f.getView() != null && f.getView().getVisibility() == View.VISIBLE) return f;
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper and its clock until the condition holds, as time passing on a device would. */
    protected static void runUntil(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
