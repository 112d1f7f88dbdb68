package com.velvenex.face.link.Overlay;

import android.app.Service;
import android.content.Intent;

/**
 * The "touch" step of the watch start-up chain. LaunchServicesActivity only starts it and reads
 * its running flag; nothing in the app sends it work.
 */
public class TouchAreasService extends OverlayServiceBase {

    public static Boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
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
