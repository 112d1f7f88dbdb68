/*
 * Models a rectangular touch area on a watch face that owns a list of swipe gestures, with
 * position and size kept as percentages of the face. `location` holds "x;y", `size` holds
 * "width;height", and `type` holds "positionType:positionIndex". New areas are built from the
 * type: initSizes, then initPositions (which reads the size), then resetItems and updatePositions.
 * Saved areas are rebuilt by parsing the `::name::value::name::` string that serialize writes.
 * Each edit (moveBy, resizeBy, addItem, resetItems) ends in updatePositions, so every gesture
 * stays on the area's inner anchor point.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class SwipeArea {
    /**
     * Degrees between neighbouring angle indices in getAngleForIndex.
     */
    int angleStep = 45;
    /**
     * Offset of the gesture anchor in quarters of the area's width, set by updateGridSize.
     */
    int columns;
    int rows;
    /**
     * Held as "positionType:positionIndex", e.g. "2:1"; each part is parsed with Integer.parseInt,
     * so both must be numeric.
     */
    String type;
    /**
     * Selection state as "1" or "0"; only "1" counts as selected.
     */
    String selectedFlag;
    ArrayList<SwipeGesture> swipeItems;
    String tag;
    /**
     * "x;y" of the top-left corner in percent of the face (0..100 spans the face); null or ""
     * reads as 0;0.
     */
    String location;
    /**
     * "width;height" in percent of the face; null or "" reads as 0 for both.
     */
    String size;
    String swipe;
    String vibrate;
    /**
     * Flags kept as strings; isEnabled and isShown treat only "1" as true.
     */
    String enabled;
    String shown;
    String angle;
    private String areaTag = "ItemTouchArea";

    /**
     * Builds a fresh area whose only gesture comes from the given helper.
     */
    public SwipeArea(Context context, AutoSizeHelper item) {
        tag = FaceUtils.newTag();
        type = item.getAreaType();
        // Must run before initPositions, which centres the area using the width and height set
        // here.
        initSizes(context);
        initPositions(context, false);
        resetItems(item);
        updatePositions();
        swipe = "30";
        vibrate = "1";
        enabled = "1";
        shown = "1";
        selectedFlag = "0";
    }

    /**
     * Same path as the helper constructor, but the single gesture comes from a default helper
     * built from the type.
     */
    public SwipeArea(Context context, String type) {
        tag = FaceUtils.newTag();
        this.type = type;
        initSizes(context);
        initPositions(context, false);
        AutoSizeHelper defaultItem = new AutoSizeHelper(type, true);
        resetItems(defaultItem);
        updatePositions();

        swipe = "30";
        vibrate = "1";
        enabled = "1";
        shown = "1";
        selectedFlag = "0";


    }

    /**
     * Parses a string produced by serialize; each field is read by its tag name.
     */
    public SwipeArea(String item, Context context) {

        tag = FaceUtils.getTagValue(item, "tag");
        type = FaceUtils.getTagValue(item, "type");
        location = FaceUtils.getTagValue(item, "location");
        size = FaceUtils.getTagValue(item, "size");
        swipe = FaceUtils.getTagValue(item, "swipe");
        vibrate = FaceUtils.getTagValue(item, "vibrate");
        enabled = FaceUtils.getTagValue(item, "enabled");
        shown = FaceUtils.getTagValue(item, "shown");
        selectedFlag = FaceUtils.getTagValue(item, "isselected");
        angle = FaceUtils.getTagValue(item, "angle");
        String swipeItemsList = FaceUtils.getTagValue(item, "itemSwipeList");
        swipeItems = new ArrayList<SwipeGesture>();
        // An empty list leaves the area with no gestures; otherwise the entries are split on the
        // same separator that serialize joins with.
        if (!swipeItemsList.equals("")) {
            String[] items = FaceUtils.splitBy(swipeItemsList, "::itemswipe::");
            for (int j = 0; j < items.length; j++) {
                SwipeGesture gesture = new SwipeGesture(context, items[j]);
                swipeItems.add(gesture);
            }
            if (angle.equals("")) {
                getBaseAngle();
            }
        }

    }

    /**
     * Replaces null fields with "" on the object itself before writing, so later calls and
     * isSameAs see "" rather than null. Fields are written in a fixed order, with the gesture list
     * last.
     */
    public String serialize() {
        if (this.tag == null) {
            this.tag = "";
        }
        if (this.type == null) {
            this.type = "";
        }
        if (this.location == null) {
            this.location = "";
        }
        if (this.size == null) {
            this.size = "";
        }
        if (this.swipe == null) {
            this.swipe = "";
        }
        if (this.vibrate == null) {
            this.vibrate = "";
        }
        if (this.enabled == null) {
            this.enabled = "";
        }
        if (this.shown == null) {
            this.shown = "";
        }
        if (this.angle == null) {
            this.angle = "";
        }

        String result = "";
        result = result + "::tag::" + tag + "::tag::";
        result = result + "::type::" + type + "::type::";
        result = result + "::location::" + location + "::location::";
        result = result + "::size::" + size + "::size::";
        result = result + "::swipe::" + swipe + "::swipe::";
        result = result + "::vibrate::" + vibrate + "::vibrate::";
        result = result + "::enabled::" + enabled + "::enabled::";
        result = result + "::shown::" + shown + "::shown::";
        result = result + "::angle::" + angle + "::angle::";
        result = result + "::isselected::" + selectedFlag + "::isselected::";
        String swipeItemsList = "";
        if (swipeItems != null) {
            if (swipeItems.size() > 0) {
                for (SwipeGesture item : swipeItems) {
                    // Each gesture serializes itself; appendItem joins the results with the
                    // "::itemswipe::" separator that the string constructor splits on.
                    swipeItemsList = FaceUtils.appendItem(swipeItemsList, "::itemswipe::", item.serialize());
                }
            }
        }
        result = result + "::itemSwipeList::" + swipeItemsList + "::itemSwipeList::";

        return result;
    }

    /**
     * Collects the names of widget panels targeted by any gesture, joined with "::widgetpanel::";
     * returns "" when there are none.
     */
    public String getPanelNames() {
        String panelName = "";
        if (swipeItems != null) {
            if (swipeItems.size() > 0) {
                for (SwipeGesture item : swipeItems) {
                    if (item.getTarget().isWidgetPanel()) {
                        panelName = FaceUtils.appendEntry(panelName, "::widgetpanel::", item.getTarget().getWidgetPanel().getName());
                    }
                }
            }
        }
        return panelName;
    }

    /**
     * Walks the list backwards so removing index i never shifts an element that has not been
     * checked yet. Removes every gesture whose widget-panel target has this name, and returns true
     * if at least one was removed.
     */
    public Boolean removeByName(String name) {
        Boolean found = false;
        if (swipeItems != null) {
            if (swipeItems.size() > 0) {
                for (int i = swipeItems.size() - 1; i >= 0; i--) {
                    if (swipeItems.get(i).getTarget().isWidgetPanel()) {
                        if (swipeItems.get(i).getTarget().getWidgetPanel().getName().equals(name)) {
                            found = true;
                            swipeItems.remove(i);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Puts every gesture on one anchor point: x + columns·width/4, y + rows·height/4. Example:
     * type "2:1" at x=85, y=-10, size 30×20 gives columns 1, rows 2, so px = 85+7.5 = 92.5 and py
     * = -10+10 = 0, truncated to (92, 0). Needs a non-null gesture list.
     */
    public void updatePositions() {
        updateGridSize();

        float px = getX();
        // The cast makes the division float, so 1·30/4 gives 7.5 instead of 7.
        float sx = (float) columns * getWidth() / 4;
        px = px + sx;
        float py = getY();
        float sy = (float) rows * getHeight() / 4;
        py = py + sy;
        for (SwipeGesture item : swipeItems) {
            item.setPosition((int) px, (int) py);
        }
    }

    // anchor of the swipe items inside the area, in quarters of its width and height
    public void updateGridSize() {
        // Each edge or corner type gets the quarter point on the side of the area facing the face
        // centre. Top edge (1) gets 2,3 and left edge (4) gets 3,2; top-right corner (5) gets 1,3.
        // Types outside 1..8 keep the previous values.
        int pt = Integer.parseInt(getPositionType());
        switch (pt) {
            case 1:
                columns = 2;
                rows = 3;
                break;
            case 2:
                columns = 1;
                rows = 2;
                break;
            case 3:
                columns = 2;
                rows = 1;
                break;
            case 4:
                columns = 3;
                rows = 2;
                break;
            case 5:
                columns = 1;
                rows = 3;
                break;
            case 6:
                columns = 1;
                rows = 1;
                break;
            case 7:
                columns = 3;
                rows = 1;
                break;
            case 8:
                columns = 3;
                rows = 3;
                break;
        }

    }

    public String getPositionType() {
        // Part of `type` before the first ':'; getPositionIndex reads the part after it and throws
        // ArrayIndexOutOfBoundsException if there is no ':'.
        return type.split(":")[0];
    }

    public String getPositionIndex() {
        return type.split(":")[1];
    }

    public ArrayList<SwipeGesture> getItems() {
        return swipeItems;
    }

    /**
     * r is the level and s is the angle index. When several gestures match, the last one wins;
     * returns null when none match.
     */
    public SwipeGesture findItem(int r, int s) {
        SwipeGesture itemFound = null;
        if (swipeItems.size() > 0) {
            for (SwipeGesture item : swipeItems) {
                Boolean matches = item.getAngleIndex() == s & item.getLevel() == r;
                if (matches) {
                    itemFound = item;
                }
            }
        }
        return itemFound;
    }

    // slot number -> (level, angle index)
    public SwipeGesture findItemBySlot(int slot) {
        // Slot 2 is the only level-2 slot; slots outside 1..6 return null.
        SwipeGesture itemFound = null;
        switch (slot) {
            case 1:
                itemFound = findItem(1, 0);
                break;
            case 2:
                itemFound = findItem(2, 0);
                break;
            case 3:
                itemFound = findItem(1, 2);
                break;
            case 4:
                itemFound = findItem(1, -2);
                break;
            case 5:
                itemFound = findItem(1, 1);
                break;
            case 6:
                itemFound = findItem(1, -1);
                break;
        }
        return itemFound;
    }

    /**
     * Swaps in the new gesture at the index of the last gesture with the same level and angle
     * index, so list order is kept. If nothing matches, the item is not added.
     */
    public void replaceItem(SwipeGesture item) {
        if (swipeItems.size() > 0) {
            int ind = 0;
            int indexFound = -1;
            for (SwipeGesture tmp : swipeItems) {
                Boolean sameAngle = tmp.getAngleIndex() == item.getAngleIndex();
                if ((tmp.getLevel() == item.getLevel()) & sameAngle) {
                    indexFound = ind;
                }
                ind++;
            }

            if (indexFound > -1) {
                swipeItems.remove(indexFound);
                swipeItems.add(indexFound, item);
            }
        }
    }

    /**
     * Removes only the last gesture with the same level and angle index, unlike addItem, which
     * drops every gesture in the same slot.
     */
    public void removeItem(SwipeGesture item) {
        if (swipeItems.size() > 0) {
            int ind = 0;
            int indexFound = -1;
            for (SwipeGesture tmp : swipeItems) {
                Boolean sameAngle = tmp.getAngleIndex() == item.getAngleIndex();
                if ((tmp.getLevel() == item.getLevel()) & sameAngle) {
                    indexFound = ind;
                }
                ind++;
            }

            if (indexFound > -1) {
                swipeItems.remove(indexFound);
            }
        }
    }

    public int getBaseAngle() {
        return computeAngle();
    }

    /**
     * Base angle plus 45° per index; only results above 360 wrap. Example: type 1 (base 270) with
     * r=2 gives 360, and r=3 gives 405−360 = 45. Results below 0 are returned as they are.
     */
    public int getAngleForIndex(int r) {
        int baseAngle = getBaseAngle();
        int angle = baseAngle + angleStep * r;
        if (angle > 360) {
            angle = angle - 360;
        }
        return angle;
    }

    /**
     * Compares full serialized forms, so tag, selection and every gesture must match. Both areas
     * have their null fields turned into "" as a side effect.
     */
    public Boolean isSameAs(SwipeArea area) {
        return serialize().equals(area.serialize());
    }

    public Boolean hasSameTag(SwipeArea area) {
        return getTag().equals(area.getTag());
    }

    /**
     * Discards all gestures, keeps one built from the helper, and moves it to the anchor.
     */
    public void resetItems(AutoSizeHelper item) {
        swipeItems = new ArrayList<SwipeGesture>();
        SwipeGesture swipeItem = new SwipeGesture(item);
        swipeItems.add(swipeItem);
        updatePositions();
    }

    /**
     * Drops every gesture occupying the same slot as the new one (as isSameSlot decides), appends
     * the new one at the end, then re-anchors all of them.
     */
    public void addItem(SwipeGesture item) {

        for (int i = swipeItems.size() - 1; i >= 0; i--) {
            SwipeGesture p = swipeItems.get(i);
            if (p.isSameSlot(item)) {
                swipeItems.remove(i);
            }
        }
        swipeItems.add(item);
        updatePositions();
    }

    public Boolean isSelected() {
        Boolean isselected = false;
        if (selectedFlag != null) {
            isselected = selectedFlag.equals("1");
        }
        return isselected;
    }

    public void setSelected(Boolean s) {
        selectedFlag = s ? "1" : "0";
    }

    public void setShown(Boolean s) {
        shown = s ? "1" : "0";
    }

    public Boolean isShown() {
        Boolean result = false;
        if (shown != null) {
            result = shown.equals("1");
        }
        return result;
    }

    public Boolean isEnabled() {
        Boolean result = false;
        if (enabled != null) {
            result = enabled.equals("1");
        }
        return result;
    }

    public void setEnabled(Boolean s) {
        enabled = s ? "1" : "0";
    }

    /**
     * Clamps the area so its centre stays within 0..100 on each axis: x ranges from -width/2 to
     * 100-width/2. Example: width 30 at x=80 moved by +20 gives 100, which is clamped to 85.
     * Integer division halves odd sizes downward.
     */
    public void moveBy(Context context, int x, int y) {
        int ix = getX();
        int iy = getY();
        ix = ix + x;
        if (ix > (100 - getWidth() / 2)) {
            ix = 100 - getWidth() / 2;
        }
        if (ix < (-getWidth() / 2)) {
            ix = -getWidth() / 2;
        }
        iy = iy + y;
        if (iy > (100 - getHeight() / 2)) {
            iy = 100 - getHeight() / 2;
        }

        if (iy < (-getHeight() / 2)) {
            iy = -getHeight() / 2;
        }
        setX(ix);
        setY(iy);
        updatePositions();
    }

    /**
     * Grows or shrinks by the deltas with a minimum of 10 per side, then shifts by half the
     * requested delta so the centre stays put. Example: width 30 +10 gives 40 and moves x by -5.
     */
    public void resizeBy(Context context, int x, int y) {
        int ix = getWidth();
        int iy = getHeight();
        ix = ix + x;
        if (ix < 10) {
            ix = 10;
        }

        iy = iy + y;
        if (iy < 10) {
            iy = 10;
        }

        setWidth(ix);
        setHeight(iy);
        moveBy(context, -x / 2, -y / 2);
    }

    /**
     * Side-edge types 2 and 4 are 20 wide × 30 tall, while types 1 and 3 keep 30×20. Corner types
     * (5 and up) are square at 40, or 50 on round screens. Types below 1 get 0×0.
     */
    public void initSizes(Context context) {
        int pt = Integer.parseInt(getPositionType());
        float h = 20;
        float w = 30;
        float smb_long = 40;
        if (FaceUtils.isRoundScreen(context)) {
            smb_long = 50;
        }
        if (pt < 5) {
            switch (pt) {
                case 1:
                case 3:
                    break;
                case 2:
                    h = 30;
                    w = 20;
                    break;
                case 4:
                    h = 30;
                    w = 20;
                    break;
                default:
                    w = 0;
                    h = 0;
                    break;
            }
        } else {
            w = smb_long;
            h = smb_long;
        }
        // Height is set first: with no size yet, setHeight yields "100;h", and setWidth then
        // replaces the 100.
        setHeight((int) h);
        setWidth((int) w);
    }

    /**
     * Centres the area on a point of its edge or corner. positionIndex 1..3 picks 25/50/75 percent
     * along the edge, or 33/50/66 in compact mode or on round screens. Types 1 and 2 run low to
     * high; the other types run in reverse. Example: "1:1" at 30×20 gives p1=25, x = 25−15 = 10, y
     * = −10. Corner types ignore p1.
     */
    public void initPositions(Context context, Boolean isright) {
        int pt = Integer.parseInt(getPositionType());
        int ipos = Integer.parseInt(getPositionIndex());
        FaceUtils.logInt(context, areaTag, "ipos", ipos);
        float areaHeight = getHeight();
        float areaWidth = getWidth();

        float u25 = 25;
        float u75 = 75;
        // Non-short-circuit `|`, so isRoundScreen is evaluated even in compact mode.
        if (FaceUtils.isCompactMode() | FaceUtils.isRoundScreen(context)) {
            u25 = 33;
            u75 = 66;
        }
        float p1 = 0;

        if (pt < 3) {
            switch (ipos) {
                case 1:
                    p1 = u25;
                    break;
                case 2:
                    p1 = 50;
                    break;
                case 3:
                    p1 = u75;
                    break;

            }
        } else {
            switch (ipos) {
                case 1:
                    p1 = u75;
                    break;
                case 2:
                    p1 = 50;
                    break;
                case 3:
                    p1 = u25;
                    break;

            }
        }
        FaceUtils.logFloat(context, areaTag, "dpos", p1);
        FaceUtils.logFloat(context, areaTag, "l", areaWidth);
        float row = areaHeight / 2;
        float x = 0;
        float y = 0;
        switch (pt) {
            case 1:
                x = p1 - areaWidth / 2;
                y = -row;
                break;
            case 2:
                y = p1 - row;
                x = 100 - (areaWidth / 2);
                break;
            case 3:
                x = p1 - areaWidth / 2;
                // With a flat-bottomed screen, bottom-edge areas are centred on 90 instead of 100.
                if (FaceUtils.hasFlatBottom(context)) {
                    y = 90 - (row);
                } else {
                    y = 100 - (row);
                }
                break;
            case 4:
                y = p1 - row;
                x = -areaWidth / 2;
                break;
            case 5:
                x = 100 - areaWidth / 2;
                y = -areaHeight / 2;
                break;
            case 6:
                x = 100 - areaWidth / 2;
                y = 100 - areaHeight / 2;
                break;
            case 7:
                x = -areaWidth / 2;
                y = 100 - areaHeight / 2;
                break;
            case 8:
                x = -areaWidth / 2;
                y = -areaHeight / 2;
                break;
        }
        FaceUtils.logFloat(context, areaTag, "setAreaPositionforType x", x);
        FaceUtils.logFloat(context, areaTag, "setAreaPositionforType y", y);
        setX((int) x);
        setY((int) y);
        if (isright) {
        }
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    /**
     * First field of `location`; getY reads the second. Both return 0 when location is null or "".
     */
    public int getX() {
        int value = 0;
        if (location != null) {
            if (!location.equals("")) {
                value = Integer.parseInt(location.split(";")[0]);
            }
        }

        return value;
    }

    public int getY() {
        int value = 0;
        if (location != null) {
            if (!location.equals("")) {
                value = Integer.parseInt(location.split(";")[1]);
            }
        }
        return value;
    }

    public int getWidth() {
        int value = 0;
        if (size != null) {
            if (!size.equals("")) {
                value = Integer.parseInt(size.split(";")[0]);
            }
        }

        return value;
    }

    public int getHeight() {
        int value = 0;
        if (size != null) {
            if (!size.equals("")) {
                value = Integer.parseInt(size.split(";")[1]);
            }
        }
        return value;
    }

    /**
     * On a null or empty location this starts from "0;0", so the other coordinate becomes 0 until
     * it is set.
     */
    public void setX(int x) {
        if (location == null) {
            location = "0;0";
        }
        if (location.equals("")) {
            location = "0;0";
        }
        String y = location.split(";")[1];
        location = String.valueOf(x) + ";" + y;
    }

    public void setY(int y) {
        if (location == null) {
            location = "0;0";
        }
        if (location.equals("")) {
            location = "0;0";
        }
        String x = location.split(";")[0];
        location = x + ";" + String.valueOf(y);
    }

    /**
     * On a null or empty size this starts from "100;100", so the other dimension reads 100 until
     * it is set.
     */
    public void setWidth(int width) {
        if (size == null) {
            size = "100;100";
        }
        if (size.equals("")) {
            size = "100;100";
        }
        String height = size.split(";")[1];
        size = String.valueOf(width) + ";" + height;
    }

    public void setHeight(int height) {
        if (size == null) {
            size = "100;100";
        }
        if (size.equals("")) {
            size = "100;100";
        }
        String width = size.split(";")[0];
        size = width + ";" + String.valueOf(height);
    }

    /**
     * Builds the editor view, scaling percents to pixels by areaSize. Example: width 30 with
     * areaSize 400 gives 120 px, and x=10 gives a 40 px left margin. An empty location is
     * rewritten to "0;0" first.
     */
    public RelativeLayout createView(final Context context, float areaSize) {
        if (location.equals("")) {
            location = "0;0";
        }
        FaceUtils.logInfo(context, areaTag, "location", location);
        LayoutInflater mCurrentLayoutInflater = LayoutInflater.from(context);
        float height = (getHeight() * areaSize) / 100;
        float width = (getWidth() * areaSize) / 100;

        RelativeLayout layout = (RelativeLayout) mCurrentLayoutInflater.inflate(R.layout.area_layout, null, false);
        RelativeLayout rectTouchLayout = (RelativeLayout) layout.findViewById(R.id.touch);
        // Background colour is applied only when area highlighting is enabled: yellow when
        // selected, light grey otherwise.
        if (FaceUtils.isAreaHighlightEnabled(context)) {
            if (isSelected()) {
                rectTouchLayout.setBackgroundColor(Color.YELLOW);
            } else {
                rectTouchLayout.setBackgroundColor(Color.LTGRAY);
            }
        }


        rectTouchLayout = (RelativeLayout) layout.findViewById(R.id.touch);
        FaceUtils.logFloat(context, areaTag, "height", height);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        float px = getX() / 100f;
        px = px * areaSize;
        float py = getY() / 100f;
        py = py * areaSize;
        FaceUtils.logFloat(context, areaTag, " x", px);
        FaceUtils.logFloat(context, areaTag, "y", py);
        params.setMargins((int) px, (int) py, 0, 0);
        rectTouchLayout.setLayoutParams(params);
        rectTouchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaceUtils.logInfo(context, areaTag, "onClick", "onClick");
                // Tells the swipe-area editor fragment to select the area carrying this tag.
                FaceUtils.sendFragmentMessage(context, "SetSwipeAreaFragment", "Message", "selectme", "tag", tag);

            }
        });


        return layout;
    }

    /**
     * Watch-side view: only the size is applied (no margins), and the root is tagged with the area
     * tag so it can be looked up. Unlike createView, the colour is always set: yellow when
     * selected, white otherwise.
     */
    public RelativeLayout createWatchView(final Context context, float areaSize) {
        if (location.equals("")) {
            location = "0;0";
        }
        FaceUtils.logInfo(context, areaTag, "location", location);
        LayoutInflater mCurrentLayoutInflater = LayoutInflater.from(context);
        float height = (getHeight() * areaSize) / 100;
        float width = (getWidth() * areaSize) / 100;

        RelativeLayout layout = (RelativeLayout) mCurrentLayoutInflater.inflate(R.layout.area_layout_watch, null, false);
        RelativeLayout rectTouchLayout = (RelativeLayout) layout.findViewById(R.id.touch);
        FaceUtils.logFlag(context, areaTag, "isselected", isSelected());
        if (isSelected()) {
            rectTouchLayout.setBackgroundColor(Color.YELLOW);
        } else {
            rectTouchLayout.setBackgroundColor(Color.WHITE);
        }

        rectTouchLayout = (RelativeLayout) layout.findViewById(R.id.touch);
        rectTouchLayout.getLayoutParams().height = (int) height;
        rectTouchLayout.getLayoutParams().width = (int) width;
        layout.setTag(tag);

        return layout;
    }

    /**
     * Fixed base angle per position type; type 4 and any unlisted type fall through to 0.
     */
    public int computeAngle() {
        int angle = 0;
        int pt = Integer.parseInt(getPositionType());
        switch (pt) {
            case 1:
                angle = 270;
                break;
            case 2:
                angle = 180;
                break;
            case 3:
                angle = 90;
                break;
            case 5:
                angle = 225;
                break;
            case 6:
                angle = 135;
                break;
            case 7:
                angle = 45;
                break;
            case 8:
                angle = 315;
                break;
        }
        return angle;

    }

}
