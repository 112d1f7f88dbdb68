/*
 * Holds one swipe of a touch area and converts it to and from a tagged text. Each tag is read back
 * through FaceUtils.getTagValue, and the entry inside the target tag is JSON handled by
 * AutoSizeHelper. Two swipes occupy the same slot when their level and angle index match, whatever
 * their anchor or entry.
 */
package com.velvenex.face.link.model;

import android.content.Context;

import com.velvenex.face.smartwearapp.FaceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One swipe of a touch area: its slot, given by a level (1 short swipe, 2 long swipe; also called
 * the group) and an angle index (0 straight, 1 and -1 diagonal, 2 and -2 lateral; also called the
 * grid slot), its anchor in percent of the face, and the entry it opens. Serialized as
 * "::level::L::level::::angleindex::A::angleindex::::x::X::x::::y::Y::y::
 * ::positiontype::P::positiontype::::target::<entry>::target::".
 */
public class SwipeGesture {

    String positionType = "";
    /**
     * A new swipe starts as a short straight one (level 1, angle 0). Only the parsing constructor
     * can leave it at 0, when the level tag is missing.
     */
    int level = 1;
    int angleIndex = 0;
    int x = 0;
    int y = 0;
    AutoSizeHelper target;

    public SwipeGesture(AutoSizeHelper target) {
        this.target = target;
    }

    public SwipeGesture(String positionType, AutoSizeHelper icon) {
        this.positionType = positionType;
        this.target = icon;
    }

    /**
     * Reads the text that serialize writes. Missing numbers read as 0 and a missing entry as
     * null.
     */
    public SwipeGesture(Context context, String serialized) {
        positionType = FaceUtils.getTagValue(serialized, "positiontype");
        // Each number goes through toInt, so " 2 " reads as 2 and a missing or malformed tag reads
        // as 0.
        level = toInt(FaceUtils.getTagValue(serialized, "level"));
        angleIndex = toInt(FaceUtils.getTagValue(serialized, "angleindex"));
        x = toInt(FaceUtils.getTagValue(serialized, "x"));
        y = toInt(FaceUtils.getTagValue(serialized, "y"));
        String entry = FaceUtils.getTagValue(serialized, "target");
        // An empty target tag leaves target null, the same result as an entry whose JSON does not
        // parse.
        if (!entry.equals("")) {
            try {
                target = new AutoSizeHelper(new JSONObject(entry));
            } catch (JSONException e) {
                target = null;
            }
        }
    }

    public String serialize() {
        String entry = "";
        // A null target, or one whose toJson throws, writes an empty target tag, which the parsing
        // constructor reads back as null.
        if (target != null) {
            try {
                entry = target.toJson().toString();
            } catch (JSONException e) {
                entry = "";
            }
        }
        return "::level::" + level + "::level::"
                + "::angleindex::" + angleIndex + "::angleindex::"
                + "::x::" + x + "::x::"
                + "::y::" + y + "::y::"
                + "::positiontype::" + positionType + "::positiontype::"
                + "::target::" + entry + "::target::";
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public AutoSizeHelper getTarget() {
        return target;
    }

    public void setIcon(AutoSizeHelper icon) {
        this.target = icon;
    }

    public int getLevel() {
        return level;
    }

    public int getGroup() {
        return getLevel();
    }

    public void setGroup(int group) {
        this.level = group;
    }

    public int getAngleIndex() {
        return angleIndex;
    }

    public int getGridSlot() {
        return getAngleIndex();
    }

    public void setGridSlot(int slot) {
        this.angleIndex = slot;
    }

    public boolean isSameSlot(SwipeGesture other) {
        // x, y, positionType and target play no part: a long diagonal swipe (2, -1) matches any
        // other (2, -1) wherever it is anchored.
        return level == other.getLevel() && angleIndex == other.getAngleIndex();
    }

    private static int toInt(String value) {
        try {
            // trim lets padded values parse, and the catch turns empty or non-numeric text into 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
