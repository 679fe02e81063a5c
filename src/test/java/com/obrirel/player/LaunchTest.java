package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends StationTestBase {

    @Test
    public void launchLoadsTheDefaultStationAndShowsHome() {
        MainActivity activity = launch();
        waitUntil(() -> shownFragment(activity) != null);
        assertEquals("Obrirel Radio - Hits All Day", activity.<Toolbar>findViewById(R.id.toolBar).getTitle().toString());
        assertTrue(shownFragment(activity) instanceof FragmentHome);
        assertEquals("Home", menuTitles(activity).get(0));
        assertEquals("Exit", menuTitles(activity).get(menuTitles(activity).size() - 1));
        System.out.println(menuTitles(activity));
    }
}
