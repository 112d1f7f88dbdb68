/*
 * Gathers app-wide static helpers in one class, most of them thin forwards to FaceUtils, so
 * preferences, logging, broadcasts and bitmaps share one implementation. Messages from the other
 * device come in through storeMessage, which dispatches on the message text and writes prefs,
 * files or broadcasts. Outgoing texts go through sendToWatch and SendMessageService. Two pieces of
 * state are held here: the parked newSwipe, which setNewSwipe fills and saveIconSetting consumes,
 * and the shared Random. Everything else lives in preferences or on external storage. Touch areas,
 * group ref lists and face lists are stored as separator-joined text and split back on read.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.velvenex.face.link.Receivers.SendMessageService;
import com.velvenex.face.link.message.MessageInfo;
import com.velvenex.face.link.model.ActionData;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.IconList;
import com.velvenex.face.link.model.LabelSetting;
import com.velvenex.face.link.model.PairList;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.link.model.SwipeArea;
import com.velvenex.face.link.model.SwipeGesture;
import com.velvenex.face.link.model.ThemeSettings;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.link.model.event.bus.OverlayEventMessage;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers of the screens, MyApp and DataLayerListenerService: preferences, the item being edited,
 * widget groups, files under external storage, local broadcasts and EventBus posts, messages to
 * the other device, activity starts, bitmaps and logging. Every preference lives in the default
 * shared preferences, reached through the FaceUtils readers and writers; members without a
 * Context use MyApp.appContext.
 */
public class AppUtils {

    private static String logTag = "AppUtils";

    /** Side in pixels of the pictures and backgrounds picked by the user. */
    public static int bitmapSize = 512;
    /** Pixel size of a widget picture when no saved size applies. */
    public static int DEFAULTSIZE = 96;
    /** MyApp.savedState values: an ordinary panel and a service panel. */
    public static int CURRENTPOSITION = 0;
    public static int SERVICEPOSITION = 1;
    /** Received face images go to external storage (R.string.facesimagespath) when true. */
    public static boolean useExternalStorage = true;

    /**
     * 3600000 ms, one hour. getDelay returns it until "changedelay" has been written, and
     * initWearSettings stores it then.
     */
    private static final int DEFAULT_DELAY = 3600000;
    /**
     * Joins the serialized areas of one slot into one preference text, so an area's own serialized
     * text must not contain it or getTouchAreas would split it apart.
     */
    private static final String AREAS_SEPARATOR = "::swipearea::";
    /**
     * The one list behind getColorNames, getBackgroundColors and getIconColors, in the order those
     * methods return. getIconColors shifts every entry one place right to make room for
     * "nocolore".
     */
    private static final String[] PALETTE = {"#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5",
            "#2196F3", "#03A9F4", "#00BCD4", "#009688", "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B",
            "#FFC107", "#FF9800", "#FF5722", "#795548", "#9E9E9E", "#607D8B", "#000000", "#FFFFFF"};
    /**
     * One generator shared by every randomInt call, created when the class loads.
     */
    private static final Random random = new Random();
    /**
     * Held only in memory between setNewSwipe and the next saveIconSetting, which clears it after
     * use. A second setNewSwipe before that replaces the first, and a process restart loses it.
     */
    private static SwipeGesture newSwipe;

    // #region Preferences

    public static boolean getBoolean(String key, boolean defValue) {
        // Every boolean, int and String reader and writer in this region forwards to FaceUtils
        // with the same key and default. The names differ but the behaviour does not, except that
        // the overloads without a Context read MyApp.appContext.
        return FaceUtils.getBoolean(MyApp.appContext, key, defValue);
    }

    public static boolean loadBoolean(String key, boolean defValue) {
        return FaceUtils.getBoolean(MyApp.appContext, key, defValue);
    }

    public static boolean getFlag(String key, boolean defValue) {
        return FaceUtils.getBoolean(MyApp.appContext, key, defValue);
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static boolean getBooleanSetting(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static boolean getBoolSetting(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static boolean getPreferenceFlag(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static boolean getPreferenceValue(Context context, String key, boolean defValue) {
        return FaceUtils.getBoolean(context, key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        FaceUtils.putBoolean(MyApp.appContext, key, value);
    }

    public static void setFlag(String key, boolean value) {
        FaceUtils.putBoolean(MyApp.appContext, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static void setBoolSetting(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static void setPreferenceFlag(Context context, String key, boolean value) {
        FaceUtils.putBoolean(context, key, value);
    }

    public static int loadInt(String key, int defValue) {
        return FaceUtils.getInt(MyApp.appContext, key, defValue);
    }

    public static Integer getInt(String key, int defValue) {
        // The int from FaceUtils is boxed into an Integer, so it is never null.
        return FaceUtils.getInt(MyApp.appContext, key, defValue);
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return FaceUtils.getInt(context, key, defValue);
    }

    public static void putInt(String key, int value) {
        FaceUtils.putInt(MyApp.appContext, key, value);
    }

    public static void saveInt(String key, int value) {
        FaceUtils.putInt(MyApp.appContext, key, value);
    }

    public static String getString(String key, String defValue) {
        return FaceUtils.getString(MyApp.appContext, key, defValue);
    }

    public static String getStoredString(String key) {
        // A missing key reads as the empty string here.
        return FaceUtils.getString(MyApp.appContext, key, "");
    }

    public static String getPreference(Context context, String key, String defValue) {
        return FaceUtils.getString(context, key, defValue);
    }

    public static String getPrefString(Context context, String key, String defValue) {
        return FaceUtils.getString(context, key, defValue);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return FaceUtils.getString(context, key, defValue);
    }

    public static String getStringSetting(Context context, String key, String defValue) {
        return FaceUtils.getString(context, key, defValue);
    }

    public static String getFaceCollection() {
        // Until a collection is chosen, the collection is "all".
        return FaceUtils.getString(MyApp.appContext, "CurrentFaceCollection", "all");
    }

    public static void setPreference(Context context, String key, String value) {
        FaceUtils.putString(context, key, value);
    }

    public static void savePreference(Context context, String key, String value) {
        FaceUtils.putString(context, key, value);
    }

    public static void putStringPref(Context context, String key, String value) {
        FaceUtils.putString(context, key, value);
    }

    public static void setStringSetting(Context context, String key, String value) {
        FaceUtils.putString(context, key, value);
    }

    /**
     * Applies a setting sent by the other device as "key=value" (the text after "curpref" and its
     * separator). "true" and "false" are stored as a boolean pref, any other value as a String;
     * a text without "=" or with an empty key is ignored.
     */
    public static void savePreference(Context context, String setting) {
        // Splitting happens at the first "=": "a=b=c" stores "b=c" under "a".
        int pos = setting.indexOf("=");
        String value = setting.substring(pos + 1);
        // The boolean test is exact and case-sensitive: "showdate=true" stores boolean true, while
        // "showdate=True" stores the String "True" and "showdate=" stores an empty String.
        if (pos > 0 && (value.equals("true") || value.equals("false"))) {
            FaceUtils.putBoolean(context, setting.substring(0, pos), Boolean.parseBoolean(value));
        } else if (pos > 0) {
            FaceUtils.putString(context, setting.substring(0, pos), value);
        } else {
            // "=x" (pos 0) and "abc" (pos -1) both land here, so a stored key is never empty.
            FaceUtils.debug(logTag, "savePreference ignored", setting);
        }
    }

    // #region Face changer settings (the watch's auto change of faces)

    public static boolean isAutoChangeEnabled() {
        // autochangeenabled, randomorder, changedelay and CurrentFaceCollection are the face
        // changer keys; initWearSettings writes all four with these same defaults.
        return FaceUtils.getBoolean(MyApp.appContext, "autochangeenabled", false);
    }

    public static void setAutoChangeEnabled(boolean enabled) {
        FaceUtils.putBoolean(MyApp.appContext, "autochangeenabled", enabled);
    }

    public static boolean isEnabled() {
        return isAutoChangeEnabled();
    }

    /** Stores the flag and starts or stops the face changer with it. */
    public static void setEnabled(Boolean enabled) {
        if (enabled) {
            MyApp.startFaceChanger();
        } else {
            MyApp.stopFaceChanger();
        }
    }

    public static boolean isRandomOrder() {
        return FaceUtils.getBoolean(MyApp.appContext, "randomorder", false);
    }

    public static void setShuffle(Boolean shuffle) {
        FaceUtils.putBoolean(MyApp.appContext, "randomorder", shuffle);
    }

    /** The delay between two face changes, in milliseconds. */
    public static int getDelay() {
        // The stored value is not range-checked, so zero or a negative delay is returned as
        // written.
        return FaceUtils.getInt(MyApp.appContext, "changedelay", DEFAULT_DELAY);
    }

    /** A new delay while the face changer is on reschedules it with that delay. */
    public static void setDelay(int delay) {
        FaceUtils.putInt(MyApp.appContext, "changedelay", delay);
        // With auto change off only the pref changes and MyApp is not called.
        if (isAutoChangeEnabled()) {
            MyApp.rescheduleFaceChanger();
        }
    }

    public static long getChangeInterval() {
        // The int delay widened to long; the value is the same.
        return getDelay();
    }

    public static int randomInt(int max) {
        // Returns 0 to max - 1; java.util.Random throws IllegalArgumentException when max is zero
        // or negative.
        return random.nextInt(max);
    }

    // #region Time and ids

    public static long getCurrentTime() {
        return FaceUtils.nowMillis();
    }

    /** The current time in milliseconds as text, read back by getMillisSince. */
    public static String getTimestamp() {
        // Read from System.currentTimeMillis directly, not through FaceUtils.nowMillis.
        return String.valueOf(System.currentTimeMillis());
    }

    /** Milliseconds since a getTimestamp value; a text that is no number counts as time 0. */
    public static long getMillisSince(String timestamp) {
        long time = 0;
        try {
            time = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            FaceUtils.debug(logTag, "getMillisSince not a time", timestamp);
        }
        // A bad timestamp leaves time at 0, so the result is about the current epoch time and a
        // "less than a window" test treats it as long past.
        return System.currentTimeMillis() - time;
    }

    public static void markTime(String key) {
        FaceUtils.resetTimestamp(MyApp.appContext, key);
    }

    public static void resetTimeMark(Context context, String key) {
        FaceUtils.resetTimestamp(context, key);
    }

    public static long getTimeSinceMark(Context context, String key) {
        // Returns FaceUtils.getLong for the key as it stands; pass the same key markTime or
        // resetTimeMark was given.
        return FaceUtils.getLong(context, key);
    }

    public static String generateId() {
        // generateId, newMessageId, getCurrentId, generateRef and uniqueSuffix all return what
        // FaceUtils.generateId gives on that call; getCurrentId reads no stored id.
        return FaceUtils.generateId();
    }

    public static String newMessageId() {
        return FaceUtils.generateId();
    }

    public static String getCurrentId() {
        return FaceUtils.generateId();
    }

    public static String generateRef() {
        return FaceUtils.generateId();
    }

    public static String uniqueSuffix() {
        return FaceUtils.generateId();
    }

    public static String makeKey(String key, String action) {
        // "k" with "tap" gives "k|tap".
        return key + "|" + action;
    }

    /** Formats a time in milliseconds given as text; "" for an empty or bad value. */
    public static String formatDate(String millis, String pattern) {
        try {
            // The text is parsed as epoch milliseconds and formatted in the default locale and
            // time zone; "0" with pattern "yyyy" gives the epoch's year in that zone.
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(millis)));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    // #region Logging

    public static void log(String tag, String name, Object value) {
        // Every logger in this region, logError included, forwards tag, name and value to
        // FaceUtils.debug; the Context parameters are not read.
        FaceUtils.debug(tag, name, value);
    }

    public static void log(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void debugLog(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void debugLogValue(String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logBoolean(String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logBooleanValue(Context context, String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logContext(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logContextValue(Context context, String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logDebug(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logDebug(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logError(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logEvent(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logEventInt(Context context, String tag, String name, int value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logFlag(Context context, String tag, String name, boolean value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logInfo(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logInt(String tag, String name, int value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logInt(Context context, String tag, String name, int value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logIntValue(Context context, String tag, String name, int value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logKey(Context context, String tag, String name, int value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logMessage(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logNumber(Context context, String tag, String name, int value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logString(String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logString(Context context, String tag, String name, String value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logValue(String tag, String name, Object value) {
        FaceUtils.debug(tag, name, value);
    }

    public static void logValue(Context context, String tag, String name, Object value) {
        FaceUtils.debug(tag, name, value);
    }

    // #region Local broadcasts and overlay events

    public static void sendBroadcast(Context context, String action, String key1, String value1, String key2, String value2) {
        // The broadcasts here all go through FaceUtils: one pair through sendBroadcast, two pairs
        // through sendAction, three through send.
        FaceUtils.sendAction(context, action, key1, value1, key2, value2);
    }

    public static void sendIntent(Context context, String action, String key, String value) {
        FaceUtils.sendBroadcast(context, action, key, value);
    }

    public static void sendLocalIntent(Context context, String action, String key, String value) {
        FaceUtils.sendBroadcast(context, action, key, value);
    }

    public static void sendLocalIntentWithData(Context context, String action, String key1, String value1, String key2, String value2) {
        FaceUtils.sendAction(context, action, key1, value1, key2, value2);
    }

    public static void sendLocalMessage(Context context, String action, String key, String value) {
        FaceUtils.sendBroadcast(context, action, key, value);
    }

    public static void sendMessage(Context context, String action, String key, String value) {
        FaceUtils.sendBroadcast(context, action, key, value);
    }

    public static void sendMessage(Context context, String action, String key1, String value1, String key2, String value2) {
        FaceUtils.sendAction(context, action, key1, value1, key2, value2);
    }

    public static void sendMessageWithExtras(Context context, String action, String key1, String value1, String key2, String value2, String key3, String value3) {
        FaceUtils.send(context, action, key1, value1, key2, value2, key3, value3);
    }

    public static void sendServiceMessage(Context context, String action, String message) {
        // The text always travels under the key "Message".
        FaceUtils.sendBroadcast(context, action, "Message", message);
    }

    /** Broadcast without a Context: action, then the "Message" value. */
    public static void sendMessage(String action, String message) {
        // Without a Context, FaceUtils.sendToActivity carries the action and message.
        FaceUtils.sendToActivity(action, message);
    }

    public static void sendMessage(String action, String message, String key, String value) {
        // "Message" comes first, then the caller's pair; the next overload adds two pairs through
        // FaceUtils.send.
        FaceUtils.sendAction(MyApp.appContext, action, "Message", message, key, value);
    }

    public static void sendMessage(String action, String message, String key1, String value1, String key2, String value2) {
        FaceUtils.send(MyApp.appContext, action, "Message", message, key1, value1, key2, value2);
    }

    public static void postMessage(String action, String message) {
        FaceUtils.sendToActivity(action, message);
    }

    /** Not a logger: the broadcast SmartFaceProgressDialog waits for ("nextbitmap"). */
    public static void logEvent(String action, String message) {
        FaceUtils.sendToActivity(action, message);
    }

    /** EventBus event for the overlay service (LockScreenOverlayService.onEvent). */
    public static void sendOverlayAction(String target, String message, String message2, PairList payload) {
        // Posted to the default EventBus, so only subscribers registered for OverlayEventMessage
        // at that moment receive it. The constructor turns a null message2 into "" and a null
        // payload into an empty list.
        EventBus.getDefault().post(new OverlayEventMessage(target, message, message2, payload));
    }

    public static void sendServiceAction(String target, String message) {
        // A command with no argument and an empty payload.
        sendOverlayAction(target, message, "", new PairList());
    }

    /** Opens the watch's slide panel ("SlideAppView" handles "open"). */
    public static void showWidgetPanel(Context context) {
        // Sent with this Context through sendBroadcast, whereas updateWidgetPanel uses
        // sendToActivity with no Context.
        FaceUtils.sendBroadcast(context, "SlideAppView", "Message", "open");
    }

    /** Asks the open slide panel to refresh its panels. */
    public static void updateWidgetPanel() {
        FaceUtils.sendToActivity("SlideAppView", "update");
    }

    /** Shows the widget overlay with the widget group ref. */
    public static void showWidgetGroup(Context context, String ref) {
        // The kind appears twice: as Message2 it says what to show, and as the payload key it
        // carries the ref. The Context parameter is not read.
        sendOverlayAction("LockScreenOverlayService", "showWidgetClicked", "widgetgroup", new PairList("widgetgroup", ref));
    }

    /** Shows the widget overlay with the widgets of the touch area ref. */
    public static void showTouchAreaWidgets(Context context, String ref) {
        sendOverlayAction("LockScreenOverlayService", "showWidgetClicked", "touchareawidgets", new PairList("touchareawidgets", ref));
    }

    /** Opens the media player as an overlay activity. */
    public static void showMediaPlayer(Context context) {
        // Here the payload key is "name", not the kind, and the command is "OverlayActivityOn"
        // rather than "showWidgetClicked".
        sendOverlayAction("LockScreenOverlayService", "OverlayActivityOn", "mediaplayer", new PairList("name", "mediaplayer"));
    }

    /** After a panel background changed: PhoneActivity reloads the fragment that shows it. */
    public static void updateBackground(Context context) {
        FaceUtils.sendBroadcast(context, "PhoneActivity", "Message", "refreshfragment");
    }

    /**
     * Tells PhoneActivity that a state changed (type 4: the watch connection). PhoneActivity reads
     * the int "action" of broadcasts that carry no "Message".
     */
    public static void notifyUpdate(Context context, int type, int value) {
        // Built by hand because the FaceUtils senders used in this class take only String values;
        // the two ints go under "action" and "value".
        Intent intent = new Intent("PhoneActivity");
        intent.putExtra("action", type);
        intent.putExtra("value", value);
        // LocalBroadcastManager keeps the broadcast inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // #region The other device

    /**
     * A text for the other device, through SendMessageService. The receiver reads a MessageInfo
     * (DataLayerListenerService hands it to storeMessage), so a bare text is sent as one; a text
     * that already is one (FaceUtils.sendCommand) goes as it is.
     */
    public static void sendToWatch(String text) {
        // "::MessageTime::" marks text that already is a serialized MessageInfo, so a message is
        // never wrapped twice. A bare "RequestWatchFacesList", say, is wrapped with empty data and
        // then sent.
        if (text.contains("::MessageTime::")) {
            SendMessageService.sendMessage(text);
        } else {
            SendMessageService.sendMessage(new MessageInfo(MyApp.appContext, text, "").serialize());
        }
    }

    public static void sendWearCommand(String command) {
        sendToWatch(command);
    }

    public static void sendWearMessage(Context context, String text) {
        sendToWatch(text);
    }

    public static void sendWearValue(String key, String value) {
        // Key and value go as one command through FaceUtils.sendCommand; sendWearData is the same
        // call with JSON text as the value.
        FaceUtils.sendCommand(key, value);
    }

    public static void sendWearData(String key, String json) {
        FaceUtils.sendCommand(key, json);
    }

    /** The first part is the message text, and all parts travel as a PairList (values 0..n). */
    public static void sendWearMessage(String[] parts) {
        // parts must hold at least one element: ["x", "a"] sends text "x" with the JSON of a
        // PairList built from both elements, so "x" also sits at index 0.
        FaceUtils.sendCommand(parts[0], new PairList(parts).toJson());
    }

    /**
     * Raw reply from inside DataLayerListenerService ("ok" is compared as it is), sent by that
     * service to the node that wrote last.
     */
    public static void sendToWatch(Context context, String text) {
        // Uses the given Context when it is the service itself, else the static
        // DataLayerListenerService.instance; the cast needs one of the two to be that service.
        Context service = context instanceof DataLayerListenerService ? context : DataLayerListenerService.instance;
        ((DataLayerListenerService) service).sendMessage(text);
    }

    /**
     * Acts on a message received from the other device (or a big message once joined). Texts
     * that are not MessageInfo (raw replies) have no text and are dropped.
     */
    public static void storeMessage(Context context, MessageInfo message) {
        String text = message.getText();
        // A null data becomes "", so every case below can parse or store it without a null check.
        String data = message.getData() == null ? "" : message.getData();
        if (text == null) {
            return;
        }
        FaceUtils.debug(logTag, "storeMessage", text);
        // Matching is by String.equals, so case matters. A text with no case below is logged and
        // otherwise ignored.
        switch (text) {
            case "BigMessagePart":
                // The data is parsed into a PairList and handed to MyApp.addBigMessagePart as it
                // is.
                MyApp.addBigMessagePart(new PairList(data));
                break;
            case "getBigMessagePart":
                PairList box = new PairList(data);
                // The value at index 1 and, parsed as an int, the value at index 2 go to
                // MyApp.setPartIndex. A non-numeric index throws NumberFormatException out of
                // storeMessage.
                MyApp.setPartIndex(box.getData(1), Integer.parseInt(box.getData(2)));
                break;
            case "RequestWatchFacesList":
                // The faces of this watch, by preview name ("x.xml" gives "x.jpg").
                String list = "";
                // String.replace changes every ".xml" in a name, not only the ending; "a.xml" and
                // "b.xml" give the list "a.jpg,b.jpg".
                for (String face : getFaceNames()) {
                    list = FaceUtils.appendItem(list, ",", face.replace(".xml", ".jpg"));
                }
                FaceUtils.sendCommand("WatchFacesList", list);
                // The phone also learns the watch's screen: round or not, and its width.
                FaceUtils.sendCommand("WatchScreen", FaceUtils.isRoundScreen(context) + "," + FaceUtils.getScreenWidth(context));
                break;
            case "WatchScreen":
                // Reads the "<round>,<width>" text the RequestWatchFacesList case sends, e.g.
                // "true,454". Boolean.parseBoolean gives false for anything but "true" in any
                // case, and a width that is not an int throws.
                String[] screen = FaceUtils.split(data, ",");
                FaceUtils.putBoolean(context, "remotedeviceisround", Boolean.parseBoolean(screen[0]));
                FaceUtils.putInt(context, "remotescreenwidth", Integer.parseInt(screen[1]));
                break;
            case "WatchFacesList":
                // The list is stored before the broadcast goes out, so the pref already holds it
                // when "refresh" arrives.
                FaceUtils.putString(context, "WatchFacesList", data);
                FaceUtils.sendBroadcast(context, "WatchFacesFragment", "Message", "refresh");
                break;
            case "enablefeature":
                // The data names the feature: "x" sets boolean "xenabled" true; no case here sets
                // it false.
                FaceUtils.putBoolean(context, data + "enabled", true);
                break;
            case "SelectWatchMakerFace":
                FaceUtils.selectFace(data);
                break;
            case "WearInstalled":
                // The watch's answer to "StartWear" ends StartActivity's install wait.
                FaceUtils.sendBroadcast(context, "StartActivity", "Message", "WearInstalled");
                break;
            case "StartWear":
                // The phone waits for "WearInstalled"; a later "StartWear" starts the services.
                MyApp.runFirstLaunch();
                break;
            case "modfaceScript":
                // A preset from the phone: the face's script, where readScript reads it.
                PairList script = new PairList(data);
                // The PairList holds the file name at index 0 and the script text at index 1.
                // writeFile takes data before name, so the two swap places in the call.
                writeFile(context, script.getData(1), script.getData(0), FaceUtils.FACES_DIR + "/");
                break;
            case "RequestFaceImage":
                // The file goes over a channel, named by the image path, to the phone's DataLayerListenerService.
                SendMessageService.sendAsset(data);
                break;
        }
    }

    public static void showMessage(Context context, MessageInfo message) {
        // Same as storeMessage; the String overload of showMessage shows a toast instead.
        storeMessage(context, message);
    }

    /** Whether the other device is connected, as DataLayerListenerService records it. */
    public static boolean isConnected() {
        // False until the key has been written.
        return FaceUtils.getBoolean(MyApp.appContext, "isWatchConnected", false);
    }

    /** Whether this device finished its first run with the other one. */
    public static boolean isPhoneLinked(Context context) {
        // On a watch the flag is "firststartdone"; on any other device it is "firstwearrundone",
        // the flag getInstallInfo also reads.
        return FaceUtils.getBoolean(context, isWear(context) ? "firststartdone" : "firstwearrundone", false);
    }

    public static boolean isSyncEnabled(Context context) {
        // Sync is on until "syncenabled" is written as false.
        return FaceUtils.getBoolean(context, "syncenabled", true);
    }

    public static void saveLastMessage(Context context, String message) {
        FaceUtils.putString(context, "lastreceivedmessage", message);
    }

    public static void saveSentMessage(Context context, String message) {
        FaceUtils.putString(context, "lastsyncedmessage", message);
    }

    /** The watch app answered "/start": the time is kept as mark "wearstart". */
    public static void recordWearStart(Context context) {
        FaceUtils.resetTimestamp(context, "wearstart");
    }

    public static String getInstallInfo() {
        Context context = MyApp.appContext;
        // Picks R.string.duringinstallsend once "firstwearrundone" is true, else
        // R.string.duringinstall.
        boolean sent = FaceUtils.getBoolean(context, "firstwearrundone", false);
        return context.getString(sent ? R.string.duringinstallsend : R.string.duringinstall);
    }

    /**
     * The Twitter/Facebook sign-in is an outside service that the app does not carry: the
     * "…isallowed" flags stay unset and the user is told.
     */
    public static void requestServiceAuthorization(Context context, String service, String iconRef) {
        FaceUtils.debug(logTag, "requestServiceAuthorization " + service, iconRef);
        // Goes through the String overload of showMessage, a long toast posted to the main thread,
        // with the service name in front of the text.
        showMessage(context, service + ": sign-in is not available");
    }

    // #region Device

    public static boolean isWear(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // UI_MODE_TYPE_MASK isolates the type bits of uiMode, so night-mode bits do not affect the
        // test.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_WATCH;
    }

    /** Watch start-up: records the device type ("2") that ScreenOnOffService parses. */
    public static void initWear(Context context) {
        FaceUtils.putString(context, "devicetype", "2");
    }

    /** Writes the face changer's settings once, with their defaults, on the watch. */
    public static void initWearSettings() {
        Context context = MyApp.appContext;
        // Each value is read with its default and written back: an absent key gets its default
        // stored, and an existing one is rewritten unchanged.
        FaceUtils.putBoolean(context, "autochangeenabled", isAutoChangeEnabled());
        FaceUtils.putBoolean(context, "randomorder", isRandomOrder());
        FaceUtils.putInt(context, "changedelay", getDelay());
        FaceUtils.putString(context, "CurrentFaceCollection", getFaceCollection());
    }

    /** The watch's first run: features back to their defaults and the face order restarted. */
    public static void runFirstSetup(Context context) {
        MyApp.resetFeatures();
        // -1 is written after the feature reset and before initWearSettings, which leaves
        // CurrentFaceIndex alone.
        FaceUtils.putInt(context, "CurrentFaceIndex", -1);
        initWearSettings();
    }

    public static boolean isRoundWatch(Context context) {
        return FaceUtils.isRemoteRound(context);
    }

    /** A round watch at least 360 px wide (its width is stored under "remotescreenwidth"). */
    public static boolean isLargeRoundWatch(Context context) {
        // An unknown width reads as 0 and fails the test; a round watch 454 px wide passes, one
        // 320 px wide does not.
        return isRoundWatch(context) && FaceUtils.getInt(context, "remotescreenwidth", 0) >= 360;
    }

    public static float getScreenWidth() {
        return FaceUtils.getScreenSize();
    }

    public static int getScreenWidth(Context context) {
        return FaceUtils.getScreenWidth(context);
    }

    public static boolean isInteractive() {
        // PowerManager.isInteractive is true while the device is ready to interact with the user,
        // usually with the screen on.
        return ((PowerManager) MyApp.appContext.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isDaydreamMode(Context context) {
        // Reads the secure setting "screensaver_enabled" directly; a missing setting reads as 0,
        // not enabled.
        return Settings.Secure.getInt(context.getContentResolver(), "screensaver_enabled", 0) == 1;
    }

    public static boolean isTestMode() {
        return FaceUtils.getBoolean(MyApp.appContext, "testmode", false);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by full class name against the services ActivityManager reports;
        // Integer.MAX_VALUE asks for all of them.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void vibrate(Context context, int ms) {
        FaceUtils.vibrate(context, ms);
    }

    public static void showToast(Context context, int resId) {
        FaceUtils.showToast(context, resId);
    }

    public static void showMessage(final Context context, final String text) {
        // Posting to the main Looper lets this be called from any thread, since a Toast needs a
        // thread with a Looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static String getResourceString(int resId) {
        return FaceUtils.getString(resId);
    }

    public static String formatString(Context context, int resId, String name) {
        // The resource text and name are joined with nothing between them, so any space must be
        // part of the resource.
        return context.getString(resId) + name;
    }

    public static ThemeSettings getThemeSettings(Context context) {
        return FaceUtils.getThemeSettings(context);
    }

    public static ThemeSettings loadSettings(Context context) {
        return FaceUtils.getThemeSettings(context);
    }

    // #region Activities

    /**
     * Starts cls with String extras given as key, value pairs; FLAG_ACTIVITY_NEW_TASK unless the
     * Context is an Activity.
     */
    public static void startActivity(Context context, Class<?> cls, String... extras) {
        // Extras are alternating key, value Strings: (ctx, Foo.class, "k", "v") puts "v" under
        // "k". Every overload below only fixes how many pairs are passed.
        FaceUtils.start(context, cls, extras);
    }

    public static void launchActivity(Context context, Class<?> cls) {
        startActivity(context, cls);
    }

    public static void startActivityWithExtra(Context context, Class<?> cls, String key, String value) {
        startActivity(context, cls, key, value);
    }

    public static void startActivityWithExtras(Context context, Class<?> cls, String key, String value) {
        startActivity(context, cls, key, value);
    }

    public static void launchActivityWithExtra(Context context, Class<?> cls, String key, String value) {
        startActivity(context, cls, key, value);
    }

    public static void openActivity(Context context, Class<?> cls, String key, String value) {
        startActivity(context, cls, key, value);
    }

    public static void startActivityWithExtras(Context context, Class<?> cls, String key1, String value1, String key2, String value2) {
        startActivity(context, cls, key1, value1, key2, value2);
    }

    public static void launchActivity(Context context, Class<?> cls, String key1, String value1, String key2, String value2) {
        startActivity(context, cls, key1, value1, key2, value2);
    }

    public static void launchActivityWithExtras(Context context, Class<?> cls, String key1, String value1, String key2, String value2) {
        startActivity(context, cls, key1, value1, key2, value2);
    }

    public static void openActivity(Context context, Class<?> cls, String key1, String value1, String key2, String value2) {
        startActivity(context, cls, key1, value1, key2, value2);
    }

    public static void goHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the Context may be a service or the application rather than
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens another app by package; nothing happens when it is not installed. */
    public static void launchApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null for a missing package or one without a launcher
        // activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // #region The item being edited (one store: FaceUtils.editedEntry, set by FaceUtils.setEditedEntry)

    public static AutoSizeHelper getCurrentIcon(Context context) {
        // Every getter in this region returns FaceUtils.editedEntry and ignores its Context, so
        // all of them see the same item.
        return FaceUtils.editedEntry;
    }

    public static AutoSizeHelper getEditedIconSetting(Context context) {
        return getCurrentIcon(context);
    }

    public static AutoSizeHelper loadCurrentTask(Context context) {
        return getCurrentIcon(context);
    }

    public static AutoSizeHelper loadTaskerSettings(Context context) {
        return getCurrentIcon(context);
    }

    public static AutoSizeHelper loadCurrentWidget(Context context) {
        return getCurrentIcon(context);
    }

    public static void setCurrentIcon(Context context, AutoSizeHelper item) {
        // Only stores the item: unlike saveIconSetting, it neither completes a parked swipe nor
        // sends "addwidget".
        FaceUtils.setEditedEntry(context, item);
    }

    public static void setEditedIconSetting(Context context, AutoSizeHelper item) {
        FaceUtils.setEditedEntry(context, item);
    }

    public static void setTaskerSettings(Context context, AutoSizeHelper item) {
        FaceUtils.setEditedEntry(context, item);
    }

    /**
     * Keeps an icon config: it becomes the item the next screen reads (loadCurrentWidget,
     * getCurrentIcon, Utils.newItem), which adds it to its panel; the widget group being edited
     * takes it at once ("addwidget"). A parked new swipe takes it as its icon and joins the
     * current swipe area.
     */
    public static void saveIconSetting(Context context, AutoSizeHelper item) {
        // The item is stored first, so it is already the edited entry when the parked swipe and
        // the broadcast use it.
        FaceUtils.setEditedEntry(context, item);
        if (newSwipe != null) {
            SwipeArea area = getCurrentSwipeArea(context);
            newSwipe.setIcon(item);
            // The area is read, extended and written back in that order; saveSwipeArea then puts
            // it over the stored area with the same tag.
            area.addItem(newSwipe);
            saveSwipeArea(context, area);
            // Clearing the parked swipe makes the next save an ordinary one instead of adding the
            // swipe a second time.
            newSwipe = null;
        }
        FaceUtils.sendBroadcast(context, "SetWidgetsFragment", "Message", "addwidget");
    }

    public static void saveTaskerSettings(Context context, AutoSizeHelper item) {
        // Like the aliases below, it goes through saveIconSetting with all its effects.
        saveIconSetting(context, item);
    }

    public static void saveItem(Context context, AutoSizeHelper item) {
        saveIconSetting(context, item);
    }

    public static void saveIconItem(Context context, AutoSizeHelper item) {
        saveIconSetting(context, item);
    }

    public static void saveShortcut(Context context, AutoSizeHelper item) {
        saveIconSetting(context, item);
    }

    public static void addIconItem(Context context, AutoSizeHelper item) {
        saveIconSetting(context, item);
    }

    public static void saveEditedIcon(Context context, AutoSizeHelper item) {
        saveIconSetting(context, item);
    }

    public static void updateItem(Context context, AutoSizeHelper item) {
        saveIconSetting(context, item);
    }

    /** Drops the stored icon config when it is the one given. */
    public static void deleteIconSetting(Context context, AutoSizeHelper item) {
        AutoSizeHelper current = getCurrentIcon(context);
        // Items are matched by ref, not by identity; with no edited item nothing happens.
        if (current != null && current.getRef().equals(item.getRef())) {
            FaceUtils.setEditedEntry(context, null);
        }
    }

    /** The last chosen icon name ("<group>/<file>" under assets "newicons"). */
    public static void saveIconName(Context context, String iconName) {
        FaceUtils.putString(context, "iconname", iconName);
    }

    public static void saveFaceIcon(Context context, String iconName) {
        saveIconName(context, iconName);
    }

    /** The icon chosen for the time item ref. */
    public static void updateItemIcon(String ref, String iconName) {
        // The ref is appended to the key: ref "7" stores under "iconname7", beside the plain
        // "iconname" that saveIconName writes.
        FaceUtils.putString(MyApp.appContext, "iconname" + ref, iconName);
    }

    /** Parks the new swipe that EditIconActivity completes (action "newswipe"). */
    public static void setNewSwipe(Context context, SwipeGesture gesture) {
        // The Context is not read; the gesture waits in the static newSwipe field.
        newSwipe = gesture;
    }

    // #region Touch areas

    /** Stores the touch areas of a slot under "IconsData-2;<slot>", where TouchAreaAdapter reads their types. */
    public static void saveTouchAreas(Context context, List<SwipeArea> areas, String slot) {
        String data = "";
        for (SwipeArea area : areas) {
            // Areas are joined with AREAS_SEPARATOR in list order. An empty list stores an empty
            // text, which getTouchAreas reads back as no areas.
            data = FaceUtils.appendItem(data, AREAS_SEPARATOR, area.serialize());
        }
        FaceUtils.putString(context, "IconsData-2;" + slot, data);
    }

    /** The touch areas stored for a slot, as saveTouchAreas wrote them. */
    public static List<SwipeArea> getTouchAreas(Context context, String slot) {
        List<SwipeArea> areas = new ArrayList<>();
        String data = FaceUtils.getString(context, "IconsData-2;" + slot, "");
        // The empty check keeps an unwritten slot from being split into areas.
        if (!data.equals("")) {
            for (String item : FaceUtils.split(data, AREAS_SEPARATOR)) {
                areas.add(new SwipeArea(item, context));
            }
        }
        return areas;
    }

    /** Stores an edited area of slot "0" over the stored one with its tag; the others stay. */
    public static void saveSwipeArea(Context context, SwipeArea area) {
        List<SwipeArea> areas = new ArrayList<>();
        // Only slot "0" is rewritten. Each stored area with the same tag is replaced in place by
        // the given one; when no tag matches, the list is stored back unchanged and the area is
        // not added.
        for (String item : FaceUtils.split(FaceUtils.getString(context, "IconsData-2;0", ""), AREAS_SEPARATOR)) {
            SwipeArea stored = new SwipeArea(item, context);
            areas.add(stored.hasSameTag(area) ? area : stored);
        }
        saveTouchAreas(context, areas, "0");
    }

    /** The selected area of slot "0", else the last one stored; null before one is made. */
    public static SwipeArea getCurrentSwipeArea(Context context) {
        SwipeArea current = null;
        for (SwipeArea area : getTouchAreas(context, "0")) {
            // Once a selected area becomes current it stays, since only an unselected current is
            // replaced. For A, B (selected), C the result is B; with none selected it is C, the
            // last.
            if (current == null || !current.isSelected()) {
                current = area;
            }
        }
        return current;
    }

    // #region Widget groups, smart groups and web pages

    /** The refs of one kind ("widgetgroup", "smartgroup", "webpage"), as a new mutable list. */
    public static ArrayList<String> getGroupRefs(Context context, String kind) {
        ArrayList<String> refs = new ArrayList<>();
        // The list lives under kind plus "list", e.g. "widgetgrouplist"; an unwritten key gives an
        // empty list.
        String data = FaceUtils.getString(context, kind + "list", "");
        if (!data.equals("")) {
            for (String ref : FaceUtils.split(data, ",")) {
                refs.add(ref);
            }
        }
        return refs;
    }

    public static ArrayList<String> getStoredList(Context context, String kind) {
        return getGroupRefs(context, kind);
    }

    public static ArrayList<String> getStringList(Context context, String kind) {
        return getGroupRefs(context, kind);
    }

    public static ArrayList<String> getWebpageRefs(Context context) {
        return getGroupRefs(context, "webpage");
    }

    private static void storeGroupRefs(Context context, String kind, List<String> refs) {
        String data = "";
        for (String ref : refs) {
            // The inverse of getGroupRefs: refs joined with ",", so an empty list stores "".
            data = FaceUtils.appendItem(data, ",", ref);
        }
        FaceUtils.putString(context, kind + "list", data);
    }

    private static String groupKind(String ref) {
        // Only refs starting with "-2;" are smart groups; every other ref, including the "-1;"
        // refs of loadPresetGroup, is a widget group.
        return ref.startsWith("-2;") ? "smartgroup" : "widgetgroup";
    }

    public static SmartGroup loadSmartGroup(Context context, String ref, boolean flag) {
        // The group data is the "ItemPageSet" + ref text, the same key AppHelper.resetPageSets
        // writes for ref "1"; a missing key gives "".
        return new SmartGroup(context, ref, FaceUtils.getString(context, "ItemPageSet" + ref, ""), flag);
    }

    /** The faces of a collection (a smart group ref). */
    public static IconList loadCollection(Context context, String name, boolean flag) {
        return loadSmartGroup(context, name, flag).getIconList();
    }

    /** Lists the group under its kind once it is saved (register true); false takes it off the list. */
    public static void saveGroup(Context context, SmartGroup group, boolean register) {
        String kind = groupKind(group.getRef());
        ArrayList<String> refs = getGroupRefs(context, kind);
        // A ref is added only once; when it is already listed nothing is written.
        if (register && !refs.contains(group.getRef())) {
            refs.add(group.getRef());
            storeGroupRefs(context, kind, refs);
        } else if (!register && refs.remove(group.getRef())) {
            storeGroupRefs(context, kind, refs);
        }
    }

    /** Deletes a group: its ref leaves the list, its data and its screenshot are removed. */
    public static void removeGroup(Context context, String ref) {
        String kind = groupKind(ref);
        ArrayList<String> refs = getGroupRefs(context, kind);
        refs.remove(ref);
        storeGroupRefs(context, kind, refs);
        // The data is blanked to "" rather than removed, so loadSmartGroup then gets the same ""
        // it gets for an unknown ref.
        FaceUtils.putString(context, "ItemPageSet" + ref, "");
        // The screenshot path is widgetgroupspath + widgetgroup + ref + ".png" under external
        // storage. File.delete's result is ignored, so a missing file is fine.
        externalFile(context.getString(R.string.widgetgroupspath) + context.getString(R.string.widgetgroup) + ref + ".png").delete();
    }

    /** Removes a widget from the group being edited (pref "currentWidgetGroup") and saves it. */
    public static void deleteWidget(Context context, AutoSizeHelper widget) {
        // An empty "currentWidgetGroup" loads the group for ref "".
        SmartGroup group = loadSmartGroup(context, FaceUtils.getString(context, "currentWidgetGroup", ""), true);
        IconList panel = group.getIconList();
        panel.removeIcon(context, widget.getRef(), true);
        // The changed list is set back on the group before save writes it.
        group.setIconList(panel);
        group.save(context);
    }

    /**
     * Presets offered for a new widget group, "<id>,<title>": "emptygroup" makes an empty group,
     * any other id is the action of the preset's first widget.
     */
    public static ArrayList<String> getWidgetPresets() {
        ArrayList<String> presets = new ArrayList<>();
        presets.add("emptygroup,Empty");
        presets.add("gridapps,Apps");
        presets.add("appsfrequent,Frequent apps");
        return presets;
    }

    /**
     * A new widget group with a fresh ref and one widget running the preset's action (the apps
     * grid when the id is empty).
     */
    public static SmartGroup loadPresetGroup(String presetId) {
        Context context = MyApp.appContext;
        String action = presetId.equals("") ? "gridapps" : presetId;
        // The "-1;" prefix makes groupKind file this as a widget group. The widget's ref below is
        // this ref plus ";" and a second fresh id.
        String ref = "-1;" + generateRef();
        SmartGroup group = new SmartGroup(context, ref, "", true);
        IconList panel = new IconList(true, ref);
        ActionData actionData = new ActionData(context, action + ",1,1,1,0,0", "action");
        panel.add(context, new AutoSizeHelper(ref + ";" + generateRef(), actionData), false);
        // The group is only built; nothing is saved or listed until the caller does so.
        group.setIconList(panel);
        return group;
    }

    /** A web page widget as the target of an icon. */
    public static LabelSetting loadWebpage(Context context, String ref) {
        LabelSetting label = new LabelSetting(ref, "webpage");
        // The type and the icon are both "webpage"; the Context is not read.
        label.setIcon("webpage");
        return label;
    }

    /**
     * The sub-panel an icon opens has the icon's own ref; surrounding blanks and trailing ";"
     * separators are dropped.
     */
    public static String cleanRef(String ref) {
        String result = ref.trim();
        // Every trailing ";" goes: " 12;3;; " becomes "12;3", and ";;" becomes "".
        while (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSubPanelAllowed(String iconRef) {
        return FaceUtils.isMainPanelIconRef(iconRef);
    }

    // #region Faces

    public static ArrayList<String> getFaceNames() {
        // A new list on each call, so callers may sort or change it.
        return new ArrayList<>(FaceUtils.getAllWatchFaces());
    }

    public static ArrayList<String> getFaceFileNames() {
        return getFaceNames();
    }

    public static ArrayList<String> getFacesList() {
        return getFaceNames();
    }

    public static String getFaceName(String face) {
        return FaceUtils.getFaceName(face);
    }

    public static String getDisplayName(String face) {
        return FaceUtils.getFaceName(face);
    }

    /** A face with configurable items (a preset table). */
    public static boolean isSmartFace(String faceName) {
        WatchFacePreset preset = FaceUtils.getFace(faceName);
        // An unknown face (null preset) and a preset with no items both count as not smart.
        return preset != null && !preset.items.isEmpty();
    }

    public static File getWatchmakerFacesDir(Context context) {
        // Both folders are resolved under external storage; the Context is not read.
        return externalFile("BeautifulWatches/preview");
    }

    public static File getCustomFacesDir(Context context) {
        return externalFile("Facer");
    }

    /** Whether the folder (or file) exists on external storage. */
    public static boolean hasAsset(Context context, String path) {
        return externalFile(path).exists();
    }

    /** Tasker's tasks as "project;task" (none when Tasker is missing). */
    private static ArrayList<String> getTaskerTasks(Context context) {
        ArrayList<String> tasks = new ArrayList<>();
        // Without Tasker the query gives a null cursor, and so an empty list.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex("name");
            int projectIndex = cursor.getColumnIndex("project_name");
            while (cursor.moveToNext()) {
                // Each row becomes "<project>;<task>", the form isFaceTask and hasFaceTask test.
                tasks.add(cursor.getString(projectIndex) + ";" + cursor.getString(nameIndex));
            }
            cursor.close();
        }
        return tasks;
    }

    private static boolean isFaceTask(String task) {
        return task.contains("swsface") | task.contains("watchmakerface");
    }

    private static boolean hasFaceTask(List<String> tasks, String face) {
        for (String task : tasks) {
            // The face name is matched as a substring of a face task, so face "clock" is also
            // found in a task for "clock2".
            if (isFaceTask(task) && task.contains(face)) {
                return true;
            }
        }
        return false;
    }

    private static String baseName(String file) {
        int pos = file.lastIndexOf(".");
        // The name is cut at the last dot unless that dot comes first: "a.b.xml" gives "a.b",
        // while ".xml" and "face" stay as they are.
        return pos > 0 ? file.substring(0, pos) : file;
    }

    /** Tasker's face tasks ("project;task"), then "missing<face>" for each face without a task. */
    public static ArrayList<String> getFaceTasks() {
        ArrayList<String> tasks = getTaskerTasks(MyApp.appContext);
        ArrayList<String> result = new ArrayList<>();
        // For faces a.xml and b.xml and tasks "P;swsface a" and "P;other", the result is
        // "P;swsface a" then "missingb".
        for (String task : tasks) {
            if (isFaceTask(task)) {
                result.add(task);
            }
        }
        for (String face : getFaceNames()) {
            if (!hasFaceTask(tasks, baseName(face))) {
                result.add("missing" + baseName(face));
            }
        }
        return result;
    }

    /** Keeps a face prepared for import into Tasker until its task exists. */
    public static void prepareTaskImport(Context context, String name, String file) {
        FaceUtils.debug(logTag, "prepareTaskImport " + name, file);
        // Pending files reuse the group-list storage with kind "facestoadd", so they live under
        // "facestoaddlist"; a file already pending is not added again.
        ArrayList<String> pending = getGroupRefs(context, "facestoadd");
        if (!pending.contains(file)) {
            pending.add(file);
            storeGroupRefs(context, "facestoadd", pending);
        }
    }

    public static void saveIcon(Context context, String name, String file) {
        prepareTaskImport(context, name, file);
    }

    /** The prepared faces that Tasker has no task for yet. */
    public static ArrayList<String> getFacesToAdd() {
        Context context = MyApp.appContext;
        ArrayList<String> tasks = getTaskerTasks(context);
        ArrayList<String> result = new ArrayList<>();
        // The pending list is not pruned here; faces that already have a task are filtered out on
        // each call.
        for (String file : getGroupRefs(context, "facestoadd")) {
            if (!hasFaceTask(tasks, file)) {
                result.add(file);
            }
        }
        return result;
    }

    public static ArrayList<String> getSelectedNames() {
        return getFacesToAdd();
    }

    // #region Files under external storage

    static File externalFile(String path) {
        // Every storage path of this class is relative to
        // Environment.getExternalStorageDirectory().
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Reads external storage + dir + name; "" when missing. */
    public static String readFile(Context context, String dir, String name) {
        return FaceUtils.readText(externalFile(dir + name));
    }

    /** Writes external storage + dir + name, creating the folder. */
    public static void writeFile(Context context, String data, String name, String dir) {
        File file = externalFile(dir + name);
        // mkdirs creates missing folders first. The text is written as UTF-8 and replaces any
        // earlier file; an IOException is only logged.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            out.write(data.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e(logTag, "writeFile", e);
        }
    }

    public static void deleteFolder(Context context, String dir) {
        deleteRecursive(externalFile(dir));
    }

    private static void deleteRecursive(File file) {
        // Children go first because File.delete only removes an empty folder. listFiles is null
        // for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** The web page received from the phone, in the file that FaceUtils.readCached reads. */
    public static void saveWebpage(Context context, String page, int nameRes, int dirRes) {
        // nameRes gives the file name and dirRes the folder; writeFile takes them as name, then
        // dir.
        writeFile(context, page, context.getString(nameRes), context.getString(dirRes));
    }

    /** File names in the external storage folder named by a string resource. */
    public static ArrayList<String> listUserFiles(Context context, int pathRes) {
        ArrayList<String> names = new ArrayList<>();
        // list() is null when the folder is missing, which gives an empty list.
        String[] files = externalFile(context.getString(pathRes)).list();
        if (files != null) {
            for (String name : files) {
                names.add(name);
            }
        }
        return names;
    }

    public static ArrayList<String> listIcons(Context context, String path) {
        return FaceUtils.listAssetFiles(context, path);
    }

    /** Writes a bitmap to external storage + path: JPEG for ".jpg"/".jpeg", else PNG. */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = externalFile(path);
        file.getParentFile().mkdirs();
        String lower = path.toLowerCase(Locale.US);
        // Matched on the lower-case path, so "X.JPG" is written as JPEG; PNG ignores the quality
        // of 90.
        boolean jpeg = lower.endsWith(".jpg") | lower.endsWith(".jpeg");
        try {
            OutputStream out = new FileOutputStream(file);
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e(logTag, "saveBitmap", e);
        }
    }

    public static void saveUserPic(Context context, String name, Bitmap bitmap) {
        // Always PNG, since the name ends in ".png".
        saveBitmap(bitmap, context.getString(R.string.userphotospath) + name + ".png");
    }

    public static void saveUserBackground(Context context, String name, Bitmap bitmap) {
        saveBitmap(bitmap, context.getString(R.string.userbackgroundspath) + name + ".png");
    }

    // #region Backgrounds (a background reference is a URI: file:///android_asset/… or file://<ext>/…)

    public static String resolveAssetPath(Context context, String assetPath) {
        return "file:///android_asset/" + assetPath;
    }

    /** A path relative to external storage becomes a file URI; a URI stays as it is. */
    public static String normalizeBackgroundName(String path) {
        // A text containing "://" already is a URI. Any other text is taken relative to external
        // storage and turned into a file URI by Uri.fromFile.
        if (path.contains("://")) {
            return path;
        }
        return Uri.fromFile(externalFile(path)).toString();
    }

    /** The reference of a file in the coloured backgrounds folder. */
    public static String toBackgroundPath(String name) {
        return normalizeBackgroundName(MyApp.appContext.getString(R.string.materialbackgroundspath) + name);
    }

    /**
     * Writes the image tinted with the "#RRGGBB" colour (or the plain colour when there is no
     * image) to the coloured backgrounds folder and returns its file name.
     */
    public static String encodePath(Bitmap image, String color) {
        Context context = MyApp.appContext;
        // Color.parseColor throws IllegalArgumentException for text it cannot read, before any
        // file is written.
        int colorValue = Color.parseColor(color);
        Bitmap colored;
        if (image != null) {
            colored = FaceUtils.tintBitmap(context, image, colorValue);
        } else {
            colored = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            colored.eraseColor(colorValue);
        }
        // A fresh ref in every name makes each call write a new file. The returned name has no
        // folder; toBackgroundPath adds it.
        String name = "backgroundcolored" + generateRef() + color.replace("#", "") + ".png";
        saveBitmap(colored, context.getString(R.string.materialbackgroundspath) + name);
        return name;
    }

    /**
     * Makes the coloured backgrounds that the colour screens show: each image of assets
     * "backgrounds/" in each background colour, "<materialbackgroundspath>backgroundcolored<file><RRGGBB>.png".
     * Existing files are kept.
     */
    public static void initBackgrounds(Context context) {
        String folder = context.getString(R.string.materialbackgroundspath);
        for (String file : FaceUtils.listAssetFiles(context, "backgrounds")) {
            Bitmap base = null;
            for (String color : getBackgroundColors()) {
                // The asset name keeps its extension: asset "leaf.png" with colour "#abcdef" gives
                // "backgroundcoloredleaf.pngabcdef.png".
                String path = folder + "backgroundcolored" + file + color.replace("#", "") + ".png";
                if (!externalFile(path).exists()) {
                    // The asset is decoded only when some colour of it is missing, and then once
                    // for all its colours; an asset that does not decode is skipped.
                    if (base == null) {
                        base = FaceUtils.loadAssetBitmap(context, "backgrounds/" + file);
                    }
                    if (base != null) {
                        saveBitmap(FaceUtils.tintBitmap(context, base, Color.parseColor(color)), path);
                    }
                }
            }
        }
    }

    /** In lower case: the coloured background files are read by it, "f44336" while none is chosen. */
    public static String[] getBackgroundColors() {
        String[] colors = new String[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            // Lower-cased so these names match the files initBackgrounds writes, which also come
            // from this list.
            colors[i] = PALETTE[i].toLowerCase();
        }
        return colors;
    }

    public static String[] getColorNames() {
        // A copy, so callers cannot change PALETTE.
        return PALETTE.clone();
    }

    /** Icon colours; "nocolore" leaves the icon untinted. */
    public static String[] getIconColors() {
        String[] colors = new String[PALETTE.length + 1];
        colors[0] = "nocolore";
        // Entry i + 1 is PALETTE[i]; index 0 is "nocolore".
        System.arraycopy(PALETTE, 0, colors, 1, PALETTE.length);
        return colors;
    }

    public static String toColor(int color) {
        // Alpha is dropped and the six digits are upper case: 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    // #region Bitmaps

    /**
     * A named UI picture: the drawable of that name, else the asset "<name>.png" (or the asset of
     * that name when it has an extension); null when neither exists.
     */
    public static Bitmap loadBitmap(Context context, String name) {
        // getIdentifier returns 0 when no drawable has that name, which sends the lookup to the
        // assets.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            // decodeResource returns null for drawables that are not bitmaps, such as vector or
            // shape drawables; those are drawn into a bitmap instead.
            if (bitmap != null) {
                return bitmap;
            }
            return drawableToBitmap(context.getResources().getDrawable(id, null));
        }
        try {
            // "star" opens "star.png" and "star.webp" opens as it is; a name with any dot is taken
            // to carry its extension.
            InputStream in = context.getAssets().open(name.contains(".") ? name : name + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException e) {
            FaceUtils.debug(logTag, "loadBitmap missing", name);
            return null;
        }
    }

    public static Bitmap getAssetIcon(Context context, String name) {
        return loadBitmap(context, name);
    }

    public static Bitmap getIconBitmap(Context context, String name) {
        return loadBitmap(context, name);
    }

    public static Bitmap loadDrawableBitmap(Context context, String name) {
        return loadBitmap(context, name);
    }

    /** A path (with "/") relative to external storage, else a named picture. */
    public static Bitmap loadImage(Context context, String name) {
        return FaceUtils.loadBitmap(context, name);
    }

    public static Bitmap getIconBitmap(String name, int color) {
        return FaceUtils.getColoredIcon(MyApp.appContext, name, color);
    }

    public static Bitmap loadIcon(String name, int color) {
        return FaceUtils.getColoredIcon(MyApp.appContext, name, color);
    }

    public static Bitmap getColoredIcon(Context context, String name, String color) {
        return FaceUtils.getColoredIcon(context, name, Color.parseColor(color));
    }

    public static Bitmap tintBitmap(Context context, Bitmap bitmap, int color) {
        return FaceUtils.tintBitmap(context, bitmap, color);
    }

    public static Bitmap resizeBitmap(Context context, Bitmap bitmap, int width, int height) {
        return FaceUtils.scaleBitmap(context, bitmap, width, height);
    }

    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, int width, int height) {
        return FaceUtils.scaleBitmap(context, bitmap, width, height);
    }

    /** PNG of the bitmap as Base64 text (FaceUtils.decodeBitmap reads it back); "" for none. */
    public static String encodeImage(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; NO_WRAP keeps the Base64 text on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The hue strip (0..360) of the colour filter, with a marker at hue; -1 draws no marker. */
    public static Bitmap getGradientBitmap(int hue) {
        Bitmap bitmap = Bitmap.createBitmap(360, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Saturation and value stay 1, so column x shows the fully bright colour of hue x.
        float[] hsv = {0, 1, 1};
        for (int x = 0; x < 360; x++) {
            hsv[0] = x;
            paint.setColor(Color.HSVToColor(hsv));
            canvas.drawLine(x, 0, x, 40, paint);
        }
        // The marker is a 4 px white line over the column of that hue.
        if (hue >= 0) {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(4);
            canvas.drawLine(hue, 0, hue, 40, paint);
        }
        return bitmap;
    }

    /**
     * The picture of an app widget: its preview (mode "preview") or its icon, else the named
     * picture key, else an empty bitmap, so that a resize can follow.
     */
    public static Bitmap loadWidgetBitmap(Context context, int widgetId, String key, String mode) {
        Bitmap bitmap = null;
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
        if (info != null) {
            // Only mode "preview" tries the preview image; a widget without one, or any other
            // mode, falls back to the icon.
            Drawable drawable = mode.equals("preview") ? info.loadPreviewImage(context, 0) : null;
            if (drawable == null) {
                drawable = info.loadIcon(context, 0);
            }
            bitmap = drawableToBitmap(drawable);
        }
        // A widget id with no provider info, or a drawable that gives no bitmap, falls back to the
        // named picture.
        if (bitmap == null) {
            bitmap = loadBitmap(context, key);
        }
        return bitmap != null ? bitmap : emptyBitmap();
    }

    /**
     * The icon of the app key (package), or of its activity action when one is named, else the
     * named picture key, else an empty bitmap, so that a resize can follow.
     */
    public static Bitmap loadAppWidgetBitmap(Context context, String key, String action) {
        PackageManager pm = context.getPackageManager();
        Bitmap bitmap = null;
        try {
            // An empty action takes the application icon, otherwise the icon of the activity
            // key/action. Both calls throw NameNotFoundException when it is missing, and the named
            // picture is tried instead.
            Drawable drawable = action.equals("") ? pm.getApplicationIcon(key) : pm.getActivityIcon(new ComponentName(key, action));
            bitmap = drawableToBitmap(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            bitmap = loadBitmap(context, key);
        }
        return bitmap != null ? bitmap : emptyBitmap();
    }

    private static Bitmap emptyBitmap() {
        // A transparent DEFAULTSIZE square.
        return Bitmap.createBitmap(DEFAULTSIZE, DEFAULTSIZE, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is returned as it is, not copied.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so each side is at least 1 px: a colour
        // drawable becomes a 1 x 1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
