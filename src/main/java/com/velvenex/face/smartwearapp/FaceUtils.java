/*
 * Holds app-wide static state and helpers over three stores. The first is the default
 * SharedPreferences, which holds every preference, preset list and colour scan flag. The second is
 * files under external storage and the app's files folder: face layouts, scripts, previews and
 * layer images. The third is in-memory caches for the theme, fonts and face titles. Screens in
 * this process get LocalBroadcastManager intents, and the other device gets AppUtils.sendToWatch
 * text, mostly a serialized MessageInfo. Ids come from one synchronized counter shared by every id
 * helper; most other methods are aliases that forward to one implementation.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.FaceColor;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.ItemStyle;
import com.velvenex.face.link.model.PairList;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.link.model.ThemeSettings;
import com.velvenex.face.link.model.ThemeVar;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.link.message.MessageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: preferences (one store for every key), tag texts, local
 * broadcasts, messages to the other device, face files and presets, bitmaps and colours, device
 * readings and logging. Members without a Context use MyApp.appContext.
 */
public class FaceUtils {

    public static boolean debug = false;
    public static boolean debugMode = false;
    public static boolean ignoreCache = false;
    public static Boolean pickerEnabled = false;
    /**
     * One mutable instance shared by every reader, so a field set on it applies to every later
     * decode that passes it.
     */
    public static BitmapFactory.Options bitmapLoadOptions = new BitmapFactory.Options();

    /**
     * The item being edited, set before SelectTaskerActivity or SelectIconActivity opens; the
     * helpers of those screens read it back.
     */
    static AutoSizeHelper editedEntry;

    // Face layouts ("<name>.xml") and their scripts ("<name>.txt"), under external storage.
    static final String FACES_DIR = "BeautifulWatches/faces";
    /**
     * Prefix of the per-face preset key: presets of the title "Sport" live under
     * "FacePresetsSport".
     */
    private static final String PRESETS_KEY = "FacePresets";
    /**
     * Separates the serialized presets inside that one string; split reads it literally through
     * Pattern.quote.
     */
    private static final String PRESET_SEPARATOR = "::preset::";

    /**
     * Last id handed out by generateId, read and written only inside that synchronized method, so
     * ids keep rising even when the clock stands still or steps back.
     */
    private static long lastId = 0;
    /**
     * Captured when the class is loaded; getGlobalTime counts from here.
     */
    private static final long startMillis = System.currentTimeMillis();
    /**
     * Cached theme, parsed once for each value of the "themepath" preference.
     */
    private static ThemeSettings themeSettings;
    /**
     * Path the cached theme came from; it is compared with the current preference to decide
     * whether to parse again.
     */
    private static String themeSettingsPath = "";
    /**
     * Fonts by name; it holds Typeface.DEFAULT for fonts that failed to load, so a missing asset
     * is tried only once.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    /**
     * Face titles keyed by "<name>.xml"; nothing here removes an entry, so a title read once stays
     * for the run.
     */
    private static final Map<String, String> faceTitles = new HashMap<String, String>();

    // ---------------------------------------------------------------- preferences

    static SharedPreferences prefs(Context context) {
        // The package's default preferences file, so every Context of the app reaches the same
        // keys.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return getBoolean(MyApp.appContext, key, def);
    }

    public static boolean getBooleanPref(String key, boolean def) {
        return getBoolean(MyApp.appContext, key, def);
    }

    public static boolean getPrefBoolean(String key, boolean def) {
        return getBoolean(MyApp.appContext, key, def);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean def) {
        return getBoolean(context, key, def);
    }

    public static boolean getStoredBoolean(Context context, String key, boolean def) {
        return getBoolean(context, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background, while later reads in this process see the value
        // at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(MyApp.appContext, key, value);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void setFlag(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void storeFlag(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int def) {
        // Like the other SharedPreferences getters, this throws ClassCastException when the key
        // holds a value of another type.
        return prefs(context).getInt(key, def);
    }

    public static int getInt(String key, int def) {
        return getInt(MyApp.appContext, key, def);
    }

    public static int getIntPref(String key, int def) {
        return getInt(MyApp.appContext, key, def);
    }

    public static int getPrefInt(String key, int def) {
        return getInt(MyApp.appContext, key, def);
    }

    public static int getIntPreference(String key, int def) {
        return getInt(MyApp.appContext, key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        putInt(MyApp.appContext, key, value);
    }

    public static String getString(Context context, String key, String def) {
        // def is returned only when the key is absent; a null def can make the result null.
        return prefs(context).getString(key, def);
    }

    public static String getString(String key, String def) {
        return getString(MyApp.appContext, key, def);
    }

    public static String getStringPref(String key, String def) {
        return getString(MyApp.appContext, key, def);
    }

    public static String getStringPref(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static String getPreference(String key, String def) {
        return getString(MyApp.appContext, key, def);
    }

    public static String getPreference(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static String getPref(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static String readPref(String key) {
        return getString(MyApp.appContext, key, "");
    }

    public static String readPreference(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static String readString(String key) {
        return getString(MyApp.appContext, key, "");
    }

    public static String getStringPreference(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setPref(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void setStringPref(String key, String value) {
        putString(MyApp.appContext, key, value);
    }

    public static ArrayList<String> getCustomColors() {
        String stored = getString("customcolors", "");
        ArrayList<String> colors = new ArrayList<String>();
        // Without this check the empty string would split into one empty colour entry.
        if (!stored.equals("")) {
            // String.split drops trailing empty pieces, so "a;b;" reads back as two colours.
            colors.addAll(Arrays.asList(split(stored, ";")));
        }
        return colors;
    }

    public static void saveCustomColors(ArrayList<String> colors) {
        // A colour text holding ";" would come back as two entries, since getCustomColors splits
        // on it.
        setStringPref("customcolors", join(colors, ";"));
    }

    /**
     * A missing or empty stored style gives the default style, whose column count parses.
     */
    public static ItemStyle loadItemStyle(Context context) {
        String config = getString(context, "gridappstyle", "");
        if (config.equals("")) {
            return new ItemStyle();
        }
        // The ItemStyle constructor parses the same text that saveItemStyle stores through
        // toConfigString.
        return new ItemStyle(config);
    }

    public static void saveItemStyle(Context context, ItemStyle style) {
        putString(context, "gridappstyle", style.toConfigString());
    }

    public static void storeAction(Context context, String action) {
        putString(context, "gridaction", action);
    }

    public static void setShowing(Context context, boolean showing) {
        putBoolean(context, "gridshowing", showing);
    }

    public static void setEditedEntry(Context context, AutoSizeHelper entry) {
        // The entry lives in a static field shared by every screen until the next call replaces
        // it.
        editedEntry = entry;
    }

    /**
     * Clears the stored face colour scan, so that the next "Cloud" click scans the faces again.
     */
    public static void resetColorAnalysis() {
        // Removals are staged on one editor, so they do not disturb the iteration over the getAll
        // snapshot.
        SharedPreferences.Editor editor = prefs(MyApp.appContext).edit();
        for (String key : prefs(MyApp.appContext).getAll().keySet()) {
            if (key.startsWith("TheFaceColor")) {
                editor.remove(key);
            }
        }
        // The flag reset goes out in the same apply as the removals, so both land together.
        editor.putBoolean("FirstFaceColorAnalysedone", false).apply();
    }

    // ---------------------------------------------------------------- time and ids

    public static void resetTimestamp(Context context, String key) {
        // Stores epoch milliseconds as a long; getLong reads it back as elapsed time.
        prefs(context).edit().putLong(key, nowMillis()).apply();
    }

    public static void saveTimestamp(Context context, String key) {
        resetTimestamp(context, key);
    }

    /**
     * Milliseconds since the time mark stored under key; a missing mark counts as time 0.
     */
    public static long getLong(Context context, String key) {
        // Example: a mark of 1000 with the clock at 4000 gives 3000; with no mark the result is
        // the whole epoch time.
        return nowMillis() - prefs(context).getLong(key, 0);
    }

    public static long getElapsedTime(Context context, String key) {
        return getLong(context, key);
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static long timestamp() {
        return nowMillis();
    }

    public static String getCurrentTime() {
        return AppUtils.getTimestamp();
    }

    /**
     * Seconds since this class was loaded, small enough to keep float precision in shaders.
     */
    public static float getGlobalTime() {
        // Example: a call 90 s after class load returns 90.0.
        return (nowMillis() - startMillis) / 1000f;
    }

    /**
     * Digits only, increasing and never repeated within a run, even for calls in the same
     * millisecond.
     */
    public static synchronized String generateId() {
        long id = nowMillis();
        // Example: two calls in millisecond 5000 give "5000" and "5001", and a third call at 5001
        // gives "5002".
        if (id <= lastId) {
            id = lastId + 1;
        }
        lastId = id;
        return String.valueOf(id);
    }

    public static String generateRef() {
        // Every id alias below goes through the same counter, so refs, tags and preset ids never
        // collide within a run.
        return generateId();
    }

    public static String createRef() {
        return generateId();
    }

    public static String newPresetId() {
        return generateId();
    }

    public static String newTag() {
        return generateId();
    }

    public static String getSignatureKey() {
        return generateId();
    }

    public static String getDeviceId(Context context) {
        // Settings.Secure.ANDROID_ID of this device, read through the content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ---------------------------------------------------------------- text

    /**
     * The value between the first two copies of "::tag::", or "" when the tag is missing.
     */
    public static String extractField(String text, String tag) {
        String marker = "::" + tag + "::";
        // Example: text "::name::Bob::name::::name::Ann::name::" with tag "name" gives "Bob";
        // later pairs are never read.
        int start = text.indexOf(marker);
        if (start < 0) {
            return "";
        }
        start += marker.length();
        // The search starts just after the opening marker, so two markers side by side give an
        // empty value, not the marker.
        int end = text.indexOf(marker, start);
        if (end < 0) {
            return "";
        }
        return text.substring(start, end);
    }

    public static String extractFieldData(String text, String tag) {
        return extractField(text, tag);
    }

    public static String extractSection(String text, String tag) {
        return extractField(text, tag);
    }

    public static String extractValue(String text, String tag) {
        return extractField(text, tag);
    }

    /**
     * The value between the first and the last "::tag::": the data is the last field of a
     * serialized MessageInfo and may hold markers itself (a part of a big message).
     */
    public static String extractData(String text, String tag) {
        String marker = "::" + tag + "::";
        // When the marker is missing, indexOf gives -1, so start lands at marker.length() - 1 and
        // end is -1, which falls to "".
        int start = text.indexOf(marker) + marker.length();
        // lastIndexOf lets the data keep inner markers: "::d::a::d::b::d::" with tag "d" gives
        // "a::d::b". A single marker puts end below start and gives "".
        int end = text.lastIndexOf(marker);
        return end >= start ? text.substring(start, end) : "";
    }

    public static String getTagValue(String text, String tag) {
        return extractField(text, tag);
    }

    public static String getConfigValue(String text, String tag) {
        return extractField(text, tag);
    }

    public static String[] split(String text, String separator) {
        // Pattern.quote makes separators such as "." or "::preset::" literal rather than regex.
        // Trailing empty pieces are dropped, and "" gives one empty element.
        return text.split(Pattern.quote(separator));
    }

    public static String[] splitBy(String text, String separator) {
        return split(text, separator);
    }

    public static String[] splitString(String text, String separator) {
        return split(text, separator);
    }

    public static String appendItem(String list, String separator, String item) {
        // Avoids a leading separator: ("", ";", "a") gives "a", and ("a", ";", "b") gives "a;b".
        if (list.equals("")) {
            return item;
        }
        return list + separator + item;
    }

    /** Whether item is a whole entry of the list, not only a part of one. */
    public static boolean hasItem(String list, String separator, String item) {
        // Example: "ab;c" holds "c" but not "a". The empty list splits into one empty entry, so it
        // holds "".
        return Arrays.asList(split(list, separator)).contains(item);
    }

    public static String appendEntry(String list, String separator, String item) {
        return appendItem(list, separator, item);
    }

    public static String join(ArrayList<String> list, String separator) {
        // TextUtils.join calls toString on each entry; an empty list gives "".
        return TextUtils.join(separator, list);
    }

    public static ArrayList<String> splitBySize(String text, int size) {
        ArrayList<String> chunks = new ArrayList<String>();
        // size must be positive. Example: "abcdefg" with 3 gives "abc", "def" and "g", and ""
        // gives no chunks.
        for (int i = 0; i < text.length(); i += size) {
            chunks.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return chunks;
    }

    public static String listKey(ArrayList<String> list) {
        // Two lists with the same entries in the same order give the same text.
        return TextUtils.join(";", list);
    }

    public static String currentListKey() {
        // getAppList is sorted, so the same set of face files always yields the same key.
        return listKey(getAppList());
    }

    public static boolean matches(String action, String name) {
        // A null action gives false instead of throwing.
        return action != null && action.equals(name);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * An integer number: the callers parse it with Integer.parseInt.
     */
    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        try {
            // Accepts a sign, as in "-12" or "+12"; "1.5", "" and values past the int range give
            // false.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Six or eight hex digits, with or without a leading "#".
     */
    public static boolean isColor(String s) {
        // Example: "ff0000", "#ff0000" and "80ff0000" match. "#fff" and seven digits do not, since
        // matches needs the whole string.
        return s != null && s.matches("#?([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})");
    }

    public static boolean isColorValue(String s) {
        return isColor(s);
    }

    public static boolean isHexColor(String s) {
        // Exactly six digits, with no "#" and no alpha pair.
        return s != null && s.matches("[0-9A-Fa-f]{6}");
    }

    /**
     * A colour name that can stand in a "keyxxxcolor;..." list serialized with commas.
     */
    public static boolean isValid(String name) {
        // Example: "red" passes; "a;b", "a,b", "keyxxx", "" and null fail.
        return isNotEmpty(name) && !name.contains(";") && !name.contains(",") && !name.contains("xxx");
    }

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};

    public static String numberToText(int number) {
        // Example: -3 gives "minus three".
        if (number < 0) {
            return "minus " + numberToText(-number);
        }
        if (number < 20) {
            return UNITS[number];
        }
        if (number < 100) {
            // Example: 42 gives "forty two" and 40 gives "forty"; 100 and above come back as
            // digits, such as "150".
            return TENS[number / 10] + (number % 10 == 0 ? "" : " " + UNITS[number % 10]);
        }
        return String.valueOf(number);
    }

    public static String getString(int resId) {
        // Reads a string resource, unlike getString(String, String), which reads a preference.
        return MyApp.appContext.getString(resId);
    }

    /**
     * Throws Resources.NotFoundException when no string resource has that name.
     */
    public static String getStringResource(Context context, String name) {
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    // ---------------------------------------------------------------- refs of panels and groups

    /**
     * Icon refs are "<panel ref>;<generated ref>".
     */
    public static String getPanelRefFromIconRef(String iconRef) {
        // Example: "-1;abc;123" gives "-1;abc"; a ref with no ";" comes back whole.
        int pos = iconRef.lastIndexOf(";");
        return pos < 0 ? iconRef : iconRef.substring(0, pos);
    }

    public static String getSubPanelRefFromIconRef(String iconRef) {
        return AppUtils.cleanRef(iconRef);
    }

    /**
     * Main panels carry the group ref ("-1;x", "-2;x"); refs made below an icon have more parts.
     */
    public static boolean isMainPanelRef(String ref) {
        // True for exactly one ";", where the first and last index are equal: "-1;x" gives true
        // and "-1;x;y" false. With no ";" both indexes are -1, so the result is also true.
        return ref.indexOf(";") == ref.lastIndexOf(";");
    }

    public static boolean isMainPanelIconRef(String iconRef) {
        // Example: "-1;x;123" strips to the panel "-1;x", which is a main panel.
        return isMainPanelRef(getPanelRefFromIconRef(iconRef));
    }

    public static boolean isWidgetGroupRef(String ref) {
        // Only refs of the group "-1" count; "-2;x" does not.
        return ref.startsWith("-1;");
    }

    public static SmartGroup loadSmartGroup(Context context, String ref) {
        return AppUtils.loadSmartGroup(context, ref, true);
    }

    // ---------------------------------------------------------------- broadcasts and screens

    /**
     * Local broadcast to action with String extras given as key, value pairs, plus a fresh "id"
     * when the pairs carry none.
     */
    static void send(Context context, String action, String... keyValues) {
        Intent intent = new Intent(action);
        // Tracks whether the caller already gave "id", so a given id is never overwritten.
        boolean hasId = false;
        // Pairs are read two at a time; an odd last key has no value and is skipped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
            hasId = hasId | keyValues[i].equals("id");
        }
        if (!hasId) {
            // Each broadcast without an id gets a new generateId value, so no two such broadcasts
            // share an id.
            intent.putExtra("id", generateId());
        }
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendAction(Context context, String action, String key1, String value1, String key2, String value2) {
        send(context, action, key1, value1, key2, value2);
    }

    public static void sendAction(String action, String message, String key, int value) {
        // The int travels as decimal text, since send puts only String extras.
        send(MyApp.appContext, action, "Message", message, key, String.valueOf(value));
    }

    public static void sendMessage(Context context, String action, String key1, String value1, String key2, String value2) {
        sendAction(context, action, key1, value1, key2, value2);
    }

    public static void sendFragmentMessage(Context context, String action, String key1, String value1, String key2, String value2) {
        sendAction(context, action, key1, value1, key2, value2);
    }

    public static void sendBroadcastExtra(Context context, String action, String key1, String value1, String key2, String value2) {
        sendAction(context, action, key1, value1, key2, value2);
    }

    public static void sendBroadcast(Context context, String action, String key, String value) {
        send(context, action, key, value);
    }

    public static void sendLocalMessage(Context context, String action, String key, String value) {
        sendBroadcast(context, action, key, value);
    }

    public static void sendToActivity(String action, String message) {
        // Carries just the "Message" extra besides the generated id.
        send(MyApp.appContext, action, "Message", message);
    }

    /**
     * Starts cls with String extras given as key, value pairs; outside an Activity the new task
     * flag is added.
     */
    static void start(Context context, Class<?> cls, String... keyValues) {
        Intent intent = new Intent(context, cls);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        // Starting from a Context that is not an Activity, such as the application context,
        // Android needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivity(Context context, Class<?> cls, String key, String value) {
        start(context, cls, key, value);
    }

    public static void startActivity(Context context, Class<?> cls, String key1, String value1, String key2, String value2) {
        start(context, cls, key1, value1, key2, value2);
    }

    public static void startActivityWithExtra(Context context, Class<?> cls, String key, String value) {
        startActivity(context, cls, key, value);
    }

    public static void openActivityWithExtra(Context context, Class<?> cls, String key, String value) {
        startActivity(context, cls, key, value);
    }

    /**
     * Opens the screen of this package named by the first entry; the other entries are key,
     * value pairs of String extras.
     */
    public static void openActivity(String[] nameAndExtras) {
        try {
            String className = FaceUtils.class.getName();
            // The class name is this package plus the first entry: {"SelectIconActivity", "k",
            // "v"} starts SelectIconActivity of this package with the extra k = v. The array needs
            // at least one entry.
            Class<?> cls = Class.forName(className.substring(0, className.lastIndexOf(".") + 1) + nameAndExtras[0]);
            start(MyApp.appContext, cls, Arrays.copyOfRange(nameAndExtras, 1, nameAndExtras.length));
        } catch (ClassNotFoundException e) {
            logDebug("FaceUtils", "openActivity", e.toString());
        }
    }

    public static void openDevelop(String faceFile) {
        PhoneActivity.showLinkDialog(faceFile);
    }

    public static void showToast(Context context, int resId) {
        // The resource id is turned into text here and shown through AppUtils.showMessage.
        AppUtils.showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void vibrate(Context context, int ms) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService gives null when the device has no vibrator service.
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    /**
     * Keeps the screen on for the given number of seconds.
     */
    public static void keepScreenOn(Context context, int seconds) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "FaceUtils:keepScreenOn");
        // Multiplied as a long so a large number of seconds can't overflow int. A timed acquire
        // lets the system release the lock when the time runs out.
        wakeLock.acquire(seconds * 1000L);
    }

    // ---------------------------------------------------------------- messages to the other device

    /**
     * A name and its data, sent in MessageInfo's form.
     */
    public static void sendCommand(String text, String data) {
        // The text and data are packed with the app context into MessageInfo's serialized form
        // before sending.
        AppUtils.sendToWatch(new MessageInfo(MyApp.appContext, text, data).serialize());
    }

    public static void sendMessage(String text, String data) {
        sendCommand(text, data);
    }

    public static void sendMessage(String text, PairList data) {
        // The pairs are sent as their JSON text.
        sendCommand(text, data.toJson());
    }

    public static void sendMessagePath(Context context, String path) {
        // The path goes out as the raw message, without a MessageInfo wrapper.
        AppUtils.sendToWatch(path);
    }

    public static void requestImage(String imagePath) {
        sendCommand("RequestFaceImage", imagePath);
    }

    /**
     * Asks the watch app to start, once, before the first face is chosen from the phone.
     */
    public static void launchAutoRun() {
        // A raw message, not a MessageInfo; the flag is set right after, whether or not the watch
        // answers.
        AppUtils.sendToWatch("StartWear");
        putBoolean("AutoRunLaunched", true);
    }

    /**
     * Makes the watch show a face: the name is stored and sent as "SelectWatchMakerFace".
     */
    public static void launchFace(String face) {
        // Example: "Sport.xml" and "Sport.jpg" both become "Sport" before it is stored and sent.
        String name = faceBaseName(face);
        setStringPref("selectedwatchmakerface", name);
        sendCommand("SelectWatchMakerFace", name);
    }

    public static void selectWatchFace(String face) {
        launchFace(face);
    }

    public static void applyFace(String face) {
        launchFace(face);
    }

    /**
     * Shows a face on this device: the watch stores it as the current face and tells the face
     * screen; the phone sends it to the watch.
     */
    public static void selectFace(String face) {
        // On the phone the face goes to the watch; on the watch it is applied here.
        if (isPhoneApp()) {
            launchFace(face);
        } else {
            String name = faceBaseName(face);
            setStringPref("selectedwatchmakerface", name);
            // Example: "Sport.jpg" stores "Sport" and "Sport.xml"; the layout code always gets
            // ".xml", whatever extension was given.
            setStringPref("CurrentFaceCode", name + ".xml");
            // Sent after both prefs, whose apply makes them readable at once, so the face screen
            // loads the new code.
            sendToActivity("FaceActivity", "loadfile");
        }
    }

    private static String faceBaseName(String face) {
        // Only one ".xml" or ".jpg" suffix is cut; "a.png" stays whole.
        if (face.endsWith(".xml") || face.endsWith(".jpg")) {
            return face.substring(0, face.length() - 4);
        }
        return face;
    }

    // ---------------------------------------------------------------- faces, presets and files

    private static File facesDir() {
        // Resolves FACES_DIR under external storage through AppUtils.externalFile.
        return AppUtils.externalFile(FACES_DIR);
    }

    /** The file's text as UTF-8; "" when it is missing or can't be read. */
    static String readText(File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // buffers still decodes whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The face file names ("x.xml") in the faces folder, sorted; a fresh list on every call.
     */
    public static ArrayList<String> getAllWatchFaces() {
        ArrayList<String> faces = new ArrayList<String>();
        // File.list gives null when the folder is missing or is no directory, which leaves the
        // list empty.
        String[] names = facesDir().list();
        if (names != null) {
            for (String name : names) {
                // Scripts (".txt") and other files in the folder are left out.
                if (name.endsWith(".xml")) {
                    faces.add(name);
                }
            }
        }
        // Sorted by String order, which is case-sensitive: "Z.xml" comes before "a.xml".
        Collections.sort(faces);
        return faces;
    }

    public static ArrayList<String> getScanFaceFiles() {
        return getAllWatchFaces();
    }

    public static ArrayList<String> getFaceNames() {
        return getAllWatchFaces();
    }

    public static ArrayList<String> getAppList() {
        return getAllWatchFaces();
    }

    public static int getFaceCount() {
        // Lists the folder again on each call.
        return getAllWatchFaces().size();
    }

    public static int getWatchFaceCount() {
        return getFaceCount();
    }

    /**
     * The face layout text of code ("x.xml"), "" when the file is missing.
     */
    public static String loadSource(String code) {
        return readText(new File(facesDir(), code));
    }

    public static String loadScriptSource(String code) {
        return loadSource(code);
    }

    public static String resolveJson(String code) {
        return loadSource(code);
    }

    /**
     * The script beside the face layout: code with "xml" turned into "txt", the name under which
     * the script is sent to the watch.
     */
    public static String readScript(String code) {
        // String.replace changes every "xml": "a.xml" gives "a.txt" and "myxml.xml" gives
        // "mytxt.txt". A missing script gives "".
        return readText(new File(facesDir(), code.replace("xml", "txt")));
    }

    public static String loadScript(String code) {
        return readScript(code);
    }

    public static String readFaceScript(String code) {
        return readScript(code);
    }

    public static List<FaceElement> parseElements(String source) {
        // A new LayerParser on each call, so calls hold no parser state between them.
        return new LayerParser().parseLayers(source);
    }

    public static List<FaceElement> parseLayers(String source) {
        return parseElements(source);
    }

    /**
     * The title in the face layout's Watch element, or the file name without extension.
     */
    public static synchronized String getFaceName(String face) {
        // Example: "Sport" and "Sport.xml" share the cache key "Sport.xml".
        String code = face.endsWith(".xml") ? face : face + ".xml";
        String title = faceTitles.get(code);
        if (title == null) {
            String source = loadSource(code);
            // An empty or missing file skips parsing; the parsed Watch name may also be null or
            // empty.
            title = source.equals("") ? null : new WatchParser().parseWatch(source).name;
            if (title == null || title.equals("")) {
                // The fallback strips the extension, so "Sport.xml" gives "Sport".
                title = faceBaseName(face);
            }
            // The fallback is cached too, so each code's file is read at most once per run.
            faceTitles.put(code, title);
        }
        return title;
    }

    public static String getDisplayName(String face) {
        return getFaceName(face);
    }

    /**
     * The preset of a face with its name and elements loaded.
     */
    public static WatchFacePreset getFace(String code) {
        WatchFacePreset preset = new WatchFacePreset(code);
        preset.getName();
        preset.getElements();
        return preset;
    }

    public static WatchFacePreset loadFacePreset(String code) {
        return getFace(code);
    }

    public static ArrayList<ThemeVar> parseThemeVars(String text) {
        ArrayList<ThemeVar> vars = new ArrayList<ThemeVar>();
        String marker = "::var::";
        // Example: "::var::a::var::::var::b::var::" gives two vars; an unmatched last marker is
        // ignored.
        int start = text.indexOf(marker);
        while (start >= 0) {
            int end = text.indexOf(marker, start + marker.length());
            if (end < 0) {
                break;
            }
            // The substring runs through the closing marker, so each ThemeVar gets its text with
            // both markers.
            vars.add(new ThemeVar(text.substring(start, end + marker.length())));
            start = text.indexOf(marker, end + marker.length());
        }
        return vars;
    }

    public static String serializeThemeVars(ArrayList<ThemeVar> vars) {
        String text = "";
        for (ThemeVar var : vars) {
            // Texts are joined with no separator, so parseThemeVars can split them again only by
            // the markers inside each serialized var.
            text += var.serialize();
        }
        return text;
    }

    /**
     * Saved presets of one face, stored per face title.
     */
    public static ArrayList<WatchFacePreset> getPresets(String faceTitle) {
        ArrayList<WatchFacePreset> presets = new ArrayList<WatchFacePreset>();
        // Example: the title "Sport" reads the key "FacePresetsSport"; a face with no presets
        // gives an empty list.
        String stored = getString(PRESETS_KEY + faceTitle, "");
        if (!stored.equals("")) {
            for (String text : split(stored, PRESET_SEPARATOR)) {
                // Skips empty pieces, so stray separators add no blank preset.
                if (!text.equals("")) {
                    presets.add(new WatchFacePreset(text));
                }
            }
        }
        return presets;
    }

    private static void storePresets(String faceTitle, ArrayList<WatchFacePreset> presets) {
        ArrayList<String> texts = new ArrayList<String>();
        for (WatchFacePreset preset : presets) {
            texts.add(preset.serialize());
        }
        // An empty list stores "", which getPresets reads back as no presets.
        setStringPref(PRESETS_KEY + faceTitle, join(texts, PRESET_SEPARATOR));
    }

    /**
     * Adds the preset, or replaces the saved one with the same ref.
     */
    public static void savePreset(WatchFacePreset preset) {
        // The list is picked by preset.name, which must be the face title that the presets are
        // read by.
        ArrayList<WatchFacePreset> presets = getPresets(preset.name);
        boolean replaced = false;
        // The loop doesn't stop at the first match, so every saved entry with that ref is
        // replaced.
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).ref.equals(preset.ref)) {
                presets.set(i, preset);
                replaced = true;
            }
        }
        if (!replaced) {
            presets.add(preset);
        }
        // The whole list is rewritten under the one key.
        storePresets(preset.name, presets);
    }

    public static void removePreset(WatchFacePreset preset) {
        ArrayList<WatchFacePreset> presets = getPresets(preset.name);
        // Walks backwards, so removing one entry doesn't shift the next one past the index.
        for (int i = presets.size() - 1; i >= 0; i--) {
            if (presets.get(i).ref.equals(preset.ref)) {
                presets.remove(i);
            }
        }
        storePresets(preset.name, presets);
        // The preset's preview file goes too; delete gives false when there is none.
        new File(previewsDir(), preset.getPresetFileName()).delete();
    }

    private static File previewsDir() {
        // The app's internal files folder, not external storage.
        return new File(MyApp.appContext.getFilesDir(), "previews");
    }

    public static void savePreview(Bitmap bitmap, String name) {
        File dir = previewsDir();
        // Creates the folder on first use; on later calls mkdirs gives false and changes nothing.
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            logDebug("FaceUtils", "savePreview", e.toString());
        }
    }

    public static void saveBitmap(Bitmap bitmap, String name) {
        savePreview(bitmap, name);
    }

    public static Bitmap loadPreview(String name) {
        // decodeFile gives null when the preview is missing.
        return BitmapFactory.decodeFile(new File(previewsDir(), name).getPath());
    }

    public static boolean previewExists(String name) {
        return new File(previewsDir(), name).exists();
    }

    /**
     * Where a face layer image lives: the folder received images are saved in.
     */
    static File faceImageFile(String imagePath) {
        // isImageAvailable, loadBitmap and toUri all resolve through here, so checking, reading
        // and sending use the same folder.
        if (isExternalStorage()) {
            return new File(AppUtils.externalFile(MyApp.appContext.getString(R.string.facesimagespath)), imagePath);
        }
        return new File(MyApp.appContext.getFilesDir(), imagePath);
    }

    public static boolean isExternalStorage() {
        return AppUtils.useExternalStorage;
    }

    public static boolean isImageAvailable(String imagePath) {
        return faceImageFile(imagePath).exists();
    }

    /**
     * A face layer image by its path.
     */
    public static Bitmap loadBitmap(String imagePath) {
        return BitmapFactory.decodeFile(faceImageFile(imagePath).getPath());
    }

    /**
     * The web page cache file: folder dirRes, file nameRes, under external storage.
     */
    public static String readCached(Context context, int dirRes, int nameRes) {
        // Both names are string resources, resolved through context before reading; a missing file
        // gives "".
        File dir = AppUtils.externalFile(context.getString(dirRes));
        return readText(new File(dir, context.getString(nameRes)));
    }

    public static ArrayList<String> listAssetFiles(Context context, String path) {
        ArrayList<String> files = new ArrayList<String>();
        try {
            // AssetManager.list gives the names directly inside that folder; an IOException is
            // logged and leaves the list empty.
            String[] names = context.getAssets().list(path);
            if (names != null) {
                files.addAll(Arrays.asList(names));
            }
        } catch (IOException e) {
            logDebug("FaceUtils", "listAssetFiles", e.toString());
        }
        return files;
    }

    /** The face image file of an image path, as sendAsset sends it. */
    public static Uri toUri(String path) {
        return Uri.fromFile(faceImageFile(path));
    }

    /**
     * The app theme from the theme file in the assets folder named by pref "themepath".
     */
    public static ThemeSettings getThemeSettings(Context context) {
        String path = getStringPreference(context, "themepath", context.getString(R.string.themepath));
        // Parses on the first call and whenever the "themepath" preference changes; otherwise the
        // cached object comes back as is.
        if (themeSettings == null || !path.equals(themeSettingsPath)) {
            try {
                // The file name is appended directly, so the path must end with "/": a path "x/"
                // opens "x/theme.xml".
                InputStream in = context.getAssets().open(path + "theme.xml");
                themeSettings = new ThemeParser().parseTheme(in);
                in.close();
            } catch (IOException e) {
                logDebug("FaceUtils", "getThemeSettings", e.toString());
                // A default theme is cached on failure, so the failing path is not tried again
                // until the preference changes.
                themeSettings = new ThemeSettings();
            }
            // Set after either outcome, which is what stops the retry.
            themeSettingsPath = path;
        }
        return themeSettings;
    }

    /**
     * The font of a face element from "fonts/<name>.ttf" in the assets; the default font when it
     * is missing.
     */
    public static synchronized Typeface getTypeface(String name) {
        if (name == null || name.equals("")) {
            // Null or empty names return at once without touching the cache.
            return Typeface.DEFAULT;
        }
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                // Example: the name "digital" loads "fonts/digital.ttf"; createFromAsset throws a
                // RuntimeException when the asset is missing.
                typeface = Typeface.createFromAsset(MyApp.appContext.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    // ---------------------------------------------------------------- bitmaps

    public static Bitmap getBitmapByName(String name) {
        return AppUtils.loadBitmap(MyApp.appContext, name);
    }

    public static Bitmap getBitmapResource(Context context, String name) {
        return AppUtils.loadBitmap(context, name);
    }

    public static Bitmap getIcon(Context context, String name) {
        return AppUtils.loadBitmap(context, name);
    }

    public static Bitmap loadIcon(Context context, String name) {
        return AppUtils.loadBitmap(context, name);
    }

    /**
     * A path (holding "/") is a file under external storage; anything else is a named picture.
     */
    public static Bitmap loadBitmap(Context context, String nameOrPath) {
        // Example: "faces/clock.png" is read as a file, and "clock" as a named picture.
        if (nameOrPath.contains("/")) {
            return loadFileBitmap(context, nameOrPath);
        }
        return AppUtils.loadBitmap(context, nameOrPath);
    }

    public static Bitmap loadFileBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(AppUtils.externalFile(path).getPath());
    }

    public static Bitmap loadBitmap(Context context, String path, BitmapFactory.Options options) {
        // options go to decodeFile, so settings such as inSampleSize or inJustDecodeBounds apply.
        return BitmapFactory.decodeFile(AppUtils.externalFile(path).getPath(), options);
    }

    public static Bitmap loadAssetBitmap(Context context, String path) {
        try {
            InputStream in = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            // A missing asset gives null, the same as an undecodable one from decodeStream.
            return null;
        }
    }

    public static Bitmap decodeBitmap(String encoded) {
        // Base64.decode throws IllegalArgumentException on bad input; decodeByteArray gives null
        // when the bytes hold no image.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * A copy of the bitmap painted in color where it is not transparent.
     */
    public static Bitmap tintBitmap(Context context, Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        // A new bitmap of the same size, so the input is left as it was.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps each source pixel's alpha and replaces its colour, so transparent parts
        // stay transparent and soft edges stay soft.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static Bitmap getColoredIcon(Context context, String name, int color) {
        return tintBitmap(context, AppUtils.loadBitmap(context, name), color);
    }

    public static Bitmap getTintedIcon(Context context, String name, int color) {
        return getColoredIcon(context, name, color);
    }

    public static Bitmap getTintedBitmap(Context context, String name, int color) {
        return getColoredIcon(context, name, color);
    }

    public static Bitmap loadTintedIcon(Context context, String name, int color) {
        return getColoredIcon(context, name, color);
    }

    public static Bitmap loadColoredBitmap(String name, int color) {
        return getColoredIcon(MyApp.appContext, name, color);
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A colour slot of the colour dialog: a disc of the colour, ringed in white when selected.
     */
    public static Bitmap createSlotBitmap(String state, int color) {
        // Fixed at 96 px, so the disc radius is 36.48 (0.38 × 96). The selected ring is 7.68 px
        // wide at radius 42.24, and the plain ring is 1.92 px wide on the disc's edge.
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float centre = size / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(centre, centre, size * 0.38f, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Any state other than "selected" gets the thin grey ring.
        if (state.equals("selected")) {
            paint.setStrokeWidth(size * 0.08f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centre, centre, size * 0.44f, paint);
        } else {
            paint.setStrokeWidth(size * 0.02f);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(centre, centre, size * 0.38f, paint);
        }
        return bitmap;
    }

    // ---------------------------------------------------------------- colours

    private static float[] hsv(int color) {
        float[] hsv = new float[3];
        // Color.colorToHSV fills in hue in degrees from 0 to 360, and saturation and value from 0
        // to 1.
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    public static float getHue(int color) {
        return hsv(color)[0];
    }

    public static float colorToHue(int color) {
        return getHue(color);
    }

    public static float getSaturation(int color) {
        return hsv(color)[1];
    }

    /**
     * Luminance from 0 to 1.
     */
    public static float brightness(int color) {
        // Example: white gives 1, pure red 0.299 and pure green 0.587; alpha is ignored.
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    /**
     * Greys first by brightness, then colours by hue and brightness.
     */
    public static float colorRank(int color) {
        float[] hsv = hsv(color);
        // Below 0.1 saturation a colour counts as grey and ranks by value alone, from 0 to 1.
        if (hsv[1] < 0.1f) {
            return hsv[2];
        }
        // Colours rank from 2 upward, after every grey, and hue weighs most: red at full value
        // gives 3, and green (hue 120) gives 243.
        return 2 + hsv[0] * 2 + hsv[2];
    }

    /**
     * Scales the saturation by factor.
     */
    public static int adjustColor(int color, float factor) {
        float[] hsv = hsv(color);
        // Capped at 1: saturation 0.6 times 2 gives 1.0, and times 0.5 gives 0.3.
        hsv[1] = Math.min(1f, hsv[1] * factor);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Scales each RGB channel by factor; alpha is kept.
     */
    public static int shadeColor(int color, float factor) {
        // Example: a red of 200 times 1.5 is capped at 255, and times 0.5 gives 100.
        return Color.argb(Color.alpha(color),
                Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)),
                Math.min(255, (int) (Color.blue(color) * factor)));
    }

    public static int meanColor(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap gives 0, which is transparent black, unlike the opaque Color.BLACK for
            // a bitmap with no pixels.
            return 0;
        }
        // Long sums, so large bitmaps can't overflow the channel totals.
        long red = 0, green = 0, blue = 0;
        int count = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            red += Color.red(pixel);
            green += Color.green(pixel);
            blue += Color.blue(pixel);
        }
        if (count == 0) {
            return Color.BLACK;
        }
        // Integer division truncates, and the result is always opaque, whatever the pixels' alpha.
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    // Colours are grouped in boxes of 32 levels per channel.
    private static int colorBox(int color) {
        // The top three bits of each channel make a 9-bit box from 0 to 511: (255, 0, 128) gives 7
        // << 6 | 0 | 4 = 452.
        return (Color.red(color) >> 5) << 6 | (Color.green(color) >> 5) << 3 | (Color.blue(color) >> 5);
    }

    /**
     * The average colour of the most frequent colour box.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // One slot for each box colorBox can give.
        int[] counts = new int[512];
        long[] red = new long[512], green = new long[512], blue = new long[512];
        for (int pixel : pixels) {
            int box = colorBox(pixel);
            counts[box]++;
            red[box] += Color.red(pixel);
            green[box] += Color.green(pixel);
            blue[box] += Color.blue(pixel);
        }
        int best = 0;
        // Strict > keeps the lower box on a tie.
        for (int box = 1; box < 512; box++) {
            if (counts[box] > counts[best]) {
                best = box;
            }
        }
        // Only an empty bitmap leaves every count at 0.
        if (counts[best] == 0) {
            return Color.BLACK;
        }
        return Color.rgb((int) (red[best] / counts[best]), (int) (green[best] / counts[best]),
                (int) (blue[best] / counts[best]));
    }

    public static int extractColor(Bitmap bitmap) {
        return getDominantColor(bitmap);
    }

    public static int mainColor(Bitmap bitmap) {
        return getDominantColor(bitmap);
    }

    /**
     * The dominant colour when dominant is true, the mean colour otherwise.
     */
    public static int bitmapColor(Bitmap bitmap, boolean dominant) {
        return dominant ? getDominantColor(bitmap) : meanColor(bitmap);
    }

    /**
     * Fraction of the pixels in the colour box of color.
     */
    public static float getColorCoverage(Bitmap bitmap, int color) {
        if (bitmap == null || bitmap.getWidth() * bitmap.getHeight() == 0) {
            return 0;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Pixels count when they share color's box, not only when equal: (250, 10, 130) matches
        // (255, 0, 128), since both are box 452.
        int box = colorBox(color);
        int count = 0;
        for (int pixel : pixels) {
            if (colorBox(pixel) == box) {
                count++;
            }
        }
        // Example: 25 matching pixels out of 100 give 0.25.
        return (float) count / pixels.length;
    }

    /**
     * The face whose scanned colour is nearest to hue, or null when there is no face.
     */
    public static TaskItem itemForHue(int hue) {
        String nearest = null;
        int best = Integer.MAX_VALUE;
        for (String face : getAllWatchFaces()) {
            // Each face's scanned colour comes from a FaceColor built from its file name.
            int distance = new FaceColor(face).hueDistance(hue);
            // Strict <, so among equal distances the first face in sorted order wins.
            if (distance < best) {
                best = distance;
                nearest = face;
            }
        }
        // The face name is passed as both TaskItem arguments.
        return nearest == null ? null : new TaskItem(nearest, nearest);
    }

    public static ArrayList<String> getPresetColors() {
        ArrayList<String> colors = new ArrayList<String>();
        for (String color : AppUtils.getColorNames()) {
            // Drops the first character of every name, so each name must be non-empty.
            colors.add(color.substring(1));
        }
        return colors;
    }

    // ---------------------------------------------------------------- device

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static float getScreenSize() {
        // Width in pixels from MyApp.appContext's display metrics, returned as a float.
        return metrics(MyApp.appContext).widthPixels;
    }

    public static float getScreenWidth() {
        return getScreenSize();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static float getScreenScale(Context context) {
        // The shorter side: 400 for a 400 × 480 screen.
        return Math.min(metrics(context).widthPixels, metrics(context).heightPixels);
    }

    public static float getDialogMaxWidth() {
        return getScreenSize();
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 24 dp at density 2.0 gives 48 px, and 10 dp at 1.5 gives 15.
        return Math.round(dp * metrics(context).density);
    }

    public static boolean isWatchApp() {
        return AppUtils.isWear(MyApp.appContext);
    }

    public static boolean isPhoneApp() {
        return !isWatchApp();
    }

    /**
     * The phone screens are for phones: false on a watch.
     */
    public static boolean isSupported(Context context) {
        return !AppUtils.isWear(context);
    }

    /**
     * The paired watch is round, as stored on the phone under "remotedeviceisround".
     */
    public static boolean isRemoteRound(Context context) {
        return getBoolean(context, "remotedeviceisround", false);
    }

    /**
     * This screen on the watch, the paired watch on the phone.
     */
    public static boolean isRoundScreen(Context context) {
        if (AppUtils.isWear(context)) {
            // Configuration.isScreenRound reads this device's own screen.
            return context.getResources().getConfiguration().isScreenRound();
        }
        return isRemoteRound(context);
    }

    public static boolean isRoundScreen() {
        return isRoundScreen(MyApp.appContext);
    }

    /**
     * A round watch screen cut flat at the bottom: lower than it is wide.
     */
    public static boolean hasFlatBottom(Context context) {
        // Example: a round watch of 320 × 290 px has a flat bottom, and one of 320 × 320 has not;
        // always false on the phone.
        return AppUtils.isWear(context) && isRoundScreen(context)
                && metrics(context).heightPixels < metrics(context).widthPixels;
    }

    public static boolean isAtyreEnabled(Context context) {
        return hasFlatBottom(context);
    }

    public static boolean isAtyre() {
        return hasFlatBottom(MyApp.appContext);
    }

    public static boolean needsHeightOffset() {
        return hasFlatBottom(MyApp.appContext);
    }

    public static boolean useExtraSpacing() {
        return isRoundScreen();
    }

    public static boolean isMaskEnabled(Context context) {
        return isRemoteRound(context);
    }

    /**
     * Touch areas are shown in the phone editor and stay invisible on the watch.
     */
    public static boolean isAreaHighlightEnabled(Context context) {
        return !AppUtils.isWear(context);
    }

    public static boolean isCompactMode() {
        return getBoolean("compactmode", false);
    }

    public static boolean isCompactWindow() {
        return getBoolean("compactwindow", false);
    }

    /**
     * Pads the last grid row with blank cells and adds extraRows blank rows.
     */
    public static int countFillerItems(int count, int columns, int extraRows) {
        // Example: 7 items in 3 columns with 1 extra row give 2 + 3 = 5, and 6 items give 0 + 3 =
        // 3, since the outer % turns a full row into 0. columns must not be 0.
        return (columns - count % columns) % columns + extraRows * columns;
    }

    public static boolean isEnabled(Context context) {
        return AppUtils.isAutoChangeEnabled();
    }

    public static boolean isSchedulerOn() {
        return AppUtils.isAutoChangeEnabled();
    }

    public static boolean isPlaying() {
        return AppUtils.isAutoChangeEnabled();
    }

    public static boolean isShuffleOn() {
        return AppUtils.isRandomOrder();
    }

    /**
     * A face of this app has been chosen on this device.
     */
    public static boolean isWatchFaceActive(Context context) {
        // Any non-empty stored face name counts; launchFace and selectFace set it.
        return !getString(context, "selectedwatchmakerface", "").equals("");
    }

    public static boolean isAutoBrightness() {
        // A missing setting reads as manual, so the result is false.
        return Settings.System.getInt(MyApp.appContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    private static Intent batteryIntent(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // the result is null when none is held.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Battery level in percent, without "%".
     */
    public static String batteryLevelText() {
        Intent battery = batteryIntent(MyApp.appContext);
        if (battery == null) {
            return "";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 45 of scale 50 gives "90"; a scale of 0 or less returns the raw level.
        return String.valueOf(scale > 0 ? level * 100 / scale : level);
    }

    public static String getBatteryLevel() {
        return batteryLevelText();
    }

    public static String getBatteryLevel(Context context) {
        return batteryLevelText();
    }

    public static String getBatteryPercent(Context context) {
        return batteryLevelText();
    }

    public static float getBatteryTempCelsius(Context context) {
        Intent battery = batteryIntent(context);
        // The extra is in tenths of a degree, so 312 gives 31.2; no battery intent gives 0.
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
    }

    public static float getBatteryTemperatureCelsius(Context context) {
        return getBatteryTempCelsius(context);
    }

    public static float getBatteryTempFahrenheit(Context context) {
        // Example: 30 C gives 86 F.
        return getBatteryTempCelsius(context) * 9f / 5f + 32f;
    }

    public static float getBatteryTemperatureFahrenheit(Context context) {
        return getBatteryTempFahrenheit(context);
    }

    public static String getTimeZoneShort(Context context) {
        // false asks for the standard-time name even while daylight saving is in effect.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static String getTimeZoneShortName(Context context) {
        return getTimeZoneShort(context);
    }

    public static String getTimeZoneLong(Context context) {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.LONG);
    }

    public static String getTimeZoneLongName(Context context) {
        return getTimeZoneLong(context);
    }

    // ---------------------------------------------------------------- logging

    public static void debug(String tag, String name, Object value) {
        // String concatenation turns a null value into "null"; Log.d is called here without
        // reading the debug or debugMode fields.
        Log.d(tag, name + ": " + value);
    }

    public static void debugLog(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void log(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void log(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logBool(String tag, String name, boolean value) {
        debug(tag, name, value);
    }

    public static void logBoolean(String tag, String name, boolean value) {
        debug(tag, name, value);
    }

    public static void logDebug(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logDebug(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logError(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logEvent(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logEventBoolean(Context context, String tag, String name, boolean value) {
        debug(tag, name, value);
    }

    public static void logFlag(String tag, String name, boolean value) {
        debug(tag, name, value);
    }

    public static void logFlag(Context context, String tag, String name, boolean value) {
        debug(tag, name, value);
    }

    public static void logFloat(String tag, String name, float value) {
        debug(tag, name, value);
    }

    public static void logFloat(String tag, String name, float value, boolean flag) {
        debug(tag, name, value);
    }

    public static void logFloat(Context context, String tag, String name, float value) {
        debug(tag, name, value);
    }

    public static void logInfo(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logInt(String tag, String name, int value) {
        debug(tag, name, value);
    }

    public static void logInt(Context context, String tag, String name, int value) {
        debug(tag, name, value);
    }

    public static void logIntWithContext(Context context, String tag, String name, int value) {
        debug(tag, name, value);
    }

    public static void logKeyValue(String tag, String name, String key, Object value) {
        // key is appended to name after a space, giving "name key: value".
        debug(tag, name + " " + key, value);
    }

    public static void logLong(String tag, String name, long value) {
        debug(tag, name, value);
    }

    public static void logMessage(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logMessage(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logNumber(String tag, String name, int value) {
        debug(tag, name, value);
    }

    public static void logString(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logStringWithContext(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logText(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logValue(String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logValue(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }

    public static void logValues(String tag, String name, float value, boolean flag) {
        debug(tag, name, value);
    }

    public static void logWithContext(Context context, String tag, String name, Object value) {
        debug(tag, name, value);
    }
}
