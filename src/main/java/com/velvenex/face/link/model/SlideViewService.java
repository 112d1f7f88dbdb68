/*
 * Runs the slide panel as a started service. The first start command builds the panel view for the
 * stored page set and sends a lock message; later start commands leave the view as it is, and
 * destroy removes it. The static running flag is true from onCreate to onDestroy.
 */
package com.velvenex.face.link.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velvenex.face.link.Overlay.OverlayServiceBase;
import com.velvenex.face.link.Overlay.SlidePanelView;
import com.velvenex.face.smartwearapp.FaceUtils;

/**
 * The "slide" step of the watch start-up chain: shows the page set named by the preference
 * "lastItemPagesetref" (default "1") in a SlidePanelView, which then follows the "SlideAppView"
 * messages.
 */
public class SlideViewService extends OverlayServiceBase {

    public static Boolean running = false;

    public static Context appContext;

    SlidePanelView panelView;

    private String logTag = "SlideViewService";

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FaceUtils.logDebug(logTag, "onStartCommand", "onStartCommand");

        // The view reads appContext while it is built, so it is set first.
        if (panelView == null) {
            appContext = this;
            panelView = new SlidePanelView(this);
            panelView.setPieView(FaceUtils.getString(this, "lastItemPagesetref", "1"));
            FaceUtils.sendLocalMessage(this, "LaunchServicesActivity", "Message", "lock");
        }
        // START_STICKY asks the system to restart the service after it is killed; the new instance
        // has a null panelView, so the view is built again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (panelView != null)
            panelView.remove();
        running = false;
    }
}
