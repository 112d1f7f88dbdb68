/*
 * Static forwards: each method passes its arguments to one FaceUtils or AppUtils call, adding at
 * most a key prefix, a default or a conversion to text. Methods without a Context parameter use
 * MyApp.appContext instead of a caller's context.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.SmartGroup;

/**
 * Helpers of the smart group editor (SetSmartGroupFragment) and WatchActivity. Preferences,
 * broadcasts, screens and logs go through FaceUtils and AppUtils, so every key lives in the one
 * preferences store.
 */
public class Utils {

    public static boolean readBoolean(String key, boolean defaultValue) {
        // Reads through MyApp.appContext, so callers need no Context, unlike saveBoolean.
        return FaceUtils.getBoolean(MyApp.appContext, key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static void saveInt(Context context, String key, int value) {
        FaceUtils.putInt(context, key, value);
    }

    public static String getPref(Context context, String key, String defaultValue) {
        return FaceUtils.getString(context, key, defaultValue);
    }

    public static void setPref(Context context, String key, String value) {
        FaceUtils.putString(context, key, value);
    }

    /**
     * Rotation delay in ms of one smart group; the app's face-change delay until the group has
     * its own.
     */
    public static int getDelay(String groupRef) {
        // The key is "groupdelay" plus the ref, e.g. ref "7" reads "groupdelay7"; setDelay writes
        // the same key.
        return FaceUtils.getInt(MyApp.appContext, "groupdelay" + groupRef, AppUtils.getDelay());
    }

    public static void setDelay(String groupRef, int delay) {
        FaceUtils.putInt(MyApp.appContext, "groupdelay" + groupRef, delay);
    }

    /**
     * Keeps a message for a screen that is not shown yet, under the pref "pendingmessage" + target;
     * the screen reads it (and clears it) when it starts.
     */
    public static void setPendingMessage(String target, String message) {
        // One slot per target: a second message for the same target replaces the first.
        FaceUtils.putString(MyApp.appContext, "pendingmessage" + target, message);
    }

    /** A new time-based id, unique even within one millisecond. */
    public static String now() {
        return FaceUtils.generateId();
    }

    /** The item the icon editor produced. */
    public static AutoSizeHelper newItem(Context context) {
        // Creates nothing new; it returns what AppUtils.getCurrentIcon reads.
        return AppUtils.getCurrentIcon(context);
    }

    public static SmartGroup loadSmartGroup(Context context, String ref, boolean isGroup) {
        return AppUtils.loadSmartGroup(context, ref, isGroup);
    }

    public static Bitmap getIcon(Context context, String name, int color) {
        return FaceUtils.getColoredIcon(context, name, color);
    }

    public static int getScreenWidth(Context context) {
        return FaceUtils.getScreenWidth(context);
    }

    public static void sendMessage(Context context, String target, String key, String value) {
        FaceUtils.sendBroadcast(context, target, key, value);
    }

    public static void openActivity(Context context, Class<?> activityClass, String key1, String value1, String key2, String value2) {
        FaceUtils.startActivity(context, activityClass, key1, value1, key2, value2);
    }

    /**
     * showInfo and showError both make the same FaceUtils.showToast call.
     */
    public static void showInfo(Context context, int resId) {
        FaceUtils.showToast(context, resId);
    }

    public static void showError(Context context, int resId) {
        FaceUtils.showToast(context, resId);
    }

    /**
     * Every log variant forwards tag, name and value to FaceUtils.debug; the Context arguments are
     * ignored.
     */
    public static void log(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void log(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logDebug(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logEvent(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logInt(String tag, String name, int value) {
        // The int is turned into text first, e.g. 42 is logged as "42".
        FaceUtils.debug(tag, name, String.valueOf(value));
    }
}
