/*
 * Holds process-wide static state for a smart-watch companion app and routes requests to open and
 * close panels, overlays and context menus. onCreate stores the context, starts SendMessageService
 * when it is not running, and then either runs the watch start-up path (first-launch setup, or
 * loading the face list and auto face changing) or, on the phone, asks the watch for its face list
 * after three seconds. openActivity, launchActivity and closeCurrentActivity share currentBox and
 * previousBox, whose first value names the kind of screen and second its argument. Further
 * sections reassemble chunked messages, cache bitmaps in parallel key and value lists, run a
 * stopwatch whose state lives in timerBox, and rotate watch faces on a one-shot alarm chain. The
 * static helpers use appContext, so onCreate must run before them.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.velvenex.face.link.Receivers.AlarmReceiver;
import com.velvenex.face.link.Receivers.SendMessageService;
import com.velvenex.face.link.message.MessageInfo;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.BigMessage;
import com.velvenex.face.link.model.PairList;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.link.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {

    /**
     * Id of the last local broadcast handled by messageReceiver; a broadcast carrying the same id
     * again is only logged.
     */
    String intentId = "";
    private static String logTag ="MyApp";

    public static Bitmap launcherIcon = null;
    static Boolean isLoading = false;
    static Boolean isSending = false;
    static String currentOverlayName = "";
    /**
     * Chunked messages, both outgoing (registerBigMessage) and incoming (addBigMessagePart), found
     * later by id; entries are never removed here.
     */
    static List<BigMessage> bigMessageParts = new ArrayList<>();
    static String lastFaceName = "";
    /**
     * Each pair of lists below is a cache: the bitmap at index i belongs to the key at index i, so
     * both lists must always be appended together.
     */
    static List<Bitmap> iconBitmaps = new ArrayList<>();
    static List<String> iconKeys = new ArrayList<>();
    static List<Bitmap> appWidgetBitmaps = new ArrayList<>();
    static List<String> appWidgetKeys = new ArrayList<>();
    static List<Bitmap> widgetBitmaps = new ArrayList<>();
    static List<String> widgetKeys = new ArrayList<>();

    public static Context appContext;
    public static Context appInstance;
    private static Handler timerHandler;
    /**
     * Created lazily by whichever face-changer method needs it first, then reused for scheduling
     * and cancelling the alarm.
     */
    private static AlarmReceiver faceChangeReceiver; // for face change

    static Boolean isOverlayShown = false;
    static Boolean isPostStarted = false;
    public static Boolean isScreenOn =true;
    public static Activity currentActivity;

    /**
     * The last two requested screen descriptors; openActivity compares them to decide between
     * launching and closing.
     */
    static PairList currentBox = new PairList();
    static PairList previousBox = new PairList();

    /**
     * postStart resets this to 0, and advanceFeatureStep moves it from 0 to 1 only.
     */
    static int featureStep = 0;

    /**
     * Set when launchActivity opens a "widgetgroup"; advanceWidgetGroup counts steps only for this
     * group name.
     */
    static int widgetGroupStep = 0;
    static String widgetGroupName = "";

    public static List<String> faceNames = new ArrayList<>();
    /**
     * When true, the get*Bitmap methods keep every loaded bitmap for the life of the process.
     */
    static Boolean useBitmapCache = true;

    public static Boolean isWearServicesEnabled = true;
    public static String lastLockMessage = "";
    public static Bitmap previewBitmap = null;
    public static Boolean isLockScreenRefresh = false;

    public static String screenOffTime = "";
    public static String screenOnTime = "";

    /**
     * Timestamp of the last launchActivity; closeCurrentActivity ignores closes within 1500 ms of
     * it.
     */
    static String lastOpenTime = "0";

    /**
     * Stopwatch state under the keys "starttime", "startval", "hasstarted", "isrunning" and
     * "isshown"; the whole box is sent to the watch as JSON.
     */
    static PairList timerBox = new PairList();
    static PairList chronoBox = new PairList();

    long timeRef = 0,timeBase =0,timeDelay=0,timeOffset =0;
    static Boolean isRunningFlag = false;

    static int refreshInterval = 1000;

    /**
     * In closeCurrentActivity an open context menu wins over a context activity, which wins over
     * currentBox; reopenAfterContext decides whether closing the context activity relaunches
     * currentBox.
     */
    static Boolean isContextMenuOn = false;
    static Boolean isContextActivityOn = false;
    static Boolean reopenAfterContext = false;

    static String lastTimerValue = "0";
    static Long timerStartTime = 0L;
    static Long timerElapsed = 0L;
    static Long timerBaseTime = 0L;
    static Long timerSavedTime = 0L;
    static int errorCount = 0;

    public static List<AutoSizeHelper> widgetItems =new ArrayList<>();
    public static List<AutoSizeHelper> visibleWidgets =new ArrayList<>();
    public static List<String> enabledFeatures =new ArrayList<>();
    public static List<TaskItem> faceItems =new ArrayList<>();
    public static String pendingText = "";
    static Boolean isStartupDone = false;
    /**
     * Mirrors the "isrunning" entry of timerBox; toggleTimer and getElapsedTime branch on this
     * field.
     */
    public static Boolean isTimerRunning = false;
    public static String timerStatus = "b";
    public static SettingsStore settingsManager = new SettingsStore();
    public static Boolean isMediaEnabled = true;

    /**
     * Passed as the overlay code for "OverlayActivity" launches; openOverlayActivity replaces it
     * with an empty box each time.
     */
    static PairList overlayBox;
    private long lastReceiveTime = 0;

    /**
     * speak calls this directly, so it must be set before speak is used.
     */
    static TextToSpeech textToSpeech;

    /**
     * playAsset replaces this with a fresh player on every call.
     */
    static MediaPlayer mediaPlayer;

    public static void releaseResources() {
    }

    /**
     * Set true by launchActivity only for panel kinds; refreshWidgetPanel updates the panel only
     * while it is true.
     */
    static Boolean panelOpen;
    /**
     * Set by launchActivity: CURRENTPOSITION by default, -2 for the media player, -1 for an
     * overlay, SERVICEPOSITION for messaging and web page.
     */
    static int savedState;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first because every static helper below, and the calls that follow, pass this
        // context.
        appContext = getApplicationContext();
        appInstance = this;

        // Clears the services flag and marks "startduration", which postStart later reads to log
        // how long start-up took.
        AppUtils.saveBoolean("LaunchServicesRunning", false);
        AppUtils.markTime("startduration");

        AppUtils.logContext(appContext, logTag, "onCreate", "onCreate");
        AppUtils.logContextValue(appContext, logTag, "H.isWear(context)", AppUtils.isWear(appContext));

        // Starts the message service only if it is not already running, so repeated onCreate calls
        // do not start it twice.
        if (!AppUtils.isServiceRunning(appContext, SendMessageService.class))
            startService(new Intent(this, SendMessageService.class));

        if (AppUtils.isWear(appContext)) {

            AppUtils.initWear(appContext);
            AppUtils.logValue(logTag, "firststartdone",AppUtils.loadBoolean("firststartdone", false));

            AppUtils.initWearSettings();
            // "firststartdone" stays false until runSecondLaunch saves it, so every start on the
            // watch takes the first-launch path until then.
            if (!AppUtils.loadBoolean("firststartdone", false)) {
                runFirstLaunch();
            } else {

                loadFaceList();
                // Normal watch start: the face list must be loaded before startFaceChanger, whose
                // nextFace picks from faceItems.
                faceChangeReceiver = new AlarmReceiver();
                if (AppUtils.isAutoChangeEnabled()) {
                    MyApp.startFaceChanger();
                }
            }
        }
        // on the phone, request the watch face list shortly after start
        else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.sendWearCommand("RequestWatchFacesList");
                }
            }, 3000);
        }

        // Only local broadcasts whose action is "MyApp" reach messageReceiver.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("MyApp"));
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the extras bundle to carry "Message" and, optionally, "id"; without an id
            // the broadcast is only logged.
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logContext(context, logTag, "SetSwipeAreaFragment mMessageReceiver", message);
            String id = bundle.getString("id");
            if (id != null) {
                AppUtils.logContext(context, logTag, "id", id);
                AppUtils.logContext(context, logTag,"intentId",intentId);
                // Handles each id once: a new id is stored and dispatched on the message, while a
                // repeated id is logged as old; both dispatch branches are empty.
                if (!id.equals(intentId)) {
                    intentId = id;
                    if (message.equals("TouchAreasService")) {
                    } else if (message.equals("SlideViewService")) {
                    }
                } else {
                    AppUtils.logContext(context, logTag, "ref", "old intent");
                }
            }

        }
    };

    /**
     * Does nothing when not connected. The first connected call sets "firstlaunchstarted", tells
     * the watch "WearInstalled" and runs first setup; any later call, with the flag already saved,
     * goes on to runSecondLaunch, so setup spans two starts.
     */
    public static void runFirstLaunch() {
        AppUtils.logDebug(logTag, "FirstRun", "FirstRun");

        if(AppUtils.isConnected())
        {
            if (!AppUtils.loadBoolean("firstlaunchstarted", false)) {
                AppUtils.saveBoolean("firstlaunchstarted", true);
                AppUtils.logContext(appContext, logTag, "!!!!!!!!!!!!!!!!!!!! FirstRun !!!!!!!!!!!!!!", "!!!!!!!!!!!!!!!!!!!! FirstRun !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                AppUtils.sendWearMessage(new String[]{"WearInstalled"});
                AppUtils.runFirstSetup(appContext);
            } else {
                runSecondLaunch();
            }

        }

    }

    public static void runSecondLaunch() {
        AppUtils.logDebug(logTag, "SecondRun", "SecondRun");
        // Saved at once, before the delayed part, so it records that the second stage began even
        // if the connection drops within the three seconds.
        AppUtils.saveBoolean("SecondRunStarted", true);

        // After 3 seconds, and only if still connected, first start is marked done and the watch
        // services are started.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(AppUtils.isConnected())
                {
                    AppUtils.logContext(appContext, logTag, "!!!!!!!!!!!!!!!!!!!! SecondRun !!!!!!!!!!!!!!", "!!!!!!!!!!!!!!!!!!!! SecondRun !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    // Once this flag is saved, later onCreate calls skip first-launch handling and
                    // load the face list instead.
                    AppUtils.saveBoolean("firststartdone", true);
                    AppUtils.startActivity(appContext, LaunchServicesActivity.class);
                }

            }
        }, 3000);
    }

    // #region Startup

    public static void resetFeatures() {
        // Only delegates to disableFeatures.
        disableFeatures();
    }

    /**
     * Performs common startup processes.
     */
    public static void postStart() {
        AppUtils.logDebug(logTag, "postStart", "start");

        // isPostStarted becomes true only when connected; the start duration is logged either way,
        // in whole seconds by integer division (2500 ms logs 2).
        if(AppUtils.isConnected())
        {
            isPostStarted = true;
            featureStep = 0;

        }

        AppUtils.logDebug(logTag, "postStart", "end");
        long duration = (AppUtils.getTimeSinceMark(appContext, "startduration"));
        AppUtils.logValue(logTag, "startduration", duration / 1000);

    }

    /**
     * Advances the startup phase.
     */
    public static void advanceFeatureStep() {
        // Only step 0 advances; once at 1, further calls leave the step unchanged.
        switch (featureStep) {
            case 0:
                featureStep++;
                break;
            default:
                break;
        }

    }

    /**
     * Returns true if startup processes were finished.
     */
    public static Boolean isPostStarted() {
        return isPostStarted;
    }

    /**
     * Writes all three feature flags: reply-to-notification and harmony off, media player on.
     */
    public static void disableFeatures() {
        AppUtils.logDebug(logTag, "disablefeatures", "disablefeatures");

        AppUtils.saveBoolean("replytonotifenabled", false);
        AppUtils.saveBoolean("mediaplayerenabled", true);
        AppUtils.saveBoolean("harmonyenabled", false);

    }

    public static void enableFeature(String feature) {
        AppUtils.logDebug(logTag, "enablefeature feature", feature);

        // Connected: each feature is recorded in enabledFeatures and sent to the watch once per
        // process, and duplicates are ignored. Not connected: the matching flag is saved locally,
        // and unknown names are ignored.
        if(AppUtils.isConnected())
        {
            if (!enabledFeatures.contains(feature)) {
                enabledFeatures.add(feature);
                AppUtils.sendWearValue("enablefeature", feature);
            }
        } else {
            switch (feature) {
                case "replytonotif":
                    AppUtils.saveBoolean("replytonotifenabled", true);
                    break;
                case "mediaplayer":
                    AppUtils.saveBoolean("mediaplayerenabled", true);
                    break;
                case "harmony":
                    AppUtils.saveBoolean("harmonyenabled", true);
                    break;
            }
        }
    }

    /**
     * Clears the screen-off time and stamps the screen-on time, so at most one of the two is
     * non-empty; the interactive branch does nothing.
     */
    public static void onScreenOn() {
        AppUtils.logDebug(logTag, "ScreenOn", "ScreenOn");
        screenOffTime = "";
        screenOnTime = AppUtils.getTimestamp();
        isScreenOn =true;
        if (AppUtils.isInteractive()) {
        }
    }

    public static void onScreenOff() {
        AppUtils.logDebug(logTag, "ScreenOff", "ScreenOff");
        screenOffTime = AppUtils.getTimestamp();
        screenOnTime = "";
        isScreenOn =false;
        // isLockScreenRefresh is true only for the duration of the send call, so only code reached
        // during that call sees it set.
        if (!AppUtils.isInteractive()) {
            isLockScreenRefresh = true;

            AppUtils.sendLocalIntent(appContext, "LockScreenOverlayService", "Message", "refresh");

            isLockScreenRefresh = false;
        }

    }

    /**
     * Only for the group opened last: the first call moves step 0 to 1, and every call after that
     * sends the user home, because step 1 is never advanced.
     */
    public static void advanceWidgetGroup(String name) {
        if (MyApp.widgetGroupName.equals(name)) {
            switch (MyApp.widgetGroupStep) {
                case 0:
                    MyApp.widgetGroupStep++;
                    break;
                case 1:
                    AppUtils.goHome(appContext);
                    break;
            }

        }
    }

    /**
     * Records the name so closeOverlayActivity can pick the matching close message; "Flashlight"
     * goes as a plain service message, while any other name is sent with its overlay code.
     */
    public static void showOverlayActivity(String overlayName,PairList overlayCode) {
        AppUtils.logDebug(logTag, "showOverlayActivity name", overlayName);
        currentOverlayName = overlayName;
        switch (overlayName) {
            case "Flashlight":
                AppUtils.sendServiceMessage(appContext, "LockScreenOverlayService", "FlashlightOn");
                break;
            default:
                AppUtils.sendOverlayAction("LockScreenOverlayService", "OverlayActivityOn",overlayName, overlayCode);
                break;
        }

    }
    /**
     * Chooses the close message from the name recorded by showOverlayActivity, then clears it; a
     * second call with no overlay shown therefore sends the generic "OverlayActivityOff".
     */
    public static void closeOverlayActivity() {
        pendingText = "";
        switch (currentOverlayName) {
            case "Flashlight":
                AppUtils.sendServiceMessage(appContext, "LockScreenOverlayService", "FlashlightOff");
                break;
            default:
                AppUtils.sendServiceAction("LockScreenOverlayService", "OverlayActivityOff");
                break;
        }

        currentOverlayName = "";
    }

    /**
     * The fresh empty overlayBox means overlays opened this way always carry empty code; the box
     * kind "OverlayActivity" leads launchActivity to showOverlayActivity.
     */
    public static void openOverlayActivity(String name){
        overlayBox=new PairList();
        openActivityByName("OverlayActivity",name);
    }

    /**
     * Values keep their order, e.g. ("widgetgroup", "g1") gives value 0 "widgetgroup" and value 1
     * "g1", which launchActivity reads as kind and group name.
     */
    public static void openActivityByName(String ...data){
        openActivity(new  PairList(data));
    }

    public static void openActivity(PairList thisBox) {

        AppUtils.logDebug(logTag, "openActivity", thisBox.getValue(0));
        // Example with the 1500 ms guard: open A at 0 s launches; open A at 1 s takes the close
        // path but is ignored as too soon, leaving currentBox as A; open A at 3 s then closes it.
        previousBox = currentBox;
        currentBox = thisBox;
        // A request for another box launches it; the same box again takes the close path, so a
        // second open closes it.
        if (!currentBox.sameAs(previousBox)) {
            launchActivity(currentBox);
        } else {
            closeCurrentActivity();
        }

    }

    /**
     * An empty box does nothing. Otherwise it stamps lastOpenTime, resets panelOpen and savedState
     * to defaults, and dispatches on value 0; unknown kinds and "gridview" keep only those
     * defaults.
     */
    private static void launchActivity(PairList box) {
        if (box.size() > 0) {
            lastOpenTime = AppUtils.getTimestamp();
            panelOpen = false;
            savedState = AppUtils.CURRENTPOSITION;
            switch (box.getValue(0)) {
                case "widgetpanel":
                    AppUtils.showWidgetPanel(appContext);
                    panelOpen = true;
                    break;
                case "widgetgroup":
                    MyApp.widgetGroupStep = 0;
                    MyApp.widgetGroupName = box.getValue(1);
                    AppUtils.showWidgetGroup(appContext, box.getValue(1));
                    panelOpen = true;
                    break;
                case "mediaplayer":

                    AppUtils.showMediaPlayer(appContext);
                    savedState = -2;
                    break;
                case "touchareawidgets":
                    AppUtils.showTouchAreaWidgets(appContext, box.getValue(1));
                    panelOpen = true;
                    break;
                case "startMessaging":
                    AppUtils.sendLocalIntentWithData(appContext, "WidgetsService", "Message", "startMessaging", "data", box.getValue(1));
                    savedState = AppUtils.SERVICEPOSITION;
                    break;
                case "startCustomWebPage":
                    AppUtils.sendLocalIntent(appContext, "WidgetsService", "Message", "startCustomWebPage");
                    savedState = AppUtils.SERVICEPOSITION;
                    break;
                case "OverlayActivity":

                    MyApp.showOverlayActivity(box.getValue(1),overlayBox);

                    savedState = -1;
                    break;
                case "gridview":
                    break;
            }
            // One second later the panel is refreshed, and only if the launched kind set
            // panelOpen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshWidgetPanel();

                }
            }, 1000);
        }
    }
    public static void refreshWidgetPanel() {
        if(panelOpen)
            AppUtils.updateWidgetPanel();

    }

    /**
     * Closes the current layer, then calls onWearStartup, whose body is empty.
     */
    public static void dismissActivity() {
        closeCurrentActivity();
        onWearStartup();
    }
    public static void closeCurrentActivity() {
        pendingText = "";

        // ignore close requests that arrive right after an activity was opened
        if (AppUtils.getMillisSince(lastOpenTime) > 1500) {
            AppUtils.logValue(logTag, "closeCurrentActivity isContextMenuOn", isContextMenuOn);
            AppUtils.logValue(logTag, "closeCurrentActivity isContextActivityOn", isContextActivityOn);
            AppUtils.logValue(logTag, "closeCurrentActivity currentActivity", currentBox);
            // Only one layer closes per call: the context menu, otherwise the context activity,
            // otherwise currentBox.
            if (isContextMenuOn) {
                hideContextMenu();
            } else if (isContextActivityOn) {
                closeContextActivity();
            } else {
                if (!currentBox.isEmpty()) {
                    closeActivity(currentBox);

                    // Both boxes are cleared, so the next openActivity of the same box launches it
                    // instead of closing it.
                    currentBox = new PairList();
                    previousBox = new PairList();
                } else {
                    closeAll();
                }
            }
        }
        else
        {
            AppUtils.logDebug(logTag, "closeCurrentActivity toosoon","toosoon");

        }
    }

    public static void closeAll() {
        AppUtils.logDebug(logTag, "closeall","closeall");

    }

    /**
     * Empty boxes and unknown names have no effect. The first switch only checks the name is
     * known; the second sends the close: messaging and custom web page send "closekb",
     * ShowWebPageBigView gets a "close" intent, OverlayActivity closes the overlay, and the rest
     * need nothing. currentBox is not touched.
     */
    public static void closeActivity(PairList thisBox) {

        if (thisBox.size() > 0) {

            AppUtils.logDebug(logTag, "closeActivity", thisBox.getValue(0));

            boolean hasFound = false;

            String name = thisBox.getValue(0);
            switch (name) {
                case "widgetpanel":
                    hasFound = true;
                    break;
                case "widgetgroup":
                    hasFound = true;
                    break;
                case "startMessaging":
                    hasFound = true;
                    break;
                case "startCustomWebPage":
                    hasFound = true;
                    break;
                case "ShowWebPageBigView":
                    hasFound = true;
                    break;
                case "gridview":
                    hasFound = true;
                    break;
                case "mediaplayer":
                    hasFound = true;
                    break;
                case "touchareawidgets":
                    hasFound = true;
                    break;
                case "OverlayActivity":
                    hasFound = true;
                    break;

            }
            if (hasFound)
                switch (name) {
                    case "widgetpanel":
                        break;
                    case "widgetgroup":
                        break;
                    case "startMessaging":
                        AppUtils.sendServiceMessage(appContext, "WidgetsService", "closekb");
                        break;
                    case "startCustomWebPage":
                        AppUtils.sendServiceMessage(appContext, "WidgetsService", "closekb");
                        break;
                    case "ShowWebPageBigView":
                        AppUtils.sendLocalIntent(appContext, "ShowWebPageBigView", "Message", "close");
                        break;
                    case "gridview":
                        break;
                    case "mediaplayer":
                        break;
                    case "touchareawidgets":
                        break;
                    case "OverlayActivity":
                        MyApp.closeOverlayActivity();
                        break;

                }
        }

    }

    public static void closeCurrentBox() {
        // Unlike closeCurrentActivity, this keeps currentBox, so a following openActivity of the
        // same box takes the close path.
        closeActivity(currentBox);
    }

    public static void closeActivityByName(String ...data) {
        closeActivity(new PairList(data));
    }

    public static void showContextMenu(AutoSizeHelper item) {
        AppUtils.logDebug(logTag, "showContextMenu", "showContextMenu");
        // Closes the screen for currentBox but keeps the box, so closeContextActivity or
        // reopenCurrentActivity can relaunch it; the next closeCurrentActivity only hides the
        // menu.
        closeActivity(currentBox);
        setCurrentItem(item);
        isContextMenuOn = true;

    }

    public static void hideContextMenu() {
        AppUtils.logDebug(logTag, "hideContextMenu", "hideContextMenu");

        // Only clears the flag; nothing is sent.
        isContextMenuOn = false;
    }

    public static void openContextActivity(String name, PairList params, Boolean reopen) {
        AppUtils.logDebug(logTag, "openContextActivity name", name);
        // Set before the overlay is shown, so a close arriving meanwhile is routed to
        // closeContextActivity.
        isContextActivityOn = true;

        MyApp.showOverlayActivity(name,params);
        reopenAfterContext = reopen;
    }

    public static void openEmptyContextActivity(String name	, Boolean reopen) {

        // Same as openContextActivity with an empty overlay code.
        openContextActivity(name,new PairList(),reopen);
    }

    public static void closeContextActivity() {
        AppUtils.logDebug(logTag, "closeContextActivity", "closeContextActivity");

        // Closes the overlay, then relaunches currentBox only if the context activity was opened
        // with reopen true.
        MyApp.closeOverlayActivity();
        isContextActivityOn = false;

        if(reopenAfterContext)
            reopenCurrentActivity();
    }

     public static void reopenCurrentActivity() {
         AppUtils.logValue(logTag, "openActivityafterContex currentActivity", currentBox);

         // Calls launchActivity directly, bypassing openActivity's toggle, so the boxes stay as
         // they are; an empty currentBox launches nothing, and a launch restamps lastOpenTime.
         launchActivity(currentBox);
     }

    public static void speak(String speech) {
        // QUEUE_FLUSH drops any speech still queued in favour of this text.
        textToSpeech.speak(speech,TextToSpeech.QUEUE_FLUSH,null,null);
    }

    public static void playAsset(String name) {
        if(mediaPlayer==null)
            mediaPlayer= new MediaPlayer();
        try {
            // A playing player is stopped and released first; each call then plays on a new
            // player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            AssetFileDescriptor assetFileDescriptor = appContext.getAssets().openFd(name);
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
            // The descriptor is closed once setDataSource has read its offset and length; prepare
            // runs synchronously before the single non-looping playback at full volume.
            assetFileDescriptor.close();

            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();

        }
        catch (Exception e) { e.printStackTrace(); }

    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity =activity;
    }

    public static String getFaceName() {
        // Always returns an empty string.
        return "";
    }

    /**
     * Set by showContextMenu through setCurrentItem.
     */
    static AutoSizeHelper currentWidgetItem;

    public static void setCurrentItem(AutoSizeHelper thisItem) {
        currentWidgetItem = thisItem;
    }

    public static AutoSizeHelper getCurrentItem() {
        return currentWidgetItem ;
    }

    // #region Big Messages

    public static void registerBigMessage(BigMessage bigMessage){
        // Registered before part 0 goes out, so setPartIndex can find this message by id when the
        // receiver asks for later parts.
        bigMessageParts.add(bigMessage);
        bigMessage.sendPart(0);
    }
    public static void addBigMessagePart(PairList partBox) {
        AppUtils.logDebug(logTag, "addBigMessagePart sbox",partBox.toJson());
        // Value 0 is the message id, 1 the part index and 2 the part count; a non-numeric value
        // throws NumberFormatException.
        int index = Integer.parseInt(partBox.getValue(1));
        int size = Integer.parseInt(partBox.getValue(2));
        AppUtils.logValue(logTag, "addBigMessagePart index",index);
        AppUtils.logValue(logTag, "addBigMessagePart size",size);
        BigMessage bigMessage;
        if (index == 0) {
            bigMessage = new BigMessage(partBox);
            bigMessageParts.add(bigMessage);
        } else {
            // Later parts are appended to the message created from part 0 in this process, found
            // by id.
            bigMessage = findBigMessagePart(partBox.getValue(0));
            bigMessage.addPart(partBox);
        }

        // Parts are pulled one at a time. With size 3: index 0 asks for 1, index 1 asks for 2, and
        // at index 2 (2 < 2 fails) the joined text is shown; with size 1 it is shown at once.
        if (index < (size - 1)) {
            AppUtils.sendWearMessage(new String[]{"getBigMessagePart", partBox.getValue(0), String.valueOf(index + 1)});
        } else {
            String value = bigMessage.getText();
            AppUtils.logDebug(logTag, "addBigMessagePart message", value);
            MessageInfo messageInfo = new MessageInfo(appContext,value);
            AppUtils.showMessage(appContext, messageInfo);
        }

    }

    public static void setPartIndex(String id, int index) {
        BigMessage bigMessage = findBigMessagePart(id);
        // Sends the part the receiver asked for; the id must have been registered by
        // registerBigMessage.
        bigMessage.sendPart(index);
    }

    public static BigMessage findBigMessagePart(String id) {
        BigMessage bigMessage = null;

        // Scans every entry without stopping, so with duplicate ids the last match wins; it
        // returns null when nothing matches.
        for (BigMessage message : bigMessageParts) {
            if (message.getId().equals(id))
                bigMessage = message;
        }
        return bigMessage;
    }

    public static Bitmap getIconBitmap(String key)
    {
        int index;
        if (useBitmapCache) {
            // Linear lookup by key; a miss loads the bitmap, appends bitmap and key together, and
            // uses the new last index.
            index = iconKeys.indexOf(key);
            if (index == -1) {
                iconBitmaps.add(AppUtils.loadBitmap(MyApp.appContext, key));
                iconKeys.add(key);
                index = iconBitmaps.size() - 1;
            }
            return iconBitmaps.get(index);
        }
        else
        {
            return AppUtils.loadBitmap(MyApp.appContext, key);

        }

    }

    public static Bitmap getWidgetBitmap(String key) {
        return getWidgetBitmapSized(key,AppUtils.DEFAULTSIZE);
    }

    public static Bitmap getWidgetBitmapSized(String key,int size) {
        int index;

        // "&" evaluates both sides; when connected, DEFAULTSIZE is replaced by the saved
        // "widgetssizeval" (96 if unset).
        if ((size == AppUtils.DEFAULTSIZE) &  AppUtils.isConnected()) {
            size = AppUtils.loadInt("widgetssizeval", 96);
        }

        if (useBitmapCache) {
            // Shares the icon cache keyed by key alone, so the first size cached wins:
            // getWidgetBitmapSized("a", 48) then ("a", 96) both return the 48-pixel bitmap, and
            // getIconBitmap("a") returns it too.
            index = iconKeys.indexOf(key);
            if (index == -1) {
                iconBitmaps.add(AppUtils.resizeBitmap(MyApp.appContext,AppUtils.loadBitmap(MyApp.appContext, key),size,size));
                iconKeys.add(key);
                index = iconBitmaps.size() - 1;
            }
            return iconBitmaps.get(index);
        }
        else
        {
            return AppUtils.resizeBitmap(MyApp.appContext,AppUtils.loadBitmap(MyApp.appContext, key),size,size);

        }
    }

    public static Bitmap getAppWidgetBitmap(String key,String action)
    {
        int size =AppUtils.DEFAULTSIZE;
        // Connected: the saved "appwidgetssizeval" (128 if unset) is used; otherwise DEFAULTSIZE.
        if (AppUtils.isConnected()) {
            size = AppUtils.loadInt("appwidgetssizeval", 128);
        }
        String id = AppUtils.makeKey(key, action);

        int index;
        if (useBitmapCache) {
            // Cached under the combined key and action, so the same key with different actions is
            // cached separately.
            index = appWidgetKeys.indexOf(id);
            if (index == -1) {
                appWidgetBitmaps.add(AppUtils.resizeBitmap(MyApp.appContext, AppUtils.loadAppWidgetBitmap(MyApp.appContext, key, action), size, size));
                appWidgetKeys.add(id);
                index = appWidgetBitmaps.size() - 1;
            }
            return appWidgetBitmaps.get(index);
        }
        else
        {
            return AppUtils.resizeBitmap(MyApp.appContext, AppUtils.loadAppWidgetBitmap(MyApp.appContext, key, action), size, size);
        }

    }
    public static Bitmap getWidgetBitmapFromContext(Context context,int widgetId,String key,String mode,int size) {
        int index;

        if ((size == AppUtils.DEFAULTSIZE) &  AppUtils.isConnected()) {
            size = AppUtils.loadInt("widgetssizeval", 96);
        }

        if (useBitmapCache) {
            // Its own cache keyed by key only: widgetId and mode do not take part, so a second
            // widgetId with the same key gets the first bitmap.
            index = widgetKeys.indexOf(key);
            if (index == -1) {
                widgetBitmaps.add(AppUtils.resizeBitmap(context,AppUtils.loadWidgetBitmap(context, widgetId, key, mode),size,size));
                widgetKeys.add(key);
                index = widgetBitmaps.size() - 1;
            }
            return widgetBitmaps.get(index);
        }
        else
        {
            return AppUtils.resizeBitmap(context,AppUtils.loadWidgetBitmap(context, widgetId,  key, mode),size,size);
        }

    }
    public static void onWearStartup() {
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void addVisibleWidget(AutoSizeHelper widget ) {

        // Invisible widgets are ignored. Matches are removed from the end backwards so the indexes
        // still to visit stay valid, then the widget is appended, leaving one entry for it, at the
        // end.
        if(widget.isVisible()) {
            for(int i = visibleWidgets.size()-1; i>=0;i--){
                AutoSizeHelper item =visibleWidgets.get(i);
                if(item.isSameWidget(widget))
                    visibleWidgets.remove(i);
            }

            visibleWidgets.add(widget);
        }

    }

    // #region timer functions

    public static void initTimer() {
        AppUtils.logDebug(logTag, "initTimer item.getTimerInitValue()", "initTimer");
        // Resets the accumulated time to 0 and every flag to false, then pushes the box to the
        // watch; "starttime" is left as it was.
        setStartValue(timerBox,0L);

        isTimerRunning=false;
        setStartedFlag(timerBox,false);
        setRunningFlag(timerBox,false);
        setShownFlag(timerBox,false);

        showTimerString();

    }

    public static void showTimerString() {
        // The whole timerBox goes to the watch as JSON under "TimerStringBox".
        AppUtils.sendWearData("TimerStringBox", timerBox.toJson());
    }

    public static void startTimer() {

        AppUtils.logDebug(logTag, "startTimer", "startTimer");
        // The stored accumulated time is not reset, so starting after a stop resumes from it.
        setTimerStart(AppUtils.getCurrentTime());

        setTimerStarted(true);
        setTimerRunning(true);
        showTimerString();
        isTimerRunning=true;

        AppUtils.logValue(logTag, "startTimer isItemTimerRunning()", isTimerRunningState());

    }
    public static void toggleTimer() {
        AppUtils.logValue(logTag, "toggleTimer isItemTimerRunning()", isTimerRunningState());
        AppUtils.logValue(logTag, "toggleTimer isChronorunning", MyApp.isTimerRunning);
        // Debounce: a toggle within 2000 ms of the last accepted one is ignored, and the mark is
        // reset only when a toggle is accepted.
        if(AppUtils.getTimeSinceMark(appContext,"lasttoggletimer") > 2000) {
            AppUtils.resetTimeMark(appContext,"lasttoggletimer");

            if (MyApp.isTimerRunning)
                stopTimer();
            else
                startTimer();
        }
    }

    public static void stopTimer() {
        AppUtils.logValue(logTag, "stopTimer isItemTimerRunning()", isTimerRunningState());
        AppUtils.logValue(logTag, "stopTimer getCurrentTime()", MyApp.getElapsedTime().longValue());
        AppUtils.logValue(logTag, "stopTimer getStartValue()", MyApp.getTimerBase().longValue());

        // Folds the running span into the accumulated time, e.g. startval 5000, started at 10000
        // and stopped at 13000 gives 13000 - 10000 + 5000 = 8000.
        setTimerBase(AppUtils.getCurrentTime() - MyApp.getTimerStart() + MyApp.getTimerBase());

        AppUtils.logValue(logTag,"stopTimer getStartValue()2",MyApp.getTimerBase().longValue());

        MyApp.isTimerRunning=false;
        setTimerRunning(false);
        showTimerString();
        AppUtils.logValue(logTag, "stopTimer getCurrentTime()2", MyApp.getElapsedTime().longValue());

    }

    public static Long getElapsedTime() {

        // Running: now minus start plus the accumulated time, e.g. start 20000, base 8000, now
        // 21500 gives 9500; stopped: the accumulated time alone.
        if (MyApp.isTimerRunning)
            return  AppUtils.getCurrentTime() - MyApp.getTimerStart() + MyApp.getTimerBase();
        else
            return  MyApp.getTimerBase();
    }

    private static void  updateTimerTick() {
    }

    /**
     * These accessors read and write timerBox entries; the versions taking a box are used here
     * only with timerBox.
     */
    private static Long getTimerStart() {
        return  timerBox.getLong("starttime");
    }
    private static void  setTimerStart(long starttime) {
        timerBox.putLong("starttime",starttime);
    }
    private static Long getTimerBase() {
        return timerBox.getLong("startval");
    }
    private static void  setStartValue(PairList box,long startval )  {
        box.putLong("startval",startval);
    }

    private static void  setTimerBase(long startval )  {
        timerBox.putLong("startval",startval);
    }
    private static void  setStartedFlag(PairList box,Boolean val) {
        box.putBoolean("hasstarted",val);
    }
    private static void  setTimerStarted(Boolean val) {
        timerBox.putBoolean("hasstarted",val);
    }

    public static Boolean isTimerRunningState() {
        return timerBox.getBoolean("isrunning");
    }

    private static void  setRunningFlag(PairList box,Boolean val ) {
        box.putBoolean("isrunning",val);
    }

    private static void  setTimerRunning(Boolean val ) {
        timerBox.putBoolean("isrunning",val);
    }

    private static void  setShownFlag(PairList box,Boolean val)  {
        box.putBoolean("isshown",val);
    }

    /**
     * Re-posts itself every refreshInterval milliseconds on timerHandler, which must be set before
     * it is first posted.
     */
    private static Runnable timerTicker = new Runnable() {

        @Override
        public void run() {
            AppUtils.logValue(logTag, "updateTimerThread currenttimerefresh", refreshInterval);
            updateTimerTick();

            timerHandler.postDelayed(this, refreshInterval);
        }
    };

    public static void onSettingsChanged() {
    }

    public static void onOverlayMessage(String message) {
    }

    public static void loadFaceList(){
        // Rebuilt from scratch on each call, so nextFace always picks from the current collection.
        faceItems=new ArrayList<>();
        String collection = AppUtils.getFaceCollection();

        AppUtils.logDebug(logTag, "getFaces collection", collection);
        // "|" evaluates both equals calls; an empty or "all" collection lists every face by name,
        // and any other name lists the items of that saved collection.
        if(collection.equals("")|collection.equals("all"))
        {

            for (String faceName : AppUtils.getFaceNames()) {
                faceItems.add(new TaskItem(faceName, faceName));
            }
        }
        else
        {
            List<AutoSizeHelper> list  = AppUtils.loadCollection(appContext, collection, true).getItems();
            AppUtils.logValue(logTag, "getGridArray iconlist.size()", list.size());

            for(AutoSizeHelper item:list)
            {
                faceItems.add(item.getTaskItem());

            }

        }
    }

    public static void startFaceChanger() {
        // Enables auto change, schedules the first alarm, shows a toast and switches face right
        // away through nextFace.
        AppUtils.setAutoChangeEnabled(true);
        if (faceChangeReceiver == null)
            faceChangeReceiver = new AlarmReceiver();

        faceChangeReceiver.scheduleOneTimeAlarm(MyApp.appContext, AppUtils.getChangeInterval());

        AppUtils.showToast(MyApp.appContext,R.string.autochangeenabled);

        nextFace();
    }
    public static void stopFaceChanger() {
        // The flag is cleared before the alarm is cancelled, so a nextFace that still runs does
        // nothing.
        AppUtils.setAutoChangeEnabled(false);
        if (faceChangeReceiver == null)
            faceChangeReceiver = new AlarmReceiver();

        faceChangeReceiver.cancelItemTimeAlarm(MyApp.appContext);

        AppUtils.showToast(MyApp.appContext,R.string.autochangedisabled);

    }

    public static void nextFace() {
        AppUtils.logDebug(logTag, "nextFace", "nextFace");
        // While enabled, each call shows a face and schedules the next alarm, which keeps the
        // chain going; disabling ends it.
        if(AppUtils.isAutoChangeEnabled()) {
            loadFaceList();
            // The list is reloaded before picking so the index refers to the current collection;
            // with no face yet there is none to show, and the chain still goes on.
            if (!faceItems.isEmpty())
                faceItems.get(nextFaceIndex()).launchTask(MyApp.appContext);

            if (faceChangeReceiver == null)
                faceChangeReceiver = new AlarmReceiver();

            faceChangeReceiver.scheduleOneTimeAlarm(MyApp.appContext, AppUtils.getChangeInterval());
        }
    }
    public static void rescheduleFaceChanger() {
        // Cancels and re-schedules with the current interval without checking the enabled flag.
        if (faceChangeReceiver == null)
            faceChangeReceiver = new AlarmReceiver();

        faceChangeReceiver.cancelItemTimeAlarm(MyApp.appContext);
        faceChangeReceiver.scheduleOneTimeAlarm(MyApp.appContext, AppUtils.getChangeInterval());
    }

    public static int nextFaceIndex() {

        // Defaults to -1, so the first sequential pick is index 0.
        int lastIndex = AppUtils.loadInt("CurrentFaceIndex",-1);
        int index;

            if (!AppUtils.isRandomOrder()) {

                // Wraps to 0 at the end, e.g. size 3 and last 2 gives 3, so 0; a shrunk list also
                // wraps, e.g. last 5 with size 3 gives 0.
                index = lastIndex + 1;
                if (index >= faceItems.size())
                    index = 0;

                AppUtils.saveInt("CurrentFaceIndex", index);
            } else {
                // draw again once if the random pick repeats the current face
                index = AppUtils.randomInt(faceItems.size());
                // Only one redraw, so the same face can still come up twice.
                if (index == lastIndex)
                    index = AppUtils.randomInt(faceItems.size());
                AppUtils.saveInt("CurrentFaceIndex", index);
            }
        return index;
    }
}
