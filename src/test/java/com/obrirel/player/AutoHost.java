/*
 * Connects a test to MusicBrowserService the way a car would. connect() binds the audio service,
 * creates the browser service under Robolectric and registers its binder for the browser-service
 * intent. It then connects a MediaBrowserCompat and takes a controller on the service's private
 * mediaSession through relay. browse, title and state all use the browser and controller fields,
 * so connect() must run first.
 */
package com.obrirel.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the Auto service: Android creates MusicBrowserService, a car connects to it
 * with a MediaBrowserCompat and controls it with a MediaControllerCompat on its session (see relay).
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
        // Robolectric routes bindService for this intent to the service's own binder, which is how
        // MediaBrowserCompat reaches it.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        // Maps the test's uid to the app's package so the service's check of the calling package
        // passes.
        shadowOf(app().getPackageManager()).setPackagesForUid(Process.myUid(), app().getPackageName());
        browser = new MediaBrowserCompat(app(), intent.getComponent(), new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitUntil(browser::isConnected);
        // Stations load asynchronously; this waits until both are listed so later browses see
        // them.
        browse(browser.getRoot(), items -> items.size() == 2);
        // mediaSession is private, so it is read reflectively.
        controller = relay((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession"));
    }

    /** The children of parentId as "mediaId=title", once they satisfy the condition. */
    protected List<String> browse(String parentId, Predicate<List<String>> condition) {
        // Holds the latest load: each onChildrenLoaded replaces the list, so the condition is
        // retested against the newest children.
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
        // Unsubscribing keeps a later browse of the same parent from leaving this callback active.
        browser.unsubscribe(parentId);
        return loaded.get();
    }

    protected String title() {
        // Null until the session has published metadata.
        return controller.getMetadata() == null ? null : controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    protected int state() {
        // -1 until the session has published a playback state.
        return controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
    }
}
