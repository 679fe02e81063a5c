/*
 * Checks the flows that choose the station and gate access before home: switching station from the
 * other-stations list, starting on that list, logging in and filling in the demographics form.
 * Each test sets options for station ABCD on the test server before the launch, then waits on
 * which fragment the activity shows. The title and lockMode helpers read the toolbar title and the
 * lock mode of the start drawer. The drawer is expected locked closed on the station list and the
 * login screen, and unlocked once home shows.
 */
package com.obrirel.player;

import static com.obrirel.player.MenuScreensTest.alertMessage;
import static com.obrirel.player.MenuScreensTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Other stations, login and demographics: the screens that decide which station and who listens. */
@RunWith(RobolectricTestRunner.class)
public class StationAccessTest extends StationTestBase {

    static String title(MainActivity a) {
        return a.<Toolbar>findViewById(R.id.toolBar).getTitle().toString();
    }

    static int lockMode(MainActivity a) {
        return a.<DrawerLayout>findViewById(R.id.drawer).getDrawerLockMode(GravityCompat.START);
    }

    @Test
    public void aTappedStationStopsPlaybackAndReloadsTheWholeConfig() {
        MainActivity a = launch();
        untilLivePlays(a);
        selectMenu(a, GlobalAppClass.MENU_ID_OTHER_STATIONS);
        ListView list = view(a, R.id.list_other_stations);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("WXYZ Talk", MenuScreensTest.rowText(list, 1, R.id.station_slogan));
        // Playback is checked right after idle, before the new config can arrive, so stopping
        // happens on the tap itself. The toolbar, the menu and the token then all switch to the
        // other station's config.
        list.performItemClick(null, 1, 1);
        idle();
        assertFalse(audioService.isPlaying());
        waitUntil(() -> title(a).equals("WXYZ Talk"));
        assertTrue(menuTitles(a).contains("Shows On Demand"));
        assertFalse(menuTitles(a).contains("Song Request"));
        // The check is by position: the second entry from the end of the new menu.
        assertEquals("Call the Show", menuTitles(a).get(menuTitles(a).size() - 2));
        waitUntil(() -> shownFragment(a) instanceof FragmentPodcast);
        // The app-wide token changes too, not just what the screens show.
        assertEquals("WXYZ_TOKEN", ((GlobalAppClass) app()).authToken);
    }

    /** With the station list first, the menu stays locked until a station is chosen, then that station starts. */
    @Test
    public void stationListFirstLocksTheMenuUntilAStationIsChosen() {
        server.setOption("ABCD", "showStationMenuFirst", "true");
        MainActivity a = launch();
        waitUntil(() -> shownFragment(a) instanceof FragmentOtherStations);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode(a));
        // Any chosen row leads on to home and unlocks the drawer.
        MenuScreensTest.<ListView>view(a, R.id.list_other_stations).performItemClick(null, 0, 0);
        waitUntil(() -> shownFragment(a) instanceof FragmentHome);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(a));
    }

    @Test
    public void loginKeepsTheLoginScreenOnAWrongPasswordAndShowsHomeOnTheRightOne() {
        server.setOption("ABCD", "enableAccessControl", "true");
        bindAudioService();
        // The controller is kept so that the activity can be paused and stopped while the login
        // request is pending.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        waitUntil(() -> shownFragment(a) instanceof FragmentLogin);
        MenuScreensTest.<EditText>view(a, R.id.input_user_name_login).setText("listener");
        MenuScreensTest.<EditText>view(a, R.id.input_password_login).setText("wrong");
        // The answer may come while the app is in the background, after its state was saved.
        controller.pause().stop();
        view(a, R.id.btn_login).performClick();
        // The incorrect-password alert must still appear while the activity is stopped. After
        // resuming, the login screen remains and the drawer is still locked.
        waitUntil(() -> a.getString(R.string.user_pass_incorrect).equals(alertMessage()));
        controller.start().resume();
        assertTrue(shownFragment(a) instanceof FragmentLogin);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode(a));
        MenuScreensTest.<EditText>view(a, R.id.input_password_login).setText("secret");
        view(a, R.id.btn_login).performClick();
        waitUntil(() -> shownFragment(a) instanceof FragmentHome);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(a));
    }

    @Test
    public void demographicsNeedAllFieldsThenTheServerKeepsThemAndHomeShows() {
        server.setOption("ABCD", "enableDemographics", "true");
        MainActivity a = launch();
        waitUntil(() -> shownFragment(a) instanceof FragmentDemographics);
        int[] fields = {R.id.input_name_demographics, R.id.input_postal_code_demographics, R.id.input_email_demographics,
                R.id.input_how_found_demographics, R.id.input_age_demographics};
        String[] values = {"Ana", "10001", "ana@example.com", "A friend", "34"};
        // Every text field is filled but the gender spinner stays on its first entry, which counts
        // as unanswered, so the first submit is refused.
        for (int i = 0; i < fields.length; i++) MenuScreensTest.<EditText>view(a, fields[i]).setText(values[i]);
        view(a, R.id.btn_submit_demographics).performClick();
        assertEquals(a.getString(R.string.all_fields_required), alertMessage());
        assertTrue(server.stored("demographics").isEmpty());
        // Selection 1 is the entry the server stores as Female.
        MenuScreensTest.<Spinner>view(a, R.id.input_gender_demographics).setSelection(1);
        TextView label = view(a, R.id.label_demographics);
        String before = label.getText().toString();
        view(a, R.id.btn_submit_demographics).performClick();
        assertEquals("the tap does not wait for the server", before, label.getText().toString());
        waitUntil(() -> shownFragment(a) instanceof FragmentHome);
        Map<String, String> kept = server.stored("demographics").get(0);
        assertEquals("ana@example.com", kept.get("demographicsFormEmail"));
        assertEquals("Female", kept.get("demographicsFormGender"));
        assertEquals("10001", kept.get("demographicsFormZipCode"));
    }

    /** "No thanks" also leads home, and a completed form is not asked for again on the next start. */
    @Test
    public void noThanksShowsHomeAndTheFormIsNotAskedAgain() {
        server.setOption("ABCD", "enableDemographics", "true");
        MainActivity a = launch();
        waitUntil(() -> shownFragment(a) instanceof FragmentDemographics);
        view(a, R.id.btn_no_thanks_demographics).performClick();
        waitUntil(() -> shownFragment(a) instanceof FragmentHome);
        // A second activity in the same app and prefs goes straight to home, showing that the
        // earlier choice is remembered.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> shownFragment(again) != null);
        assertTrue(shownFragment(again) instanceof FragmentHome);
    }
}
