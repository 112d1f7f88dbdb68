/*
 * Starts the app grid overlay on the first start command and keeps it until the service is
 * destroyed. onStartCommand builds one GridAppOverlay, after filling the static context and
 * activity, and then messages LaunchServicesActivity with "widget" so the start-up chain moves on.
 * The static instance lets dismiss() stop the service from anywhere. onDestroy removes the grid
 * and clears instance and running, so a later start builds a new grid.
 */
package com.velvenex.face.link.Overlay;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.LaunchServicesActivity;

/**
 * The "grid" step of the watch start-up chain: shows the app grid (GridAppOverlay, which follows
 * the "GridAppView" messages). dismiss() takes the grid away and stops the service, so the next
 * start shows it again.
 */
public class AppGridViewService extends OverlayServiceBase {

    public static Boolean running = false;

    public static Context context;

    public static Activity activity;

    static AppGridViewService instance;

    GridAppOverlay gridView;

    private String logTag = "AppGridViewService";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FaceUtils.logDebug(logTag, "onStartCommand", "onStartCommand");

        // The overlay reads context and activity while it is built, so both are set first.
        if (gridView == null) {
            context = this;
            activity = (Activity) LaunchServicesActivity.instance;
            gridView = new GridAppOverlay(this, activity);
            // Sent only when the grid is first built, so repeated start commands do not advance
            // the chain again.
            FaceUtils.sendLocalMessage(this, "LaunchServicesActivity", "Message", "widget");
        }
        return Service.START_STICKY;
    }

    public static void dismiss() {
        if (instance != null)
            instance.stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gridView != null)
            gridView.remove();
        instance = null;
        running = false;
    }
}
