/*
 * Broadcast entry point that returns at once when the app is disabled. Otherwise it records on
 * first run whether the device is a watch, and starts MyApp's face changer when the watch face is
 * active and the scheduler is on. Each check returns early, so a later step runs only if every
 * earlier check passed.
 */
package com.velvenex.face.link.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.FaceUtils;

public class SchedulerLauncher extends BroadcastReceiver {
    private String tag = "";
    @Override
    public void onReceive(final Context context, final Intent intent) {
        FaceUtils.logEvent(context,tag,"SchedulerLauncher","launcherwear");
        if (!FaceUtils.isEnabled(context))
            return;

        // Detect the device type once: "2" for a watch, "0" otherwise
        String deviceType = FaceUtils.getPref(context, "devicetype", "-1");
        // "-1" is the default returned when nothing is stored yet, so detection runs only until a
        // value is saved. Later broadcasts skip it.
        if (deviceType.equals("-1")) {
            // The device counts as a watch when the UI-mode type bits of the current configuration
            // equal UI_MODE_TYPE_WATCH.
            boolean isAndroidWear = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH;

            if (isAndroidWear) {
                FaceUtils.setPref(context, "devicetype", "2");
            } else {
                FaceUtils.setPref(context, "devicetype", "0");

            }

        }


        // The device type is saved before this check, so it is recorded even when the watch face
        // is not active.
        if (!FaceUtils.isWatchFaceActive(context))
            return;

        if (FaceUtils.isSchedulerOn())
            MyApp.startFaceChanger();

        FaceUtils.logEvent(context,tag,"SchedulerLauncher","WearActivity");


    }
}
