package com.obrirel.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    /**
     * Robolectric has no media session service, so this plays it for one session: it passes a
     * controller's commands to the session's callback and the session's metadata to the controller.
     */
    protected static MediaControllerCompat relay(MediaSessionCompat compat) {
        Object session = compat.getMediaSession();
        Object callbacks = ReflectionHelpers.getField(session, "mCbStub");
        Object token = ReflectionHelpers.getField(session, "mSessionToken");
        Object tokenBinder = ReflectionHelpers.getField(token, "mBinder");
        ReflectionHelpers.setField(token, "mBinder", proxy("android.media.session.ISessionController", (m, a) -> {
            if (!m.getName().matches("play|playFromMediaId|playFromSearch|pause|next|previous")) return m.invoke(tokenBinder, a);
            Object[] args = new Object[a.length + 2];
            args[0] = a[0];
            args[1] = Process.myPid();
            args[2] = Process.myUid();
            System.arraycopy(a, 1, args, 3, a.length - 1);
            String name = "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
            for (Method target : callbacks.getClass().getMethods()) if (target.getName().equals(name)) target.invoke(callbacks, args);
            return null;
        }));
        MediaControllerCompat created = new MediaControllerCompat(app(), compat.getSessionToken());
        Object sessionBinder = ReflectionHelpers.getField(session, "mBinder");
        ReflectionHelpers.setField(session, "mBinder", proxy("android.media.session.ISession", (m, a) -> {
            if (m.getName().equals("setMetadata")) shadowOf((MediaController) created.getMediaController()).setMetadata((MediaMetadata) a[0]);
            return m.invoke(sessionBinder, a);
        }));
        return created;
    }

    private interface Call {
        Object run(Method method, Object[] args) throws Exception;
    }

    private static Object proxy(String type, Call call) {
        try {
            Class<?> c = Class.forName(type);
            return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> call.run(m, a == null ? new Object[0] : a));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
