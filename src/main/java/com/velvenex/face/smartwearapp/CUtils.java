/*
 * Static helpers that forward preference reads and writes, logging, messages, activity starts and
 * asset loading to FaceUtils and AppUtils, so callers need not know those classes. Methods without
 * a Context parameter use MyApp.appContext, and the others use the caller's context; both reach
 * the same store. The class holds no state of its own. The init methods can be called repeatedly,
 * because each one only fills in, creates or starts what is missing.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.velvenex.face.link.Receivers.SendMessageService;


/**
 * Helpers of the phone's install flow (StartActivity), the configuration lines (ConfItem,
 * ConfItemLine) and the libGDX demo (DropGameScreen). Preferences, logs and messages go through
 * FaceUtils and AppUtils, so every key lives in the one preferences store.
 */
public class CUtils {

    /**
     * Uses MyApp.appContext rather than a caller's context; getBooleanPref and readBooleanPref
     * below read the same value through the context they are given.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return FaceUtils.getBoolean(MyApp.appContext, key, defaultValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        return FaceUtils.getBoolean(context, key, defaultValue);
    }

    public static boolean readBooleanPref(Context context, String key, boolean defaultValue) {
        return FaceUtils.getBoolean(context, key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        FaceUtils.putBoolean(MyApp.appContext, key, value);
    }

    public static void setKey(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return FaceUtils.getInt(MyApp.appContext, key, defaultValue);
    }

    public static int readInt(Context context, String key, int defaultValue) {
        return FaceUtils.getInt(context, key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        FaceUtils.putInt(context, key, value);
    }

    /** As putInt, but written to disk before it returns. */
    public static void putIntImmediate(Context context, String key, int value) {
        // commit() writes synchronously on the calling thread, unlike the apply() in clearPrefs,
        // so the value is on disk even if the process dies right after.
        FaceUtils.prefs(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return FaceUtils.getString(context, key, defaultValue);
    }

    public static String readString(Context context, String key, String defaultValue) {
        return FaceUtils.getString(context, key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        FaceUtils.putString(context, key, value);
    }

    /** Clears every preference of the app (they all share one store). */
    public static void clearPrefs(Context context) {
        // apply() empties the in-memory values at once and writes to disk in the background, so
        // later reads in this process already see defaults.
        FaceUtils.prefs(context).edit().clear().apply();
    }

    /**
     * Stores, where they are missing, the values the readers expect: the face collection "all"
     * (read elsewhere with "" as its default) and the smart group type "facegroup", the one type
     * the smart group editor handles.
     */
    public static void createDefaultPrefs(Context context) {
        // An empty string counts as missing. A stored "" becomes "all", while a stored "friends"
        // is kept.
        if (FaceUtils.getString(context, "CurrentFaceCollection", "").equals("")) {
            FaceUtils.putString(context, "CurrentFaceCollection", "all");
        }
        if (FaceUtils.getString(context, "currentSmartGroupType", "").equals("")) {
            FaceUtils.putString(context, "currentSmartGroupType", "facegroup");
        }
    }

    /** Stores the device type of this side: "2" on a watch, "0" on a phone. */
    public static void initFamily() {
        // Stored as a string, so readers must use getString, not getInt, for "devicetype".
        FaceUtils.putString(MyApp.appContext, "devicetype", AppUtils.isWear(MyApp.appContext) ? "2" : "0");
    }

    /** Creates the folders that hold the user's photos, backgrounds and saves. */
    public static void initUser(Context context) {
        // Each id is a string resource holding a relative path, which AppUtils.externalFile turns
        // into a File.
        int[] userFolders = {R.string.userphotospath, R.string.userbackgroundspath, R.string.panelsetsavespath};
        for (int folder : userFolders) {
            // mkdirs() also creates missing parent folders and returns false when the folder
            // already exists; that result is ignored, so repeated calls do no harm.
            AppUtils.externalFile(context.getString(folder)).mkdirs();
        }
    }

    /** Makes sure the service that carries messages to the watch is running. */
    public static void launchInitSequence(Context context) {
        // The check avoids a second startService, which would deliver another start command to a
        // service that is already running.
        if (!AppUtils.isServiceRunning(context, SendMessageService.class)) {
            context.startService(new Intent(context, SendMessageService.class));
        }
    }

    /**
     * Whether to ask the user to rate the app: once for each stored version, as the prefs are
     * cleared when the version changes.
     */
    public static boolean shouldShowMarketDialog(Context context) {
        // With Version "1.2" the key is "marketdialogshown1.2"; with no stored version it is
        // "marketdialogshown".
        String shownKey = "marketdialogshown" + FaceUtils.getString(context, "Version", "");
        if (FaceUtils.getBoolean(context, shownKey, false)) {
            return false;
        }
        // The flag is written before returning true, so only the first call per key answers true,
        // even if the caller never shows the dialog.
        FaceUtils.putBoolean(context, shownKey, true);
        return true;
    }

    public static void postWear(Context context, String text) {
        AppUtils.sendToWatch(text);
    }

    public static void startAct(Context context, Class<?> activityClass) {
        AppUtils.startActivity(context, activityClass);
    }

    /** A picture of the app's assets, by its file name. */
    public static Bitmap loadBitmap(String name) {
        return FaceUtils.loadAssetBitmap(MyApp.appContext, name);
    }

    public static void logDebug(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logInt(String tag, String name, int value) {
        // The int is turned into decimal text, so every log helper passes strings to
        // FaceUtils.debug.
        FaceUtils.debug(tag, name, String.valueOf(value));
    }

    public static void logMessage(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logValue(Context context, String tag, String name, int value) {
        FaceUtils.debug(tag, name, String.valueOf(value));
    }
}
