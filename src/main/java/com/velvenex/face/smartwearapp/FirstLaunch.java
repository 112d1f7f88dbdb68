/*
 * Shows an install-progress screen and repeatedly asks the wear side to start until the
 * "firstwearrundone" flag reads true. Local broadcasts with the action "FirstLaunch" drive
 * progress. "init", "update" and "wearinstalled" each set that flag. "init" also changes the
 * status text and fetches install info. "firslaunchrunning" is true from onCreate until onDestroy,
 * and the back key is swallowed so the screen cannot be left that way.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

public class FirstLaunch extends Activity {
    Context appContext;
    Context activityContext;
    TextView installStatusView;
    TextView installTipView;
    String installInfo;
    /**
     * Set only by an "init" broadcast.
     */
    Boolean initDone = false;
    Boolean appReady = false;
    private String logTag = "FirstLaunch";
    int retryCount = 0;
    private Handler handler = new Handler();
    /**
     * Assumes every intent carries a "Message" string, since it is compared without a null check.
     * Unknown messages are only logged.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logError(context, logTag, "FirstLaunch", message);

            if (message.equals("init")) {
                AppUtils.putBoolean(context, "firstwearrundone", true);
                initDone = true;
                // The tip line is cleared once the status switches to the sending text.
                installStatusView.setText(R.string.duringinstallsend);
                installTipView.setText("");
                installInfo = AppUtils.getInstallInfo();

            } else if (message.equals("update")) {
                AppUtils.putBoolean(context, "firstwearrundone", true);
                checkAppReady();
            } else if (message.equals("list")) {
                // The "list" message reads a size extra and refreshes installInfo but does not set
                // the flag.
                String sizes = bundle.getString("size");
                installInfo = AppUtils.getInstallInfo();


            } else if (message.equals("wearinstalled")) {
                AppUtils.putBoolean(context, "firstwearrundone", true);
                checkAppReady();
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        activityContext = this;
        setContentView(R.layout.firstlaunch);
        initViews();
        // Cleared in onDestroy, so it marks whether this screen currently exists.
        AppUtils.putBoolean(appContext, "firslaunchrunning", true);

        AppUtils.logDebug(logTag, "firstlaunch", "firstlaunch");
        AppUtils.logBoolean(logTag, "H.rb(\"firstwearrundone\",false)", AppUtils.getBoolean("firstwearrundone", false));
        // The retry loop starts only when the flag is unset; otherwise the ready check runs at
        // once.
        if (!AppUtils.getBoolean("firstwearrundone", false)) {
            scheduleWearStart();
        } else {
            checkAppReady();
        }
        // getInstance works from the application context, so the instance reached here is the one
        // onDestroy unregisters from.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver,
                new IntentFilter("FirstLaunch"));
    }


    /**
     * Sends StartWear every 5000 ms, first after 5 s, and reschedules itself until the flag reads
     * true. retryCount only counts attempts and does not limit them. onDestroy drops a pending
     * attempt.
     */
    private void scheduleWearStart() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read on each tick, so an "init", "update" or "wearinstalled"
                // broadcast that sets it ends the loop at the next run.
                if (!AppUtils.readBoolean(appContext, "firstwearrundone", false)) {
                    AppUtils.logError(appContext, logTag, "trytostartwear", "trytostartwear");
                    AppUtils.sendWearMessage(appContext, "StartWear");
                    retryCount++;
                    scheduleWearStart();
                }
            }
        }, 5000);
    }

    private void initViews() {
        ImageView imageView1 = ((ImageView) this.findViewById(R.id.imageView1));
        imageView1.setImageBitmap(AppUtils.loadBitmap(appContext, "logowithtext"));
        installStatusView = ((TextView) this.findViewById(R.id.texttip));
        installTipView = ((TextView) this.findViewById(R.id.texttip2));
        installTipView.setText(R.string.duringinstall);

    }


    /**
     * Logs only; no state changes here.
     */
    private void checkAppReady() {

        AppUtils.logDebug(logTag, "isAppReady()", "isAppReady()");

    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppUtils.logInt(appContext, logTag, "KEYCODE", keyCode);
        switch (keyCode) {
            // Returning true consumes the back key, so the superclass never handles it and the
            // activity stays open.
            case KeyEvent.KEYCODE_BACK:
                AppUtils.logError(appContext, logTag, "KEYCODE_BACK", "KEYCODE_BACK");
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.putBoolean(appContext, "firslaunchrunning", false);
        // A null token removes every pending callback on this handler, stopping the retry loop.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }
}
