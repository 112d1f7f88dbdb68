/*
 * Splits an action entry on commas once, keeps the first field as key and the second as target,
 * and looks everything else up by resource name when asked. toJson writes only entry and type.
 * fromJson rebuilds key and target by parsing entry again, passing a null context that the
 * constructor never reads.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvenex.face.smartwearapp.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "action" payload of an icon, built from one entry of the action arrays, "key,target,..."
 * (e.g. "gridapps,1,1,1,0,0"), or from a key alone. The second field is the target: "0" phone
 * only, "1" watch only, anything else both. Name, icon and help are looked up by key: the
 * string named key, the picture named key, and the string named key + "tip".
 */
public class ActionData {

    String entry;
    String type;
    String key;
    String target;

    public ActionData(Context context, String entry, String type) {
        this.entry = entry;
        this.type = type;
        String[] fields = entry.split(",");
        key = fields[0].trim();
        // For "gridapps,1,1,1,0,0", key is "gridapps" and target is "1". An entry of "gridapps"
        // alone gives target "".
        target = fields.length > 1 ? fields[1].trim() : "";
    }

    public ActionData(String key, Context context) {
        // Here the key is used as the whole entry, so a key that contains commas is split like an
        // entry.
        this(context, key, "action");
    }

    public String getKey() {
        return key;
    }

    public String getTarget() {
        return target;
    }

    /**
     * The string resource named by the key, or the key itself when there is none.
     */
    public String getName(Context context) {
        String name = lookupString(context, key);
        return name.equals("") ? key : name;
    }

    public String getName() {
        // Uses the application context kept in MyApp, so callers need no context of their own.
        return getName(MyApp.appContext);
    }

    /**
     * The picture named key + suffix tinted with color, or fallback when there is none.
     */
    public Bitmap getIcon(Context context, int color, String suffix, Bitmap fallback) {
        Bitmap icon = AutoSizeHelper.loadNamedIcon(context, key + suffix);
        return icon == null ? fallback : AutoSizeHelper.tint(icon, color);
    }

    /**
     * "" when the action has no help text.
     */
    public String getHelp(Context context) {
        return lookupString(context, key + "tip");
    }

    public String getHelpTitle(Context context) {
        return getName(context);
    }

    public String getHelpMessage(Context context) {
        return getHelp(context);
    }

    private static String lookupString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string of that name exists, and that maps to "".
        return id == 0 ? "" : context.getString(id);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("entry", entry).put("type", type);
    }

    static ActionData fromJson(JSONObject json) {
        return new ActionData(null, json.optString("entry"), json.optString("type"));
    }
}
