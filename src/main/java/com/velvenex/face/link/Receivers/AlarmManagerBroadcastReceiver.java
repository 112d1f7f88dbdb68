/*
 * Sets, cancels and receives one exact wake-up alarm whose broadcast comes back to this same
 * receiver. scheduleOneTimeAlarm attaches the extra action "SetWatchScheduler", and onReceive
 * turns that value into a call to MyApp.getElapsedTime. cancelOneTimeAlarm builds a matching
 * PendingIntent with the same component and request code 111, so it removes the alarm that
 * scheduleOneTimeAlarm set.
 */
package com.velvenex.face.link.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.velvenex.face.smartwearapp.AppHelper;
import com.velvenex.face.smartwearapp.MyApp;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    private final int schedulerVersion = 1;

    String logTag = "AlarmManagerBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.logDebug(logTag,"onReceive", "onReceive");
        // A broadcast with no extras, or with no "action" extra, is only logged; any other action
        // value falls into the empty default.
        Bundle extras = intent.getExtras();
        StringBuilder msgStr = new StringBuilder();
        if (extras != null) {
            String action = extras.getString("action");
            if (action != null) {
                AppHelper.logDebug(logTag,"action", action);
                switch (action) {
                    case "SetWatchScheduler":
                        MyApp.getElapsedTime();
                        break;
                    default:
                }
            }
        }
    }

    public void scheduleOneTimeAlarm(Context context, long delay) {
        AppHelper.logValue(logTag,"setOnetimeTimer delay", delay);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("action", "SetWatchScheduler");
        // Request code 111 and this component identify the alarm; scheduling again with an equal
        // PendingIntent replaces the earlier alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 111, intent, 0);

        // RTC_WAKEUP reads the trigger as wall-clock milliseconds, so a base time of 1,000,000
        // with a delay of 60,000 fires at 1,060,000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (AppHelper.getBaseTime() + delay), alarmIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Wakes up the device in Idle Mode
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, (AppHelper.getBaseTime() + delay), alarmIntent);
        }
        else {
            // Old APIs
            alarmManager.set(AlarmManager.RTC_WAKEUP, (AppHelper.getBaseTime() + delay), alarmIntent);
        }
    }

    public void cancelOneTimeAlarm(Context context) {
        AppHelper.logDebug(logTag,"setOnetimeTimer cancelItemTimeAlarm", "cancelItemTimeAlarm");
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // This intent has no "action" extra, yet it still matches the scheduled one, because
        // PendingIntent matching ignores extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
