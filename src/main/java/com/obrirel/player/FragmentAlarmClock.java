/*
 * Lets the user pick an alarm time, which can repeat on chosen weekdays, and schedules it through
 * AlarmManager as a broadcast to AlarmBroadcastReceiver. Pressing schedule first cancels every
 * alarm whose request code is stored. It then calls scheduleAlarm once per checked weekday, or
 * once with 0 for a single alarm, and each call adds its random request code to the shared
 * "alarmIdSet" preference. The chosen time and day flags are saved in the same preferences and
 * read back in onViewCreated to restore the picker, heading and checkboxes; cancel clears all of
 * them. The views are bound in onViewCreated and used by both private helpers, so those helpers
 * only work once the view exists.
 */
package com.obrirel.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class FragmentAlarmClock extends Fragment {

    private GlobalAppClass appConfig;
    private Util util;
    SharedPreferences sharedPrefs;
    private TextView setAlarmHeading;
    private LinearLayout recurringOptions;
    private CheckBox recurring;
    private CheckBox recurringMon;
    private CheckBox recurringTue;
    private CheckBox recurringWed;
    private CheckBox recurringThu;
    private CheckBox recurringFri;
    private CheckBox recurringSat;
    private CheckBox recurringSun;
    private Button btnScheduleAlarm;
    private Button btnCancelAlarm;
    private TimePicker timePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is cast to GlobalAppClass, which supplies the theme colours,
        // debug tag, URLs and custom-sound switch read below.
        appConfig = ((GlobalAppClass) getActivity().getApplicationContext());
        util = new Util(getContext());
        // The alarm keys and the "alarmIdSet" key share this "prefs" file.
        sharedPrefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_clock, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAlarmHeading = view.findViewById(R.id.createalarm_set_alarm_heading);
        recurring  = view.findViewById(R.id.createalarm_recurring);
        recurringMon  = view.findViewById(R.id.createalarm_check_mon);
        recurringTue  = view.findViewById(R.id.createalarm_check_tue);
        recurringWed  = view.findViewById(R.id.createalarm_check_wed);
        recurringThu  = view.findViewById(R.id.createalarm_check_thu);
        recurringFri  = view.findViewById(R.id.createalarm_check_fri);
        recurringSat  = view.findViewById(R.id.createalarm_check_sat);
        recurringSun  = view.findViewById(R.id.createalarm_check_sun);
        recurringOptions  = view.findViewById(R.id.createalarm_recurring_options);

        btnScheduleAlarm = view.findViewById(R.id.createalarm_btn_set_alarm);
        btnCancelAlarm = view.findViewById(R.id.createalarm_btn_cancel_alarm);
        timePicker = view.findViewById(R.id.createalarm_time_picker);


        // "#" is added to colors.main before parsing, and Color.parseColor throws
        // IllegalArgumentException if the result is not a valid colour, which would stop the rest
        // of the view setup.
        setAlarmHeading.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurring.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringMon.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringTue.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringWed.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringThu.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringFri.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringSat.setTextColor(Color.parseColor("#" + appConfig.colors.main));
        recurringSun.setTextColor(Color.parseColor("#" + appConfig.colors.main));



        btnScheduleAlarm.setBackgroundColor(Color.LTGRAY);
        btnScheduleAlarm.setTextColor(Color.BLACK);
        btnCancelAlarm.setBackgroundColor(Color.LTGRAY);
        btnCancelAlarm.setTextColor(Color.BLACK);

        timePicker.setBackgroundColor(Color.LTGRAY);

        // The day row is shown only while recurring is checked. This listener is attached before
        // the saved state is restored below, so restoring a checked recurring box also reveals the
        // day row.
        recurring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recurringOptions.setVisibility(View.VISIBLE);
                }
                else {
                    recurringOptions.setVisibility(View.GONE);
                }
            }
        });

        btnScheduleAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // work out am or pm based on time
                String alarmTimeAmPm = "AM";
                // getHour returns 0 to 23 whatever mode the picker displays, so AM or PM is
                // derived from it here.
                if(timePicker.getHour() >= 12)
                    alarmTimeAmPm = "PM";

                // Hours 0 and 12 print as 12, and minutes under 10 get a leading zero: hour 0 and
                // minute 5 give "Alarm set for: 12:05 AM", and hour 13 and minute 30 give "1:30
                // PM".
                String alarmMessage = "Alarm set for: " + (timePicker.getHour() % 12 == 0 ? "12" : String.valueOf(timePicker.getHour() % 12))
                + ":" + (timePicker.getMinute() > 9 ? (timePicker.getMinute()) : ("0" + timePicker.getMinute()))
                + " "
                + alarmTimeAmPm;

                setAlarmHeading.setText(alarmMessage);

                // The alarms set before are replaced: they are cancelled and their IDs forgotten
                cancelStoredAlarms();
                // apply updates the in-memory preferences at once, so the scheduleAlarm calls
                // below start from an empty ID set and build it up one call at a time.
                sharedPrefs.edit().remove("alarmIdSet").apply();

                SharedPreferences.Editor sharedPrefsEditor;
                // This editor never touches alarmIdSet, which scheduleAlarm writes through its own
                // editors, so applying it after the loop does not overwrite the collected IDs.
                sharedPrefsEditor = sharedPrefs.edit();
                sharedPrefsEditor.putInt("alarmHour", timePicker.getHour());
                sharedPrefsEditor.putInt("alarmMinute", timePicker.getMinute());
                sharedPrefsEditor.putBoolean("alarmRepeat", recurring.isChecked());
                // Without these removals, a day that is unchecked now would still be restored as
                // checked the next time the view opens.
                for(String day : new String[] {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"})
                    sharedPrefsEditor.remove("alarmRepeat" + day);
                if(recurring.isChecked())
                {
                    // Each checked day gets its own PendingIntent with its own request code, so
                    // checking all seven days creates seven weekly alarms.
                    if(recurringMon.isChecked()) {
                        // Day flags are only written as true here; the days of the alarms set
                        // before were removed above.
                        sharedPrefsEditor.putBoolean("alarmRepeatMon", true);
                        scheduleAlarm(Calendar.MONDAY);
                    }
                    if(recurringTue.isChecked()) {
                        sharedPrefsEditor.putBoolean("alarmRepeatTue", true);
                        scheduleAlarm(Calendar.TUESDAY);
                    }
                    if(recurringWed.isChecked()) {
                        sharedPrefsEditor.putBoolean("alarmRepeatWed", true);
                        scheduleAlarm(Calendar.WEDNESDAY);
                    }
                    if(recurringThu.isChecked()) {
                        sharedPrefsEditor.putBoolean("alarmRepeatThu", true);
                        scheduleAlarm(Calendar.THURSDAY);
                    }
                    if(recurringFri.isChecked()) {
                        sharedPrefsEditor.putBoolean("alarmRepeatFri", true);
                        scheduleAlarm(Calendar.FRIDAY);
                    }
                    if(recurringSat.isChecked()) {
                        sharedPrefsEditor.putBoolean("alarmRepeatSat", true);
                        scheduleAlarm(Calendar.SATURDAY);
                    }
                    if(recurringSun.isChecked()) {
                        sharedPrefsEditor.putBoolean("alarmRepeatSun", true);
                        scheduleAlarm(Calendar.SUNDAY);
                    }
                }
                else
                    scheduleAlarm(0);
                sharedPrefsEditor.apply();
            }
        });

        btnCancelAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel alarm if already configured
                cancelStoredAlarms();
                SharedPreferences.Editor sharedPrefsEditor;
                sharedPrefsEditor = sharedPrefs.edit();
                sharedPrefsEditor.remove("alarmIdSet");
                sharedPrefsEditor.remove("alarmHour");
                sharedPrefsEditor.remove("alarmMinute");
                sharedPrefsEditor.remove("alarmRepeat");
                sharedPrefsEditor.remove("alarmRepeatMon");
                sharedPrefsEditor.remove("alarmRepeatTue");
                sharedPrefsEditor.remove("alarmRepeatWed");
                sharedPrefsEditor.remove("alarmRepeatThu");
                sharedPrefsEditor.remove("alarmRepeatFri");
                sharedPrefsEditor.remove("alarmRepeatSat");
                sharedPrefsEditor.remove("alarmRepeatSun");
                sharedPrefsEditor.apply();
                setAlarmHeading.setText(getString(R.string.set_alarm));
                // setChecked(false) fires the recurring listener only if the box was checked, so
                // the day row is also hidden explicitly below.
                recurring.setChecked(false);
                recurringMon.setChecked(false);
                recurringTue.setChecked(false);
                recurringWed.setChecked(false);
                recurringThu.setChecked(false);
                recurringFri.setChecked(false);
                recurringSat.setChecked(false);
                recurringSun.setChecked(false);
                recurringOptions.setVisibility(View.GONE);
            }
        });

        // Restore the previously set alarm in the UI
        if(sharedPrefs.contains("alarmHour") && sharedPrefs.contains("alarmMinute"))
        {
            // Both keys must exist before the 0 defaults are read. The heading is rebuilt with the
            // same 12-hour format used when scheduling, so stored 7 and 0 give "Alarm set for:
            // 7:00 AM".
            int alarmHour = sharedPrefs.getInt("alarmHour", 0);
            int alarmMinute = sharedPrefs.getInt("alarmMinute", 0);
            timePicker.setHour(alarmHour);
            timePicker.setMinute(alarmMinute);
            String alarmTimeAmPm = "AM";
            if(alarmHour >= 12)
                alarmTimeAmPm = "PM";
            String alarmMessage = "Alarm set for: " + (alarmHour % 12 == 0 ? "12" : String.valueOf(alarmHour % 12)) + ":" + (alarmMinute > 9 ? (alarmMinute) : ("0" + alarmMinute)) + " " + alarmTimeAmPm;
            setAlarmHeading.setText(alarmMessage);
        }
        // A box is restored only if its key exists. A missing day key leaves that box as the
        // layout defines it, and the schedule button removes the keys of unchecked days, so those
        // days read as absent.
        if(sharedPrefs.contains("alarmRepeat"))
            recurring.setChecked(sharedPrefs.getBoolean("alarmRepeat", false));
        if(sharedPrefs.contains("alarmRepeatMon"))
            recurringMon.setChecked(sharedPrefs.getBoolean("alarmRepeatMon", false));
        if(sharedPrefs.contains("alarmRepeatTue"))
            recurringTue.setChecked(sharedPrefs.getBoolean("alarmRepeatTue", false));
        if(sharedPrefs.contains("alarmRepeatWed"))
            recurringWed.setChecked(sharedPrefs.getBoolean("alarmRepeatWed", false));
        if(sharedPrefs.contains("alarmRepeatThu"))
            recurringThu.setChecked(sharedPrefs.getBoolean("alarmRepeatThu", false));
        if(sharedPrefs.contains("alarmRepeatFri"))
            recurringFri.setChecked(sharedPrefs.getBoolean("alarmRepeatFri", false));
        if(sharedPrefs.contains("alarmRepeatSat"))
            recurringSat.setChecked(sharedPrefs.getBoolean("alarmRepeatSat", false));
        if(sharedPrefs.contains("alarmRepeatSun"))
            recurringSun.setChecked(sharedPrefs.getBoolean("alarmRepeatSun", false));

    }

    /**
     * Rebuilds the PendingIntent of each stored alarm from the receiver class, request code and
     * flags used in scheduleAlarm. AlarmManager.cancel matches on these and ignores Intent extras,
     * so the custom sound extra does not need to be repeated. Nothing happens when no set is
     * stored, and the IDs stay in preferences, so callers remove alarmIdSet themselves.
     */
    private void cancelStoredAlarms()
    {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Activity.ALARM_SERVICE);

        if(sharedPrefs.contains("alarmIdSet"))
        {
            Set<String> alarmIdSet = sharedPrefs.getStringSet("alarmIdSet", null);
            for(String alarmId : alarmIdSet) {
                Intent alarmReceiverIntent = new Intent(getContext(), AlarmBroadcastReceiver.class);
                // scheduleAlarm stores IDs as decimal strings of non-negative ints, so they parse
                // back to the original request codes.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(getContext(), Integer.parseInt(alarmId), alarmReceiverIntent, 0);
                alarmManager.cancel(alarmIntent);
                Log.d(appConfig.DEBUG_TAG, "Removed alarm ID: " + alarmId);
            }
        }
    }

    /**
     * Schedules one alarm at the picker's time. weekDayNum is a Calendar day constant for a weekly
     * alarm or 0 for a single alarm. A fresh request code in [0, Integer.MAX_VALUE) is drawn and
     * saved to alarmIdSet before scheduling, so cancelStoredAlarms can find the alarm later.
     */
    private void scheduleAlarm(int weekDayNum)
    {
        int pendingIntentId = new Random().nextInt(Integer.MAX_VALUE);
        Set<String> alarmIdSet = new HashSet<>();
        // Copy the stored set; the instance returned by SharedPreferences must not be modified
        if(sharedPrefs.contains("alarmIdSet"))
            alarmIdSet = new HashSet<>(sharedPrefs.getStringSet("alarmIdSet", null));
        alarmIdSet.add(String.valueOf(pendingIntentId));
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.putStringSet("alarmIdSet", alarmIdSet);
        sharedPrefsEditor.apply();

        int alarmHour = timePicker.getHour();
        int alarmMinute = timePicker.getMinute();

        Calendar alarmCalendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date to that day within the current calendar week, which
        // may already be past. On a Wednesday at 10:00, a Monday 07:00 alarm resolves to this
        // week's Monday, so the check below adds one week. A single 23:30 alarm set at 23:45 gets
        // one day added and fires at 23:30 tomorrow.
        if(weekDayNum != 0)
            alarmCalendar.set(Calendar.DAY_OF_WEEK, weekDayNum);
        alarmCalendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        alarmCalendar.set(Calendar.MINUTE, alarmMinute);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);
        // Move a time that has already passed to its next occurrence
        if(alarmCalendar.getTimeInMillis() <= System.currentTimeMillis())
            alarmCalendar.add(weekDayNum != 0 ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_YEAR, 1);

        Intent alarmReceiverIntent = new Intent(getContext(), AlarmBroadcastReceiver.class);
        // The custom sound URL is added as an extra only when the feature is enabled; otherwise
        // the intent carries no extra.
        if(appConfig.enableCustomAlarmSound)
            alarmReceiverIntent.putExtra("alarmCustomSoundUrl", appConfig.urls.customAlarmSound);
        // Flags 0 and a separate request code for each alarm keep every PendingIntent distinct,
        // and cancelStoredAlarms rebuilds it with the same values.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getContext(), pendingIntentId, alarmReceiverIntent, 0);

        // The first trigger is the calendar time computed above; weekly alarms then repeat every
        // INTERVAL_DAY * 7, which is 604,800,000 ms.
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Activity.ALARM_SERVICE);
        // Weekday alarms repeat every week after their first trigger. Single alarms fire once,
        // even while the device is idle.
        if(weekDayNum != 0)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, alarmIntent);
        else
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), alarmIntent);
        Log.d(appConfig.DEBUG_TAG, "Set alarm ID: " + pendingIntentId);
    }
}
