package com.obrirel.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that FragmentAlarmClock schedules and starts the alarm sound, handing on the
 * custom sound URL when the alarm has one.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent sound = new Intent(context, AlarmAudioService.class);
        if (intent.hasExtra("alarmCustomSoundUrl"))
            sound.putExtra("alarmCustomSoundUrl", intent.getStringExtra("alarmCustomSoundUrl"));
        context.startService(sound);
    }
}
