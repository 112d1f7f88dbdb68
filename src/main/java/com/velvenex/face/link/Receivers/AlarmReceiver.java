/*
 * Schedules a one-shot wake-up alarm that fires back into this same receiver, which then advances
 * the watch face through MyApp.nextFace. scheduleOneTimeAlarm tags its intent with the action
 * "SetWatchScheduler" and request code 111. cancelItemTimeAlarm builds a PendingIntent with the
 * same target class and request code, so the alarm manager can match it and remove the pending
 * alarm.
 */
package com.velvenex.face.link.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.FaceUtils;

public class AlarmReceiver extends BroadcastReceiver {
    private final int alarmType=1;
    String tag="AlarmManagerBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        FaceUtils.logDebug(tag, "onReceive", "onReceive");

        Bundle extras = intent.getExtras();
        StringBuilder msgStr = new StringBuilder();

        if (extras != null) {


            // Only intents that carry an "action" extra do anything. Intents with no extras, with
            // no "action" or with an action other than "SetWatchScheduler" are ignored.
            String action = extras.getString("action");

            if (action != null) {
                FaceUtils.logDebug(tag, "action", action);

                switch (action) {
                    case "SetWatchScheduler":
                        MyApp.nextFace();
                        break;
                }
            }

        }


    }




    /**
     * delay is relative, in milliseconds. It is added to FaceUtils.nowMillis() to give an absolute
     * RTC_WAKEUP trigger time, so a delay of 60000 fires about one minute from now.
     */
    public void scheduleOneTimeAlarm(Context context, long delay) {

        FaceUtils.logLong(tag, "setOnetimeTimer delay", delay);

        // Build pendingintent to recall current alarm request
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtra("action","SetWatchScheduler");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                111, intent, 0);

        // From API 23 the alarm is exact and may also fire while the device is idle in Doze. From
        // API 19 it uses setExact. On older releases plain set is already exact.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,delay+ FaceUtils.nowMillis(), pendingIntent);
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,delay+ FaceUtils.nowMillis(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, delay+FaceUtils.nowMillis() , pendingIntent);

    }

    /**
     * Cancel any scheduled alarm
     *
     * @param context Context
     */
    public void cancelItemTimeAlarm(Context context) {
        FaceUtils.logDebug( tag,"setOnetimeTimer cancelItemTimeAlarm", "cancelItemTimeAlarm");
        Intent intent = new Intent(context, AlarmReceiver.class);
        // PendingIntent matching ignores extras, so this matches the alarm set above even though
        // no "action" extra is added here.
        PendingIntent sender = PendingIntent.getBroadcast(context, 111, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

    }

}
