/*
 * Receives the screen on and off broadcasts that ScreenOnOffService registers it for at runtime,
 * and forwards each one to MyApp.onScreenOn or MyApp.onScreenOff.
 */
package com.velvenex.face.link.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.FaceUtils;

public class ShowClockAtStartup extends BroadcastReceiver {
    private String tag = "ShowClockAtStartup";
    @Override
    public void onReceive(final Context context, final Intent intent) {

        FaceUtils.logDebug(tag, "ShowClockAtStartup", "ShowClockAtStartup");

        // Any action other than screen on or screen off produces only the debug log line.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            MyApp.onScreenOn();
        else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            MyApp.onScreenOff();

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        }



    }
}
