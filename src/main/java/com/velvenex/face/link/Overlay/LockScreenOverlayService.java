/*
 * Runs as a sticky service that shows overlay views (a widget, an activity overlay and a dialog)
 * on top of the screen, borrowing LaunchServicesActivity's window. onStartCommand calls
 * startOverlay. On the first start it keeps the instance and context, sets a layout flag on that
 * window, builds window parameters, registers a local receiver under "LockScreenOverlayService",
 * creates the hidden widget and sends "grid" to LaunchServicesActivity. EventBus messages
 * addressed to this service then show or hide the overlays, while a "closeall" broadcast removes
 * the activity overlay. onDestroy clears started and unregisters both listeners.
 */
package com.velvenex.face.link.Overlay;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.velvenex.face.link.model.PairList;
import com.velvenex.face.link.model.event.bus.OverlayEventMessage;
import com.velvenex.face.smartwearapp.LaunchServicesActivity;
import com.velvenex.face.smartwearapp.FaceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockScreenOverlayService extends OverlayServiceBase {

    /**
     * Guards startOverlay so setup runs once per live service. It becomes true after setup and
     * false again in onDestroy or when the window flag cannot be set.
     */
    public static Boolean started = false;

    WidgetOverlayView widgetView;

    OverlayActivityView activityOverlay;
    OverlayDialogView dialogOverlay;

    /**
     * Set on the first successful start; the overlays are built with it as their context and
     * stopOverlay stops it.
     */
    public static LockScreenOverlayService instance;

    static Context appContext;

    /**
     * Static, so the activity picked up first stays in use across later starts in the same
     * process.
     */
    static Activity activity;

    /**
     * Holds the last event received, including those for other targets; getMessage, getMessage2
     * and getEventPayload read from it, so they are only meaningful after onEvent has stored it.
     */
    OverlayEventMessage eventMessage;

    protected WindowManager windowManager;
    protected WindowManager.LayoutParams  layoutParams;

    private String logTag = "LockScreenOverlayService";

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("Message");

            FaceUtils.logEvent(context, logTag, "message", message);

            switch (message) {
                case "closeall":

                    onCloseAll();

                    break;
            }
        }
    };

    @Override

    public void onCreate() {
        super.onCreate();

        FaceUtils.logEvent(instance, logTag, "onCreate", "onCreate");
    }

    private void startOverlay() {

        FaceUtils.logEvent(instance, logTag, "start", "start");

        if ( ! started ) {

            instance = this;

            appContext = this;

            FaceUtils.logFlag(appContext, logTag, "LaunchServicesActivity.ctx == null",
                    LaunchServicesActivity.instance == null);

            // Without a live LaunchServicesActivity there is no window to work with. The activity is
            // launched with action "lock" and this service stops, leaving started false so a later
            // start tries again.
            if (LaunchServicesActivity.instance == null) {

                FaceUtils.startActivityWithExtra(appContext, LaunchServicesActivity.class, "action", "lock");

                stopOverlay();
            } else {

                if (activity == null)
                    activity = (Activity) LaunchServicesActivity.instance;

                try {
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                    } catch ( NullPointerException err ) {

                        // A NullPointerException here marks "StartingServiceOk" false, launches
                        // LaunchServicesActivity with action "lock" again and asks the service to
                        // stop.
                        FaceUtils.logEvent(instance, "LockScreenOverlayService", "NullPointerException", "NullPointerException");
                        Log.e("LockScreenOverlayService", "error info", err);

                        FaceUtils.putPrefBoolean(this, "StartingServiceOk", false);

                        started = false;

                        FaceUtils.startActivityWithExtra(appContext, LaunchServicesActivity.class, "action", "lock");

                        stopOverlay();
                    }

                initLayoutParams();

                LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("LockScreenOverlayService"));

                // This preference is true while the overlay is set up; onDestroy sets it back to
                // false.
                FaceUtils.putPrefBoolean(this, "LockScreenOverlayServiceOn", true);
                started = true;

                createWidgetView();

                    // Asks LaunchServicesActivity to show the grid once the widget exists.
                    FaceUtils.sendLocalMessage(appContext, "LaunchServicesActivity", "Message", "grid");

            }
        } else FaceUtils.logEvent(appContext, logTag, "LockScreenOverlayService", "already started");

        // onStartCommand may run several times for the same service
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A later start in the same process sets the service up again.
        started = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        EventBus.getDefault().unregister(this);

        FaceUtils.putPrefBoolean(this, "LockScreenOverlayServiceOn", false);
    }

    /**
     * Works through the stored instance, so it does nothing if no start has stored one yet.
     */
    public void stopOverlay() {

        if (instance != null) {
            LocalBroadcastManager.getInstance(instance).unregisterReceiver(messageReceiver);

            instance.stopSelf();
        }

    }

    @Subscribe

    public void onEvent(OverlayEventMessage event) {

        // The event is stored before the target check, so the debug log below shows the message of
        // every event.
        eventMessage = event;

        FaceUtils.logDebug(logTag, "onEvent EventBusMessage ", getMessage());

        // Events addressed to any other target are ignored.
        if (!event.getTarget().equals("LockScreenOverlayService")) return;

        switch (getMessage() ) {

            case "OverlayActivityOn" : {

                FaceUtils.logDebug(logTag, "onEvent EventBusMessage2 ", getMessage2());

                showActivityOverlay(getEventPayload());

                break;

            }
            case "OverlayActivityOff" : {

                hideActivityOverlay();

                break;
            }
            case "showOverlayDialog" : {

                showDialogOverlay(getEventPayload());

                break;
            }
            case "showWidgetClicked" : {

                showWidget();

                break;
            }
            case "hideWidgetClicked" : {

                hideWidget();

                break;
            }

            // Accepted, but it has no effect here.
            case "screenchange" : {

                break;
            }
        }
    }

    private String getMessage() {
        return eventMessage.getValue("Message");
    }

    private String getMessage2() { return eventMessage.getValue("Message2"); }

    private PairList getEventPayload() { return eventMessage.getPayload(); }

    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {

        startOverlay();

        FaceUtils.logEvent(instance, "LockScreenOverlayService", "LockScreenOverlayService", "onStartCommand");

        // START_STICKY lets the system restart the service after it is killed and call
        // onStartCommand again; startOverlay does not read the intent.
        return Service.START_STICKY;
    }


    private void onCloseAll() {

        hideActivityOverlay();

    }

    private void createWidgetView()  {

        // The widget starts hidden and is only shown by a "showWidgetClicked" event.
        widgetView = new WidgetOverlayView(instance, this);

        FaceUtils.logBoolean(logTag, "setOneWidgetView overlayOneWidgetView == null", widgetView == null);
        widgetView.setVisibility(View.GONE);

    }

    private void showWidget() {

        // onShow runs before the view becomes visible; hideWidget below calls onHide before hiding
        // it.
        widgetView.onShow();

        widgetView.setVisibility(View.VISIBLE);

    }

    public void hideWidget() {

        // The null check covers a hide that arrives before the widget has been created.
        if (widgetView != null ) {

            widgetView.onHide();

            widgetView.setVisibility(View.GONE);
        }

   }

    /**
     * Only one activity overlay is kept: the previous one is removed before a new one is built. An
     * IllegalArgumentException is printed and swallowed; if construction throws, the field keeps
     * the old, already-removed overlay.
     */
    private void showActivityOverlay(PairList payload) {
        try {
            if (activityOverlay != null) {
                activityOverlay.remove();
            }

            activityOverlay = new OverlayActivityView(instance, payload);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void hideActivityOverlay() {

        // The reference is kept after remove(), so a later show calls remove() on it again.
        if (activityOverlay != null) {
            activityOverlay.remove();
        }

    }

    private void showDialogOverlay(PairList payload) {
        try {
            // Any previous dialog is closed before the new one is built; exceptions are handled as
            // in showActivityOverlay.
            if (dialogOverlay != null) {
                dialogOverlay.close();
            }

            dialogOverlay = new OverlayDialogView(instance, this, payload);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds system-alert window parameters: a fixed 400 by 400 pixel window when the window is
     * compact, otherwise full screen. The window never takes focus, passes touches outside its
     * bounds to the windows behind, may extend past the screen edges and has a transparent pixel
     * format.
     */
    private void initLayoutParams() {
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (FaceUtils.isCompactWindow()) {
            layoutParams = new WindowManager.LayoutParams(
                    400, 400,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN,
                    PixelFormat.TRANSPARENT

            );
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN,
                    PixelFormat.TRANSPARENT

            );
        }

    }

}
