package com.obrirel.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the Auto service: Android creates MusicBrowserService, a car connects to it
 * with a MediaBrowserCompat and controls it with a MediaControllerCompat on its session. Robolectric
 * has no media session service, so relay() plays it: it passes the controller's commands to the
 * session's callback and the session's metadata to the controller, as Android does.
 */
abstract class AutoHost extends StationTestBase {

    protected MusicBrowserService service;
    protected MediaBrowserCompat browser;
    protected MediaControllerCompat controller;

    /** Starts the service, connects a browser, waits until the root lists both stations. */
    protected void connect() {
        bindAudioService();
        service = Robolectric.buildService(MusicBrowserService.class).create().get();
        Intent intent = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(new ComponentName(app(), MusicBrowserService.class));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        shadowOf(app().getPackageManager()).setPackagesForUid(Process.myUid(), app().getPackageName());
        browser = new MediaBrowserCompat(app(), intent.getComponent(), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitUntil(browser::isConnected);
        browse(browser.getRoot(), items -> items.size() == 2);
        controller = relay();
    }

    /** The children of parentId as "mediaId=title", once they satisfy the condition. */
    protected List<String> browse(String parentId, Predicate<List<String>> condition) {
        AtomicReference<List<String>> loaded = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                List<String> titles = new ArrayList<>();
                for (MediaBrowserCompat.MediaItem item : items) titles.add(item.getMediaId() + "=" + item.getDescription().getTitle());
                loaded.set(titles);
            }
        });
        waitUntil(() -> loaded.get() != null && condition.test(loaded.get()));
        browser.unsubscribe(parentId);
        return loaded.get();
    }

    protected String title() {
        return controller.getMetadata() == null ? null : controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    protected int state() {
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }

    private MediaControllerCompat relay() {
        Object session = ((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession")).getMediaSession();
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
        MediaControllerCompat created = new MediaControllerCompat(app(), service.getSessionToken());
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
