/*
 * Brings up a fixed chain of overlay services: touch areas, slide view, lock screen, app grid and
 * widgets, then a message sender and an alarm broadcast. Each start method checks whether its
 * service is running. If it is not, the method starts it and finishes the activity. If it is
 * already up and the launch action is empty, the method calls the next step; a non-empty action
 * handles only the named step. messageReceiver maps a local broadcast naming a step onto that
 * step's method. The fields action, isMultiStart and lastIntentId are shared by onCreate, the
 * start methods and the receiver. A preference gate and a recent-start window decide whether a
 * launch runs at all.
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

import com.velvenex.face.link.Overlay.AppGridViewService;
import com.velvenex.face.link.Overlay.LockScreenOverlayService;
import com.velvenex.face.link.Overlay.TouchAreasService;
import com.velvenex.face.link.Overlay.WidgetsService;
import com.velvenex.face.link.Receivers.AlarmReceiver;
import com.velvenex.face.link.Receivers.SendMessageService;
import com.velvenex.face.link.model.SlideViewService;

public class LaunchServicesActivity extends Activity {

    /**
     * Holds the most recently created activity; it is assigned in onCreate only.
     */
    public static Context instance = null;
    /**
     * Id of the last broadcast that was acted on. It starts as the class name, so a broadcast
     * carrying that exact id is treated as a repeat and ignored.
     */
    String lastIntentId = "LaunchServicesActivity";
    Context appContext;
    String activityName = "LaunchServicesActivity";
    private String logTag = "LaunchServicesActivity";
    /**
     * An empty string means walk the whole chain. Otherwise it holds the launch intent's "action"
     * extra, and the start methods finish instead of moving on.
     */
    String action = "";
    /**
     * Stays true unless the launch action is "checkRunningServices". In messageReceiver it decides
     * whether a step name starts that step or reruns checkRunningServices.
     */
    Boolean isMultiStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appContext = this.getBaseContext();

        instance = LaunchServicesActivity.this;

        AppHelper.logDebug(logTag,"LaunchServicesActivity", "onCreate");
        AppHelper.logEvent("WearStarting");

        Boolean startOk = true;

        AppHelper.logBoolean(logTag, "H.rb(\"firststartdone\",false)", AppHelper.getBoolean("firststartdone", false));
        // Until the "firststartdone" preference is true, every launch finishes at once and starts
        // nothing.
        if(!AppHelper.getBoolean("firststartdone", false)) {
            AppHelper.logDebug(logTag, "firststartdone false", "firststartdone false");
            startOk = false;
        }

        // Skip when another launch is still marked as running within the last two minutes
        Boolean isRecentlyStarted = AppHelper.isRecentlyStarted("LaunchServicesRunning", false, 120 * 1000);
        if (isRecentlyStarted) {
            AppHelper.logDebug(logTag, "LaunchServicesRunning", "LaunchServicesRunning");
            startOk = false;
        }

        if (startOk) {
            // Set before any service is started, so an overlapping launch sees the run in
            // progress. It is cleared only when startOtherServices completes the chain.
            AppHelper.setBoolean("LaunchServicesRunning", true);
            AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! START !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! START !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            AppHelper.logInfo(appContext,"StartingServiceOk",true);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                action = extras.getString("action");
            }

            AppHelper.logInfo(appContext, logTag, "action", action);

            // With an empty action, each step whose service already runs calls the next: touch,
            // slide, lock, grid, widgets, then other services. For example, if touch and slide are
            // up and lock is not, the lock screen service is started and the activity finishes.
            if (action.equals("")) {
                startTouchAreasService();
            } else {
                // checkRunningServices matches none of the step names below, so for this action
                // only the check runs.
                if (action.equals("checkRunningServices")) {
                    checkRunningServices();
                    isMultiStart = false;
                }

                if (action.equals("touch")) {
                    startTouchAreasService();
                } else if (action.equals("slide")) {
                    startSlideViewService();
                } else if (action.equals("lock")) {
                    startLockScreenService();
                } else if (action.equals("grid")) {
                    startGridViewService();
                } else if (action.equals("widget")) {
                    startWidgetsService();
                }
            }
            // Registered only on the started path. It listens for local broadcasts with action
            // "LaunchServicesActivity" after this activity has finished too, as each service
            // started hands on the next step here, until startOtherServices ends the chain.
            LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("LaunchServicesActivity"));
        } else {
            // A launch rejected by either gate never registers the receiver.
            finish();
        }
    }

    /**
     * A service counts as up only when isServiceRunning reports it and its static started flag is
     * set; either test failing starts it again and finishes. Called with an empty action, it
     * continues to grid, even though checkRunningServices checks grid before lock.
     */
    private void startLockScreenService() {
        AppHelper.logInfo(appContext, logTag, "startLockScreen", "startLockScreen");
        Boolean running = AppHelper.isServiceRunning(appContext,LockScreenOverlayService.class);
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! startLockScreen !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! startLockScreen !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (!running) {
            startService(new Intent(this, LockScreenOverlayService.class));
            finish();
        } else if (!LockScreenOverlayService.started) {
            startService(new Intent(this, LockScreenOverlayService.class));
            finish();
        } else {
            if (action.equals("")) {
                startGridViewService();
            } else {
                finish();
            }
        }
    }

    /**
     * When touch is disabled there is no touch service to run. An empty action then passes
     * straight to the slide step, and any other action finishes.
     */
    private void startTouchAreasService() {
        AppHelper.logBoolean(appContext, logTag,"startTouch", AppHelper.isTouchEnabled(appContext));
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! startTouch !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! startTouch !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        if (AppHelper.isTouchEnabled(appContext)) {
            Boolean touchRunning = AppHelper.isServiceRunning(appContext, TouchAreasService.class);
            AppHelper.logBoolean(appContext, logTag, "TouchAreasService started", touchRunning);

            if (!touchRunning) {
                startService(new Intent(this, TouchAreasService.class));
                finish();
            } else if (!TouchAreasService.running) {
                startService(new Intent(this, TouchAreasService.class));
                finish();
            } else {
                if (action.equals("")) {
                    startSlideViewService();
                } else {
                    finish();
                }
            }
        } else {
            if (action.equals("")) {
                startSlideViewService();
            } else {
                finish();
            }
        }
    }

    private void startSlideViewService() {
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! startSlideView !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! startSlideView !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,logTag,"startSlideView", "startSlideView");
        // The page set id defaults to "1", so the key read is "ItemPageSet1" unless
        // "lastItemPagesetref" holds another id; "2" reads "ItemPageSet2".
        String pagesetref = AppHelper.getString(appContext, "lastItemPagesetref", "1");
        String items = AppHelper.getString(appContext, "ItemPageSet" + pagesetref, "");
        // With no stored items the page sets are reset and the slide service is not started at
        // all. The chain skips on to the lock screen, or the activity finishes.
        if(items.equals("")) {
            AppHelper.resetPageSets(appContext);
            if (action.equals("")) {
                startLockScreenService();
            } else {
                finish();
            }
        } else {
            Boolean slideRunning = AppHelper.isServiceRunning(appContext,SlideViewService.class);
            AppHelper.logBoolean(appContext, logTag, "startSlide started", slideRunning);
            if (!slideRunning) {
                startService(new Intent(this, SlideViewService.class));
                finish();
            } else if (!SlideViewService.running) {
                startService(new Intent(this, SlideViewService.class));
                finish();
            } else {
                if (action.equals("")) {
                    startLockScreenService();
                } else {
                    finish();
                }
            }
        }
    }

    private void startGridViewService() {
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! startGridViewService !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! startGridViewService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,logTag,"startGridViewService", "startGridViewService");

        // Same double test as the other steps, using AppGridViewService.running as the second
        // flag; with an empty action, a running grid hands on to widgets.
        Boolean gridRunning = AppHelper.isServiceRunning(appContext,AppGridViewService.class);
        AppHelper.logBoolean(appContext,logTag,"startGridViewService started", gridRunning);
        if (!gridRunning) {
            startService(new Intent(this, AppGridViewService.class));
            finish();
        } else if (!AppGridViewService.running) {
            startService(new Intent(this, AppGridViewService.class));
            finish();
        } else {
            if (action.equals("")) {
                startWidgetsService();
            } else {
                finish();
            }
        }
    }

    private void startWidgetsService() {
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! startWidgetsService !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! startWidgetsService !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,logTag,"startWidgetsService", "startWidgetsService");

        Boolean widgetsRunning = AppHelper.isServiceRunning(appContext,WidgetsService.class);
        AppHelper.logBoolean(appContext,logTag,"startWidgetsService started", widgetsRunning);
        // Non-short-circuit check: restart when not running or its state flag is unset
        if (!widgetsRunning | (WidgetsService.running == null)) {
            startService(new Intent(this, WidgetsService.class));
            finish();
        } else if (!WidgetsService.running) {
            startService(new Intent(this, WidgetsService.class));
            finish();
        } else {
            if (action.equals("")) {
                startOtherServices();
            } else {
                finish();
            }
        }
    }

    /**
     * The last step. SendMessageService is started and AlarmReceiver is sent a broadcast without
     * finishing in between, and no running flag is checked. Clearing LaunchServicesRunning here reopens the launch window; then alarms
     * are cancelled, post-start runs, the receiver is unregistered and the activity finishes.
     */
    private void startOtherServices() {
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!! startotherServices !!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!! startotherServices !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext,activityName,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // Each service is started only when isServiceRunning reports it absent; here no static
        // flag is consulted.
        Boolean senderRunning = AppHelper.isServiceRunning(appContext,SendMessageService.class);
        if (!senderRunning) {
            startService(new Intent(this, SendMessageService.class));
        }

        Boolean alarmRunning = AppHelper.isServiceRunning(appContext,AlarmReceiver.class);
        if (!alarmRunning) {
            sendBroadcast(new Intent(this, AlarmReceiver.class));
        }

        AppHelper.logInfo(appContext, R.string.swsready);
        AppHelper.logInfo(appContext, activityName, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext, activityName, "!!!!!!!!!!!!!!!!!!!! OLD READY !!!!!!!!!!!!!!", "!!!!!!!!!!!!!!!!!!!! OLD READY !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        AppHelper.logInfo(appContext, activityName, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // After this, a new launch is no longer held back by the recent-start window.
        AppHelper.setBoolean("LaunchServicesRunning", false);
        AppHelper.cancelAlarms(appContext);

        MyApp.postStart();

        // The chain is done: a service started again later does not walk it again.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
        finish();
    }

    // Starts the first service in the chain that is not running yet
    public void checkRunningServices() {
        AppHelper.logInfo(appContext,logTag,"checkRunningServices", "checkRunningServices");

        Boolean touchRunning = AppHelper.isServiceRunning(appContext,TouchAreasService.class);
        AppHelper.logBoolean(appContext, logTag,"TouchAreasService started", touchRunning);
        // Stays false when the touch service is missing, since only the later checks assign it.
        // With touch disabled there is no touch service to start, and the check goes on to slide.
        boolean result = false;
        // The checks run in the order touch, slide, grid, lock, widgets, and they stop at the
        // first one that is missing. Called from onCreate, action is non-empty, so the start
        // method either starts that service or finishes, and it never walks on.
        if (!touchRunning && AppHelper.isTouchEnabled(appContext)) {
            startTouchAreasService();
        } else {
            Boolean slideRunning = AppHelper.isServiceRunning(appContext,SlideViewService.class);
            AppHelper.logBoolean(appContext, logTag,"SlideViewService started", slideRunning);
            result = slideRunning;
            if (!slideRunning) {
                startSlideViewService();
            } else {
                Boolean gridRunning = AppHelper.isServiceRunning(appContext,AppGridViewService.class);
                AppHelper.logBoolean(appContext, logTag,"AppGridViewService started", gridRunning);
                result = gridRunning;
                if (!gridRunning) {
                    startGridViewService();
                } else {
                    Boolean lockRunning = AppHelper.isServiceRunning(appContext,LockScreenOverlayService.class);
                    AppHelper.logBoolean(appContext, logTag,"LockScreenOverlayService started", lockRunning);
                    result = lockRunning;
                    if (!lockRunning) {
                        startLockScreenService();
                    } else {
                        Boolean widgetsRunning = AppHelper.isServiceRunning(appContext,WidgetsService.class);
                        AppHelper.logBoolean(appContext, logTag,"WidgetsService started", widgetsRunning);
                        result = widgetsRunning;
                        if (!widgetsRunning) {
                            startWidgetsService();
                        }
                    }
                }
            }
        }

        // result holds the running state of the last service checked. If all five run, it is true
        // and the activity finishes. If, say, grid is found missing, it is false and the grid
        // start method has already acted.
        if(!result) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 2000);
        } else {
            finish();
        }
    }

    /**
     * These lifecycle callbacks only log; none of them changes the chain state or the receiver
     * registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppHelper.logInfo(appContext,logTag,activityName, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppHelper.logInfo(appContext,logTag,activityName, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logInfo(appContext,logTag,activityName, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelper.logInfo(appContext,logTag,activityName, "onDestroy");
    }

    /**
     * Reads the "Message" extra as a step name, and acts only when an "id" extra is present and
     * differs from the last id acted on. With isMultiStart set, the named start method runs.
     * Otherwise each step name reruns checkRunningServices, and "services" does nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            // Each broadcast must carry extras with a "Message" value, because item is compared
            // below without a null check.
            String item = extras.getString("Message");
            AppHelper.logInfo(context, logTag, "mMessageReceiver", item);

            AppHelper.logBoolean(context, logTag, "ismultistart", isMultiStart);

            String id = extras.getString("id");
            if(id != null) {
                // Ignore repeated deliveries of the same intent
                if (!id.equals(lastIntentId)) {
                    lastIntentId = id;

                    // Example: Message "slide" with id "a1" runs startSlideViewService once. A
                    // second delivery with id "a1" only logs "old intent", and a later id "a2"
                    // acts again.
                    if (item.equals("slide")) {
                        if (isMultiStart) {
                            startSlideViewService();
                        } else {
                            checkRunningServices();
                        }
                    } else if (item.equals("lock")) {
                        if (isMultiStart) {
                            startLockScreenService();
                        } else {
                            checkRunningServices();
                        }
                    } else if (item.equals("touch")) {
                        if (isMultiStart) {
                            startTouchAreasService();
                        } else {
                            checkRunningServices();
                        }
                    } else if (item.equals("grid")) {
                        if (isMultiStart) {
                            startGridViewService();
                        } else {
                            checkRunningServices();
                        }
                    } else if (item.equals("services")) {
                        if (isMultiStart) {
                            startOtherServices();
                        }
                    } else if (item.equals("widget")) {
                        if (isMultiStart) {
                            startWidgetsService();
                        } else {
                            checkRunningServices();
                        }
                    } else if (item.equals("checkRunningServices")) {
                        // This runs whatever isMultiStart is set to, unlike the step names above.
                        checkRunningServices();
                    }
                } else {
                    AppHelper.logInfo(context, logTag, "ref", "old intent");
                }
            }
        }
    };

}
