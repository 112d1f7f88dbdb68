/*
 * Gives the picker screens one static entry point. Each method forwards at once to FaceUtils or
 * AppUtils and keeps no state of its own, so default values, missing files and null bitmaps are
 * whatever those helpers return. Listing smart groups is the only method with its own loop: it
 * loads every stored group ref in turn.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.link.model.ThemeSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the phone's picker screens (saves, smart groups, backgrounds, photos). Preferences,
 * files, pictures, screens and logs go through FaceUtils and AppUtils, so every key lives in the
 * one preferences store. Paths are relative to external storage.
 */
public class Connector {

    /**
     * The key is read from the app-wide store that FaceUtils.prefs opens, so a value written
     * through any FaceUtils setter is seen here.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return FaceUtils.getBoolean(context, key, defaultValue);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        return FaceUtils.getString(context, key, defaultValue);
    }

    public static void setStringPref(Context context, String key, String value) {
        // Written with apply, so a read right after sees the new value before it reaches disk.
        FaceUtils.putString(context, key, value);
    }

    /** Remembers the ref of the icon a new smart group is made for, under "currenticonref". */
    public static void setCurrentIconRef(String iconRef) {
        // Uses MyApp.appContext, so it can be called without a Context; each call overwrites the
        // ref stored before.
        FaceUtils.putString(MyApp.appContext, "currenticonref", iconRef);
    }

    public static void setIconName(Context context, String iconName) {
        AppUtils.saveIconName(context, iconName);
    }

    /** Stores the item under its icon ref. */
    public static void applyAutoSize(Context context, AutoSizeHelper item) {
        AppUtils.saveIconSetting(context, item);
    }

    /** Every stored smart group; "all" is the only type asked for. */
    public static List<SmartGroup> getSmartGroups(Context context, String type) {
        // Groups come back in the order getGroupRefs lists the refs under "smartgroup", and an
        // empty ref list gives an empty list.
        List<SmartGroup> groups = new ArrayList<SmartGroup>();
        for (String ref : AppUtils.getGroupRefs(context, "smartgroup")) {
            // Loaded with the same true flag that FaceUtils.loadSmartGroup passes.
            groups.add(AppUtils.loadSmartGroup(context, ref, true));
        }
        return groups;
    }

    public static ThemeSettings getThemeSettings(Context context) {
        // The theme is cached in FaceUtils and parsed again only when the "themepath" preference
        // changes.
        return FaceUtils.getThemeSettings(context);
    }

    public static Bitmap getIconBitmap(Context context, String name) {
        // name is a picture name, not a path; loadImage reads a file path instead.
        return AppUtils.loadBitmap(context, name);
    }

    public static Bitmap loadImage(Context context, String path) {
        // The path is resolved under external storage; decodeFile gives null when the file is
        // missing or holds no image.
        return FaceUtils.loadFileBitmap(context, path);
    }

    public static String encodeImage(Bitmap bitmap) {
        return AppUtils.encodeImage(bitmap);
    }

    public static File getStorageDir(Context context, String path) {
        // Resolved by AppUtils.externalFile under external storage.
        return AppUtils.externalFile(path);
    }

    public static boolean fileExists(Context context, String dir, String name) {
        // False when either the folder or the file is missing, since File.exists checks the joined
        // path.
        return new File(getStorageDir(context, dir), name).exists();
    }

    public static String readTextFile(Context context, String dir, String name) {
        return AppUtils.readFile(context, dir, name);
    }

    public static ArrayList<String> listFilesForPath(Context context, int pathResId) {
        return AppUtils.listUserFiles(context, pathResId);
    }

    public static String getTagValue(String data, String tag) {
        // Gives the text between the first two "::tag::" markers: "::name::Bob::name::" with tag
        // "name" gives "Bob", and a missing pair gives "".
        return FaceUtils.extractField(data, tag);
    }

    /** Redraws the panel after its background changed. */
    public static void refreshViews(Context context) {
        AppUtils.updateBackground(context);
    }

    public static void sendLocalBroadcast(Context context, String target, String key1, String value1, String key2, String value2) {
        // target becomes the broadcast action, and FaceUtils.send adds a generated "id" extra
        // unless key1 or key2 is "id".
        FaceUtils.sendAction(context, target, key1, value1, key2, value2);
    }

    public static void startActivityWithExtra(Context context, Class<?> activityClass, String key, String value) {
        // From a Context that is not an Activity, the intent gets FLAG_ACTIVITY_NEW_TASK.
        FaceUtils.startActivity(context, activityClass, key, value);
    }

    public static void startActivityWithExtras(Context context, Class<?> activityClass, String key1, String value1, String key2, String value2) {
        FaceUtils.startActivity(context, activityClass, key1, value1, key2, value2);
    }

    public static void showToast(Context context, int resId) {
        FaceUtils.showToast(context, resId);
    }

    public static void vibrate(Context context, int ms) {
        FaceUtils.vibrate(context, ms);
    }

    public static void logBoolean(Context context, String tag, String name, boolean value) {
        // Logged through Log.d as "name: true" or "name: false".
        FaceUtils.debug(tag, name, String.valueOf(value));
    }

    public static void logDebug(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logEvent(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logInt(Context context, String tag, String name, int value) {
        // The int is turned into decimal text before logging.
        FaceUtils.debug(tag, name, String.valueOf(value));
    }
}
