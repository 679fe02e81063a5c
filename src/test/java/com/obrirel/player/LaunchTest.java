/*
 * Launches the main activity against the test station server and checks both a normal start and
 * the failure paths of loading the station config. The first test waits for a shown screen, then
 * checks the toolbar title, every drawer entry in order, the token kept on the activity's config,
 * and that the push library's external user id matches the device id in shared preferences. The
 * second test calls Util directly with a bad call sign and a bad token, then starts the activity
 * with the server stopped and expects it to stay up with an empty menu and no screen.
 */
package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends StationTestBase {

    @Test
    public void launchLoadsTheDefaultStationAndShowsHome() {
        MainActivity activity = launch();
        // The config arrives off the main thread, so every check below waits for a shown fragment
        // first.
        waitUntil(() -> shownFragment(activity) != null);
        assertEquals("Obrirel Radio - Hits All Day", activity.<Toolbar>findViewById(R.id.toolBar).getTitle().toString());
        assertTrue(shownFragment(activity) instanceof FragmentHome);
        assertEquals(java.util.List.of("Home", "Info / Contact", "Song Request", "Song Alerts", "Shoutout", "Our Stations",
                "Facebook", "Twitter", "YouTube", "News", "Sports", "Entertainment", "Podcasts", "Alarm Clock", "Share",
                "Privacy", "Concert Tickets", "Station Blog", "Exit"), menuTitles(activity));
        assertEquals("YOUR_AUTH_TOKEN", activity.appConfig.authToken);
        // The device id is read back from prefs, so the check holds whatever value was stored
        // there.
        assertEquals(app().getSharedPreferences("prefs", 0).getString("device_uuid", null), com.onesignal.OneSignal.externalUserId);
    }

    @Test
    public void configFailsForAnUnknownStationOrWithoutTheServerAndTheAppStaysUp() {
        Util util = new Util(app());
        assertFalse(util.createAppConfig("NOPE", "YOUR_AUTH_TOKEN"));
        assertFalse(util.createAppConfig("ABCD", "WRONG"));
        // Neither failed createAppConfig call fills the shared menu list.
        assertNull(((GlobalAppClass) app()).menuList);
        server.stop();
        bindAudioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            Thread.sleep(500);  // the config's thread gives up at once without a server
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idle runs after the sleep so that main-thread work queued by the failed load has
        // finished before the checks.
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(menuTitles(activity).isEmpty());
        assertNull(shownFragment(activity));
    }
}
