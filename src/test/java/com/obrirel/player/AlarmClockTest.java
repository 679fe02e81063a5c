/*
 * Robolectric tests of the alarm clock screen, the scheduled AlarmManager alarms and the alarm
 * sound service. Each test opens the alarm clock through the menu of a freshly built MainActivity.
 * It sets alarms by clicking the real views and then inspects the alarms through the shadow
 * AlarmManager. A fired alarm is followed to the started sound service, and the service is also
 * driven directly to check which URI its player plays and that it repeats.
 */
package com.obrirel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.exoplayer2.Player;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest extends StationTestBase {

    private ActivityController<MainActivity> controller;

    /**
     * Each call builds a new activity and keeps it in controller, so a second call acts as
     * reopening the app.
     */
    private MainActivity openAlarmClock() {
        bindAudioService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits until the menu has titles before selecting the alarm clock entry.
        waitUntil(() -> menuTitles(activity).size() > 0);
        selectMenu(activity, GlobalAppClass.MENU_ID_ALARM_CLOCK);
        assertTrue(shownFragment(activity) instanceof FragmentAlarmClock);
        return activity;
    }

    /**
     * Day boxes are checkbox ids. The recurring toggle is clicked only when days are given, and
     * each click checks the box, because all boxes start unchecked on a fresh screen.
     */
    private static void setAlarm(MainActivity activity, int hour, int minute, int... dayBoxes) {
        TimePicker picker = activity.findViewById(R.id.createalarm_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        if (dayBoxes.length > 0) activity.findViewById(R.id.createalarm_recurring).performClick();
        for (int box : dayBoxes) activity.findViewById(box).performClick();
        activity.findViewById(R.id.createalarm_btn_set_alarm).performClick();
        // Lets the work posted by the click finish before the caller reads the scheduled alarms.
        idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(AlarmManager.class));
    }

    private static String heading(MainActivity activity) {
        return activity.<TextView>findViewById(R.id.createalarm_set_alarm_heading).getText().toString();
    }

    private static boolean checked(MainActivity activity, int box) {
        return activity.<CheckBox>findViewById(box).isChecked();
    }

    /** Asserts the alarm goes off at hour:minute on that weekday (0: any day) within the next period. */
    private static void assertNextOccurrence(ScheduledAlarm alarm, int hour, int minute, int weekDay, long period) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger must fall after now and no later than now + period, e.g. within a day for a
        // single alarm or within a week for a weekly one.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + period);
        // Hour and minute are read in the default time zone, matching the time set on the picker.
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        if (weekDay != 0) assertEquals(weekDay, at.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void singleAlarmReplacesTheOneBeforeGoesOffAtTheNextOccurrenceAndSoundsUntilTheAppIsBack() {
        MainActivity activity = openAlarmClock();
        setAlarm(activity, 5, 40);
        setAlarm(activity, 6, 5);
        // Only the second time shows, in 12-hour form with AM/PM.
        assertEquals("Alarm set for: 6:05 AM", heading(activity));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Setting a second single alarm replaced the first rather than adding another.
        assertEquals(1, scheduled.size());
        assertNextOccurrence(scheduled.get(0), 6, 5, 0, AlarmManager.INTERVAL_DAY);
        // Clearing first makes the next started service the one launched by the fired alarm.
        shadowOf(app()).clearStartedServices();
        alarms().fireAlarm(scheduled.get(0));
        idle();
        Intent sound = shadowOf(app()).getNextStartedService();
        assertEquals(AlarmAudioService.class.getName(), sound.getComponent().getClassName());
        // The custom sound URL from the config is handed on to the sound service.
        assertEquals(server.host() + "/audio/alarm.wav", sound.getStringExtra("alarmCustomSoundUrl"));
        while (shadowOf(app()).getNextStoppedService() != null) ;
        // Pausing and resuming runs onResume, which stops the sound service.
        controller.pause().resume();
        assertEquals(AlarmAudioService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void weeklyAlarmsOnePerDayComeBackOnReopenAndCancelRemovesThemAll() {
        MainActivity activity = openAlarmClock();
        // Monday and Friday at 19:30 give one alarm per day, each repeating every seven days.
        setAlarm(activity, 19, 30, R.id.createalarm_check_mon, R.id.createalarm_check_fri);
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            assertNextOccurrence(alarm, 19, 30, 0, AlarmManager.INTERVAL_DAY * 7);
        }
        Calendar first = Calendar.getInstance(), second = Calendar.getInstance();
        first.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        second.setTimeInMillis(scheduled.get(1).getTriggerAtMs());
        // The sum of the two weekdays equals MONDAY + FRIDAY (2 + 6 = 8) whatever order the alarms
        // are listed in.
        assertEquals(Calendar.MONDAY + Calendar.FRIDAY, first.get(Calendar.DAY_OF_WEEK) + second.get(Calendar.DAY_OF_WEEK));

        // The reopened screen must rebuild its state from the alarms saved earlier: heading,
        // recurring toggle and day boxes.
        MainActivity reopened = openAlarmClock();
        assertEquals("Alarm set for: 7:30 PM", heading(reopened));
        assertTrue(checked(reopened, R.id.createalarm_recurring));
        // The day options are shown because the recurring toggle is checked.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.createalarm_recurring_options).getVisibility());
        assertTrue(checked(reopened, R.id.createalarm_check_mon) && checked(reopened, R.id.createalarm_check_fri));
        assertFalse(checked(reopened, R.id.createalarm_check_tue) || checked(reopened, R.id.createalarm_check_sun));

        // Cancel must remove both weekly alarms, and the next reopen must show the plain heading
        // and unchecked boxes.
        reopened.findViewById(R.id.createalarm_btn_cancel_alarm).performClick();
        idle();
        assertEquals(0, alarms().getScheduledAlarms().size());
        MainActivity again = openAlarmClock();
        assertEquals(again.getString(R.string.set_alarm), heading(again));
        assertFalse(checked(again, R.id.createalarm_recurring) || checked(again, R.id.createalarm_check_mon));
    }

    @Test
    public void alarmSoundRepeatsTheCustomUrlOrTheDefaultAlarmSound() {
        Intent custom = new Intent(app(), AlarmAudioService.class).putExtra("alarmCustomSoundUrl", server.host() + "/audio/alarm.wav");
        // The service is built directly with an intent that carries a custom URL; startCommand
        // passes flags 0 and start id 1.
        ServiceController<AlarmAudioService> service = Robolectric.buildService(AlarmAudioService.class, custom).create().startCommand(0, 1);
        Player player = service.get().player;
        assertEquals(server.host() + "/audio/alarm.wav", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertTrue(player.getPlayWhenReady());
        service.destroy();
        // onDestroy released the player and cleared the field.
        assertNull(service.get().player);

        // A station without custom alarm sounds hands on no URL: the device's alarm sound plays.
        server.setOption("ABCD", "enableCustomAlarmSound", "false");
        MainActivity activity = openAlarmClock();
        setAlarm(activity, 6, 5);
        shadowOf(app()).clearStartedServices();
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertFalse(started.hasExtra("alarmCustomSoundUrl"));
        // The intent from the fired alarm is fed to a new service, which must fall back to the
        // device's default alarm URI.
        player = Robolectric.buildService(AlarmAudioService.class, started).create().startCommand(0, 1).get().player;
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), player.getCurrentMediaItem().playbackProperties.uri);
    }
}
