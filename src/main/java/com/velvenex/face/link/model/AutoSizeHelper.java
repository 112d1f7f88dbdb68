/*
 * Holds one entry's ref, a payload, its place on the -100..100 grid and its display settings, and
 * converts it to and from JSON. Each constructor sets one payload (task, label or action) or none.
 * The payload accessors check task first, then label, then action, so the first non-null one wins.
 * getIconBitmap chooses between a face preview and loadNamedIcon and then tints the result.
 * parseColor turns the stored colour strings into ints, with a fallback.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

/**
 * One icon or widget entry of a panel: its ref (also the touch-area type "<pt>:<idx>" for area
 * entries) and one payload, a Tasker or face task, a label (widget group, smart group, web page)
 * or an action, with its place on the -100..100 grid, size, colours, label and flags.
 */
public class AutoSizeHelper {

    String iconRef;
    TaskItem task;
    LabelSetting label;
    ActionData action;
    /**
     * x and y run from -100 to 100, with 0 at the centre; ItemWidget turns them into pixel
     * offsets.
     */
    int x = 0;
    int y = 0;
    float size = 40;
    /**
     * Colour strings are kept as given and parsed only when read, so an invalid string is stored
     * and yields the fallback colour.
     */
    String color = "";
    String iconColor = "";
    String backgroundColor = "";
    String labelText = "";
    String labelColor = "#FFFFFF";
    boolean labelEnabled = false;
    boolean hapticFeedback = false;
    boolean alternateLabelLayout = false;
    boolean visible = true;
    boolean active = true;
    boolean linked = false;
    boolean selected = false;
    /**
     * autoSize, widthPercent and heightPercent have no setters here and change only through the
     * JSON constructor.
     */
    boolean autoSize = true;
    float widthPercent = 50;
    float heightPercent = 50;
    String time = "";
    String settings = "";
    /**
     * option is a boxed Boolean, but the code here never leaves it null: the field default and the
     * JSON constructor both assign a value.
     */
    Boolean option = false;

    public AutoSizeHelper(String iconRef, ActionData action) {
        this.iconRef = iconRef;
        this.action = action;
    }

    public AutoSizeHelper(String iconRef, TaskItem task) {
        this.iconRef = iconRef;
        this.task = task;
    }

    public AutoSizeHelper(String iconRef, LabelSetting label) {
        this.iconRef = iconRef;
        this.label = label;
    }

    /**
     * An entry with no payload yet, e.g. the default entry of a new touch area of that type.
     */
    public AutoSizeHelper(String type, boolean visible) {
        // The type is stored as iconRef, so getRef, getIconRef and getAreaType all return it.
        this.iconRef = type;
        this.visible = visible;
    }

    public String getRef() {
        return iconRef;
    }

    public String getIconRef() {
        return getRef();
    }

    public String getAreaType() {
        return getRef();
    }

    /**
     * The name of the payload: the task, the label's target or the action key.
     */
    public String getName() {
        // The order matters when setters have filled more than one payload: a task hides a label,
        // and a label hides an action.
        if (task != null) return task.getTask();
        if (label != null) return label.getName();
        if (action != null) return action.getKey();
        return "";
    }

    public String getIconName() {
        if (task != null) return task.getIcon();
        if (label != null) return label.getIcon();
        // For an action, the key serves as both the name and the icon name.
        if (action != null) return action.getKey();
        return "";
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public float getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * The widget colour as ARGB; white while none is set.
     */
    public int getColor() {
        // "" and any text that Color.parseColor rejects give white.
        return parseColor(color, Color.WHITE);
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * "#RRGGBB", or "nocolore" for the icon's own colours.
     */
    public void setIconColor(String color) {
        this.iconColor = color;
    }

    public void setBackgroundColor(String color) {
        this.backgroundColor = color;
    }

    public String getLabelColorString() {
        return labelColor;
    }

    public String getCurrentColor(Context context) {
        // The context is not read; this returns the stored label colour string.
        return getLabelColorString();
    }

    public void setLabelColor(String color) {
        this.labelColor = color;
    }

    public int getLabelColor() {
        return parseColor(labelColor, Color.WHITE);
    }

    public String getLabel() {
        return labelText;
    }

    public void setLabel(String label) {
        this.labelText = label;
    }

    public boolean isLabelEnabled() {
        return labelEnabled;
    }

    public void setLabelEnabled(boolean enabled) {
        this.labelEnabled = enabled;
    }

    public boolean isHapticFeedback() {
        return hapticFeedback;
    }

    public void setHapticFeedback(boolean enabled) {
        this.hapticFeedback = enabled;
    }

    public boolean isAlternateLabelLayout() {
        return alternateLabelLayout;
    }

    /**
     * The icon picture in the icon colour: a face's preview for a face task, else the picture
     * named by the task, label or action (a label may carry its own Base64 picture). Null when
     * there is none.
     */
    public Bitmap getIconBitmap(Context context) {
        Bitmap icon;
        // A face task with a name uses the task's own bitmap, with black passed to loadBitmap.
        // Every other entry, including a task whose name is null, loads by icon name.
        if (task != null && task.getTask() != null && task.isWatchmakerTask()) {
            icon = task.loadBitmap(context, Color.BLACK);
        } else {
            icon = loadNamedIcon(context, getIconName());
        }
        // Tinting is skipped for "" and "nocolore", and an unparsable colour tints white. For
        // example, iconColor "#FF0000" paints every non-transparent pixel red.
        if (icon != null && !iconColor.equals("") && !iconColor.equals("nocolore")) {
            icon = tint(icon, parseColor(iconColor, Color.WHITE));
        }
        return icon;
    }

    /**
     * The small preview file of the entry's face (every "xml" in the name becomes "jpg").
     */
    public File getIconFile() {
        String name = task != null && task.getTask() != null ? task.getTask() : getIconName();
        // A task named "face1.xml" maps to "face1.jpg" in the preview_small folder. replace
        // changes every "xml", so "xmlface.xml" becomes "jpgface.jpg". With no payload the name is
        // "", and the File is the folder itself.
        return new File(Environment.getExternalStorageDirectory(), "BeautifulWatches/preview_small/" + name.replace("xml", "jpg"));
    }

    /**
     * False for an entry that has no payload yet.
     */
    public boolean hasIcon() {
        // True for any task or label, and true for a standalone entry only when it has an action.
        return !isStandalone() || action != null;
    }

    public boolean isTask() {
        return task != null;
    }

    public boolean isTaskType() {
        return isTask();
    }

    public boolean isLabel() {
        return label != null;
    }

    public boolean isLabelType() {
        return isLabel();
    }

    /**
     * Neither a task nor a label.
     */
    public boolean isStandalone() {
        // An action entry is standalone, and so is an entry with no payload; isGroupType returns
        // the same value.
        return !isTask() && !isLabel();
    }

    public boolean isGroupType() {
        return isStandalone();
    }

    public TaskItem getTaskItem() {
        return task;
    }

    public TaskItem getTask() {
        return getTaskItem();
    }

    public void setTaskItem(TaskItem task) {
        this.task = task;
    }

    public void setTask(TaskItem task) {
        setTaskItem(task);
    }

    public void updateTask(TaskItem task) {
        setTaskItem(task);
    }

    public LabelSetting getLabelSetting() {
        return label;
    }

    public void setLabelSetting(LabelSetting label) {
        this.label = label;
    }

    public void updateLabel(LabelSetting label) {
        setLabelSetting(label);
    }

    public boolean isWidgetPanel() {
        // The constant comes first, so a label with a null type gives false.
        return label != null && "widgetgroup".equals(label.getType());
    }

    public LabelSetting getWidgetPanel() {
        return label;
    }

    /**
     * The settings panel of the entry: a task's own settings view, else its name.
     */
    public View createView(Context context, String parentName) {
        if (task != null) {
            // A task builds its own view and is given this entry. Label, action and empty entries
            // get a plain TextView showing getName(), which is empty for an entry with no payload.
            return task.createItemView(context, parentName, this);
        }
        TextView view = new TextView(context);
        view.setText(getName());
        return view;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public Boolean getOption() {
        return option;
    }

    public boolean isVisible() {
        return visible;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSameWidget(AutoSizeHelper other) {
        // Entries match by ref alone, not by payload or position, and a null ref matches nothing.
        return other != null && iconRef != null && iconRef.equals(other.getRef());
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public float getWidthPercent() {
        return widthPercent;
    }

    public float getHeightPercent() {
        return heightPercent;
    }

    // ---------------------------------------------------------------------------------------
    // text form, kept inside panels and swipe gestures

    JSONObject toJson() throws JSONException {
        // Every field is written, defaults included, so reading the object back restores these
        // same values. Payloads are written only when they are set.
        JSONObject json = new JSONObject()
                .put("iconref", iconRef)
                .put("x", x).put("y", y).put("size", size)
                .put("color", color).put("iconcolor", iconColor).put("bgcolor", backgroundColor)
                .put("label", labelText).put("labelcolor", labelColor)
                .put("labelenabled", labelEnabled).put("haptic", hapticFeedback)
                .put("altlabel", alternateLabelLayout).put("visible", visible).put("active", active)
                .put("linked", linked).put("selected", selected).put("autosize", autoSize)
                .put("width", widthPercent).put("height", heightPercent)
                .put("time", time).put("settings", settings).put("option", option);
        // The task is stored as its serialize() string and the other payloads as nested objects.
        // The JSON constructor reads them back through new TaskItem(String), LabelSetting.fromJson
        // and ActionData.fromJson.
        if (task != null) json.put("task", task.serialize());
        if (label != null) json.put("labelsetting", label.toJson());
        if (action != null) json.put("action", action.toJson());
        return json;
    }

    /**
     * Missing keys fall back to the field defaults: size 40, width and height 50, label colour
     * white, visible, active and autosize true, other strings "" and other flags false.
     */
    AutoSizeHelper(JSONObject json) {
        iconRef = json.optString("iconref");
        x = json.optInt("x");
        y = json.optInt("y");
        size = (float) json.optDouble("size", 40);
        color = json.optString("color");
        iconColor = json.optString("iconcolor");
        backgroundColor = json.optString("bgcolor");
        labelText = json.optString("label");
        labelColor = json.optString("labelcolor", "#FFFFFF");
        labelEnabled = json.optBoolean("labelenabled");
        hapticFeedback = json.optBoolean("haptic");
        alternateLabelLayout = json.optBoolean("altlabel");
        visible = json.optBoolean("visible", true);
        active = json.optBoolean("active", true);
        linked = json.optBoolean("linked");
        selected = json.optBoolean("selected");
        autoSize = json.optBoolean("autosize", true);
        widthPercent = (float) json.optDouble("width", 50);
        heightPercent = (float) json.optDouble("height", 50);
        time = json.optString("time");
        settings = json.optString("settings");
        option = json.optBoolean("option");
        // has() is checked first, so an entry saved without a payload keeps it null.
        if (json.has("task")) task = new TaskItem(json.optString("task"));
        if (json.has("labelsetting")) label = LabelSetting.fromJson(json.optJSONObject("labelsetting"));
        if (json.has("action")) action = ActionData.fromJson(json.optJSONObject("action"));
    }

    // ---------------------------------------------------------------------------------------
    // pictures

    static int parseColor(String color, int fallback) {
        // Any RuntimeException is caught, so bad text, "" or null all give the fallback instead of
        // throwing.
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * A copy of the bitmap painted in one colour where it is not transparent.
     */
    static Bitmap tint(Bitmap bitmap, int color) {
        // The copy is a fresh ARGB_8888 bitmap, so the source bitmap is left unchanged.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps each pixel's alpha and replaces its colour, so transparent areas stay
        // transparent and a half-transparent edge becomes half-transparent colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * A picture by name: Base64 text of 50 characters or more, an asset under "newicons/" (names
     * with a folder, as the icon picker gives them) or "icons/", or a drawable of that name.
     * Null when none is found.
     */
    static Bitmap loadNamedIcon(Context context, String name) {
        if (name == null || name.equals("")) {
            return null;
        }
        // Names of 50 or more characters are read as Base64 picture data and never as file names.
        // Text that is not valid Base64, or that decodes to something other than an image, returns
        // null without trying the other places.
        if (name.length() >= 50) {
            try {
                byte[] bytes = Base64.decode(name, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // The paths are tried in this order, and the first that opens and decodes wins. For
        // "clock" that means "newicons/clock", then "icons/clock", then "icons/clock.png".
        String[] paths = {"newicons/" + name, "icons/" + name, "icons/" + name + ".png"};
        for (String path : paths) {
            try {
                InputStream in = context.getAssets().open(path);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // A file that opens but does not decode moves on to the next path, and finally
                    // closes the stream either way.
                    if (bitmap != null) return bitmap;
                } finally {
                    in.close();
                }
            } catch (java.io.IOException e) {
                // not at this path
            }
        }
        // The drawable name is the part before the last dot, in lower case: "Clock.png" looks up
        // "clock", and "a.b.png" looks up "a.b".
        String resourceName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        int id = context.getResources().getIdentifier(resourceName.toLowerCase(), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and that gives null.
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }
}
