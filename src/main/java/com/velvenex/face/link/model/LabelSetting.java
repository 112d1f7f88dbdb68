/*
 * Holds a label's name, type and icon text and converts them to and from JSON. setIcon, and
 * fromJson through it, turn a null or missing icon into "", so the icon checks never see null.
 */
package com.velvenex.face.link.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "label" payload of an icon: a named target, a widget group, a smart group or a web page,
 * with the icon it shows. An icon text of 50 characters or more is a picture encoded as Base64
 * (a custom icon); an empty one means the default icon.
 */
public class LabelSetting {

    String name;
    String type;
    String icon = "";

    public LabelSetting(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public void setIcon(String icon) {
        this.icon = icon == null ? "" : icon;
    }

    public String getType() {
        return type;
    }

    public boolean hasCustomIcon() {
        // Length alone decides: any text of 50 characters or more counts, whether or not it
        // decodes to a picture.
        return icon.length() >= 50;
    }

    public String getCustomIcon() {
        return icon;
    }

    public boolean hasDefaultIcon() {
        return icon.equals("");
    }

    public String getName() {
        return name;
    }

    String getIcon() {
        return icon;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("type", type).put("icon", icon);
    }

    static LabelSetting fromJson(JSONObject json) {
        // A missing name or type reads as "".
        LabelSetting label = new LabelSetting(json.optString("name"), json.optString("type"));
        label.setIcon(json.optString("icon"));
        return label;
    }
}
