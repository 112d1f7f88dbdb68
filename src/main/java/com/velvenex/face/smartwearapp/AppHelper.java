/*
 * Gives the watch-side screens and receivers static forwards to FaceUtils and AppUtils, mostly one
 * line each. Two pieces have logic of their own: a boolean flag paired with a time mark, which
 * setBoolean writes and isRecentlyStarted reads back, and resetPageSets, which writes the default
 * page-set text. The overloads without a Context use MyApp.appContext. Nothing is held in fields;
 * every value lives in preferences.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;

import com.velvenex.face.link.Receivers.AlarmReceiver;

/**
 * Watch-side helpers of LaunchServicesActivity, SelectFaceActivity and
 * AlarmManagerBroadcastReceiver. Preferences, logs, toasts and screen sizes go through FaceUtils
 * and AppUtils, so every key lives in the one preferences store.
 */
public class AppHelper {

    /** Suffix of the time mark stored beside a flag that setBoolean sets. */
    private static final String timeMarkSuffix = "time";

    public static boolean getBoolean(String key, boolean defaultValue) {
        // Reads through MyApp.appContext, so it depends on that field having been set;
        // getBooleanPref is the same read with the caller's Context.
        return FaceUtils.getBoolean(MyApp.appContext, key, defaultValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return FaceUtils.getBoolean(context, key, defaultValue);
    }

    /**
     * Writes the flag; setting it also marks the time, which isRecentlyStarted measures from.
     */
    public static void setBoolean(String key, boolean value) {
        FaceUtils.putBoolean(MyApp.appContext, key, value);
        // Only setting true refreshes the mark. Clearing the flag leaves the old mark in place,
        // and isRecentlyStarted ignores it because it checks the flag first.
        if (value) {
            FaceUtils.resetTimestamp(MyApp.appContext, key + timeMarkSuffix);
        }
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    /**
     * True while the flag is set and was set less than windowMs ago, so a flag left set by a run
     * that died stops counting once the window has passed.
     */
    public static boolean isRecentlyStarted(String key, boolean defaultValue, int windowMs) {
        // The mark key is the flag key plus "time", e.g. "sync" reads "synctime", and the value
        // FaceUtils.getLong gives for it must be below windowMs. The flag is read first, and &&
        // skips the mark when it is false.
        return getBoolean(key, defaultValue) && FaceUtils.getLong(MyApp.appContext, key + timeMarkSuffix) < windowMs;
    }

    public static void setIntPref(Context context, String key, int value) {
        FaceUtils.putInt(context, key, value);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return FaceUtils.getString(context, key, defaultValue);
    }

    public static String getStringPref(String key, String defaultValue) {
        return FaceUtils.getString(MyApp.appContext, key, defaultValue);
    }

    /** Wall-clock time in milliseconds, the base of an RTC_WAKEUP alarm. */
    public static long getBaseTime() {
        return FaceUtils.nowMillis();
    }

    public static float getScreenSize() {
        return FaceUtils.getScreenSize();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        return AppUtils.isServiceRunning(context, serviceClass);
    }

    /**
     * Whether the watch runs its touch areas. Off until the boolean pref "touchareasenabled" is
     * true (a "curpref:touchareasenabled=true" message from the phone stores it as a boolean).
     */
    public static boolean isTouchEnabled(Context context) {
        return FaceUtils.getBoolean(context, "touchareasenabled", false);
    }

    /**
     * Stores the default page set "1" and makes it the current one, in the group text form the
     * page sets are read from.
     */
    public static void resetPageSets(Context context) {
        // The same ref "1" is the set's own ref tag and its only panelsRefList entry, and it forms
        // the keys below.
        String pageSetRef = "1";
        // Every other tag is written empty, one group per line, and alphabackground starts at 100.
        String pageSetData = "::ref::" + pageSetRef + "::ref::::alphabackground::100::alphabackground::\n" +
                "::face::::face::\n::starred::::starred::\n::firstsave::::firstsave::\n" +
                "::lastsave::::lastsave::\n::currentfilterslist::::currentfilterslist::\n" +
                "::background::::background::::panelsRefList::" + pageSetRef + "::panelsRefList::\n" +
                "::panellistdata::::panellistdata::\n" +
                "::subpanellistdata::::subpanellistdata::";
        // "ItemPageSet" plus ref is the same key AppUtils.loadSmartGroup reads group data from;
        // "lastItemPagesetref" then points at it.
        FaceUtils.putString(context, "ItemPageSet" + pageSetRef, pageSetData);
        FaceUtils.putString(context, "lastItemPagesetref", pageSetRef);
    }

    /** Cancels the face-change alarm, built as AlarmReceiver builds it. */
    public static void cancelAlarms(Context context) {
        // A new AlarmReceiver instance is built only to reach cancelItemTimeAlarm; nothing
        // registers it.
        new AlarmReceiver().cancelItemTimeAlarm(context);
    }

    /** Tells the user the text of a string resource, such as "services ready". */
    public static void logInfo(Context context, int resId) {
        FaceUtils.showToast(context, resId);
    }

    public static void logInfo(Context context, String name, boolean value) {
        // This overload logs under the tag "AppHelper", ignores the Context, and writes the value
        // as "true" or "false".
        FaceUtils.debug("AppHelper", name, String.valueOf(value));
    }

    public static void logInfo(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logBoolean(String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, String.valueOf(value));
    }

    public static void logBoolean(Context context, String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, String.valueOf(value));
    }

    public static void logDebug(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logEvent(String event) {
        // Logs under the tag "AppHelper" with the name "event".
        FaceUtils.debug("AppHelper", "event", event);
    }

    public static void logEvent(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logValue(String tag, String name, long value) {
        // The long is turned into its decimal text before logging.
        FaceUtils.debug(tag, name, String.valueOf(value));
    }
}
