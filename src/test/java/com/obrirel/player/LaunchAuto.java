package com.obrirel.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Auto start (README): runs the station replacement and MusicBrowserService under Robolectric,
 * doing only the host's part as a car would: connect, browse, play a stream, read the session.
 * Run with: mvn -B test -Dtest=LaunchAuto
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAuto extends AutoHost {

    @Test
    public void start() {
        connect();
        System.out.println("Station server: " + server.host());
        System.out.println("Root: " + browse(browser.getRoot(), items -> true));
        System.out.println("Station 0: " + browse("0", items -> true));
        controller.getTransportControls().playFromMediaId("0_0", null);
        waitUntil(() -> title() != null && !title().equals("Live Stream"));
        System.out.println("Playing: " + ((GlobalAppClass) app()).urls.currentStream + " (" + ((GlobalAppClass) app()).currentStreamMode + ")");
        System.out.println("Session metadata: " + title() + " / " + controller.getMetadata().getString("android.media.metadata.ARTIST")
                + " / " + controller.getMetadata().getString("android.media.metadata.ALBUM"));
        System.out.println("Session state: " + controller.getPlaybackState());
    }
}
