/*
 * Marks itself as running while alive. When it is created, it sends "slide" to
 * LaunchServicesActivity so the next step starts. START_STICKY asks the system to recreate the
 * service if it is killed, and recreation runs onCreate again, so "slide" is sent again.
 */
package com.velvenex.face.link.Overlay;

import android.app.Service;
import android.content.Intent;

import com.velvenex.face.smartwearapp.FaceUtils;

/**
 * The "touch" step of the watch start-up chain. LaunchServicesActivity starts it and reads its
 * running flag; once up, it hands the chain on to "slide". Nothing in the app sends it work.
 */
public class TouchAreasService extends OverlayServiceBase {

    public static Boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        FaceUtils.sendLocalMessage(this, "LaunchServicesActivity", "Message", "slide");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }
}
