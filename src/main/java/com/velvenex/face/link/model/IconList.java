/*
 * Keeps one panel's entries in step across three forms: the raw JSON array read from storage or a
 * group's data, the parsed list that getItems builds on its first call, and the views drawn into a
 * RelativeLayout. Every accessor goes through getItems, so pendingItems is parsed once and then
 * dropped, and later edits work on the live list. Edits given a Context write the whole panel back
 * with store and then redraw through refresh. Redrawing does nothing until createView or getView
 * has built a container, and that container fills itself again after each size change.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.PhoneActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One panel: an ordered list of entries with its ref, drawn as icons placed on a square whose
 * sides run from -100 to 100 (an entry's size is in the same units). A panel is kept inside its
 * group's data and also on its own under the preference "IconsData" + ref, written by every
 * change that is given a Context.
 */
public class IconList {

    /**
     * Prefix of the per-panel preference key; SmartGroup.removeSubPanel deletes keys built from
     * the same prefix, so the two must stay the same.
     */
    static final String STORE_KEY = "IconsData";

    String ref;
    String title = "";
    boolean shown = true;
    String layout = "";
    /**
     * A panel read from JSON starts with this list empty and its data in pendingItems, so read
     * entries through getItems, never this field directly.
     */
    List<AutoSizeHelper> items = new ArrayList<AutoSizeHelper>();
    // entries read from a group's data, parsed on first use
    JSONArray pendingItems;

    /**
     * Set by buildView for the latest view only: the container drawn into, the Context its
     * children are made with, and whether taps go to the phone editor or act on the watch.
     */
    private RelativeLayout container;
    private Context viewContext;
    private boolean phoneView;

    /**
     * A new empty panel, shown or hidden.
     */
    public IconList(boolean shown, String ref) {
        this.shown = shown;
        this.ref = ref;
    }

    /**
     * The panel stored under ref; empty when none is.
     */
    public IconList(Context context, String ref, boolean shown) {
        this.ref = ref;
        this.shown = shown;
        // A missing key and an empty stored string both give the empty default, so the panel
        // starts with no entries, no title and no layout.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(STORE_KEY + ref, "");
        if (!stored.equals("")) {
            try {
                JSONObject json = new JSONObject(stored);
                title = json.optString("title");
                layout = json.optString("layout");
                pendingItems = json.optJSONArray("items");
            } catch (JSONException e) {
                // Text that is not valid JSON leaves the panel empty, with title and layout still
                // "".
                pendingItems = null;
            }
        }
    }

    /**
     * Reads one element of the array a SmartGroup keeps in its panel data; missing fields give an
     * empty ref, title and layout, and a shown panel.
     */
    IconList(JSONObject json) {
        ref = json.optString("ref");
        title = json.optString("title");
        shown = json.optBoolean("shown", true);
        layout = json.optString("layout");
        pendingItems = json.optJSONArray("items");
    }

    public List<AutoSizeHelper> getItems() {
        // Parses on the first call after loading, skipping elements that are not objects, then
        // clears pendingItems so every later call returns the same live list; changing the
        // returned list changes the panel.
        if (pendingItems != null) {
            items = new ArrayList<AutoSizeHelper>();
            for (int i = 0; i < pendingItems.length(); i++) {
                JSONObject entry = pendingItems.optJSONObject(i);
                if (entry != null) items.add(new AutoSizeHelper(entry));
            }
            pendingItems = null;
        }
        return items;
    }

    public String getRef() {
        return ref;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHidden() {
        return !shown;
    }

    /**
     * True once a layout ("round" or "square") has placed the entries, or when there is nothing
     * to place.
     */
    public boolean isInitialized() {
        // getItems is called so that a panel still holding raw entries counts them.
        return !layout.equals("") || getItems().isEmpty();
    }

    /**
     * Reads the entries the panel came with.
     */
    public void load(Context context) {
        getItems();
    }

    /**
     * Reads the entries, then places them for the layout type: "round" on a circle, "square" on
     * a grid, "" where they are.
     */
    public void loadItems(Context context, String layoutType) {
        load(context);
        List<AutoSizeHelper> list = getItems();
        int count = list.size();
        if (layoutType.equals("round") || layoutType.equals("square")) {
            // Square grid: 5 entries give columns = ceil(sqrt 5) = 3 and rows = (5 + 2) / 3 = 2;
            // zero entries give 0 columns, and rows skips the division.
            int columns = (int) Math.ceil(Math.sqrt(count));
            int rows = columns == 0 ? 0 : (count + columns - 1) / columns;
            for (int i = 0; i < count; i++) {
                double px;
                double py;
                if (layoutType.equals("round")) {
                    // Entries go clockwise from the top on a circle of radius 60; with 4 entries,
                    // i = 1 gives angle pi/2 and so (60, 0). A single entry sits at the centre.
                    double angle = 2 * Math.PI * i / count;
                    px = count == 1 ? 0 : 60 * Math.sin(angle);
                    py = count == 1 ? 0 : -60 * Math.cos(angle);
                } else {
                    // Columns and rows spread evenly from -60 to 60; with 3 columns, column 1
                    // gives -60 + 120 * 1 / 2 = 0. A lone column or row is centred.
                    px = columns == 1 ? 0 : -60 + 120.0 * (i % columns) / (columns - 1);
                    py = rows == 1 ? 0 : -60 + 120.0 * (i / columns) / (rows - 1);
                }
                // Positions snap to the nearest 10: 42.4 becomes round(4.24) * 10 = 40.
                list.get(i).setPosition(Math.round((float) px / 10) * 10, Math.round((float) py / 10) * 10);
            }
            // Recording the type makes isInitialized true; any other type leaves positions and
            // layout as they were.
            layout = layoutType;
        }
        // Stored and redrawn for every layout type, including types that place nothing.
        store(context);
        refresh();
    }

    public void add(Context context, AutoSizeHelper item, Boolean fromLink) {
        // The ref is not checked, so adding an entry whose ref is already present gives two
        // entries with that ref.
        item.setLinked(fromLink);
        getItems().add(item);
        store(context);
        refresh();
    }

    public void remove(String ref) {
        List<AutoSizeHelper> list = getItems();
        // Drops every entry with this ref, walking backwards so that removals don't shift indexes
        // not yet visited; it redraws but stores only through removeIcon with save true.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (ref.equals(list.get(i).getRef())) list.remove(i);
        }
        refresh();
    }

    public void removeIcon(Context context, String ref, boolean save) {
        remove(ref);
        if (save) store(context);
    }

    public void saveIcon(Context context, AutoSizeHelper item) {
        saveIcon(context, item, false);
    }

    /**
     * Replaces the entry with the same ref; a new entry is added only when force is true.
     */
    public void saveIcon(Context context, AutoSizeHelper item, Boolean force) {
        List<AutoSizeHelper> list = getItems();
        // The lookup is by ref; without force an unknown ref changes nothing, but the panel is
        // still stored and redrawn.
        int index = indexOf(item.getRef());
        if (index >= 0) {
            list.set(index, item);
        } else if (force) {
            list.add(item);
        }
        store(context);
        refresh();
    }

    public void moveIcon(Context context, String ref, int x, int y) {
        AutoSizeHelper item = find(ref);
        // x and y are in the square's -100..100 units that fillView maps onto the view; an unknown
        // ref only stores and redraws.
        if (item != null) item.setPosition(x, y);
        store(context);
        refresh();
    }

    /**
     * The size is in grid units, whatever the height of the preview it is shown in.
     */
    public void resizeIcon(Context context, String ref, float screenHeight, int size) {
        AutoSizeHelper item = find(ref);
        if (item != null) item.setSize(size);
        store(context);
        refresh();
    }

    /**
     * Changes the size of every entry by delta, down to 10 at least.
     */
    public void resizeGroup(Context context, int delta) {
        for (AutoSizeHelper item : getItems()) {
            // The size is truncated to int before delta is added: size 15 with delta -10 gives
            // max(10, 5) = 10.
            item.setSize(Math.max(10, (int) item.getSize() + delta));
        }
        store(context);
        refresh();
    }

    public void setIconVisibility(Context context, String ref, Boolean visible) {
        AutoSizeHelper item = find(ref);
        if (item != null) item.setVisible(visible);
        store(context);
        refresh();
    }

    // ---------------------------------------------------------------------------------------
    // redraw on events: the drawn icons are rebuilt, for events that name something only when an
    // entry matches the name (entry ref, name or icon name)

    public void refresh() {
        // fillView returns at once until a view has been built.
        fillView();
    }

    public void refreshIcons(Context context) {
        refresh();
    }

    public void update(Context context) {
        refresh();
    }

    public void updateApp(Context context, String app) {
        refreshMatching(app);
    }

    public void updateAppIcon(Context context, String app) {
        updateApp(context, app);
    }

    public void updateWeather(Context context, String data) {
        // Redraws every time, whatever the data.
        refresh();
    }

    public void updateWeatherIcon(Context context, String data) {
        updateWeather(context, data);
    }

    public void updateFolderIcon(Context context, String file) {
        refreshMatching(file);
    }

    public void updateDigitalClock(Context context) {
        refresh();
    }

    public void updateSos(Context context) {
        refresh();
    }

    public void updateContact(Context context, String contact) {
        refreshMatching(contact);
    }

    public void updateHarmonyActivities(Context context) {
        refresh();
    }

    public void updateIconBitmap(Context context, String file) {
        refreshMatching(file);
    }

    public void updateLastPhoneApp(Context context) {
        refresh();
    }

    public void updateAvatar(Context context, String file) {
        refreshMatching(file);
    }

    public void updateAnyPng(Context context) {
        refresh();
    }

    public void updateLocalWidgets(Context context) {
        refresh();
    }

    public void updateQuickSettings(Context context, String data) {
        refresh();
    }

    public void updateBadges(Context context) {
        refresh();
    }

    public void updateSmartGroups(Context context) {
        refresh();
    }

    public void updateIcon(Context context, String iconRef) {
        refreshMatching(iconRef);
    }

    public void updateIconView(Context context, String ref) {
        refreshMatching(ref);
    }

    public void updateIconByTag(Context context, String tag) {
        refreshMatching(tag);
    }

    private void refreshMatching(String name) {
        // Redraws once when any entry's ref, name or icon name equals name; the first match ends
        // the scan.
        for (AutoSizeHelper item : getItems()) {
            if (name.equals(item.getRef()) || name.equals(item.getName()) || name.equals(item.getIconName())) {
                refresh();
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // views

    /**
     * The phone preview: a tap on an icon goes to PhoneActivity.onIconClicked.
     */
    public View createView(Context context) {
        return buildView(context, true);
    }

    /**
     * The watch view: a tap runs the entry's task or opens its widget group.
     */
    public View getView(Context context) {
        return buildView(context, false);
    }

    private View buildView(Context context, boolean phone) {
        // Each call replaces these fields, so refresh only ever redraws the view built last.
        viewContext = context;
        phoneView = phone;
        container = new RelativeLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                final RelativeLayout drawn = this;
                // Filling is posted to run after the size change has been handled, and the check
                // skips it when a newer container has replaced this one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (drawn == container) fillView();
                    }
                });
            }
        };
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    // The square's side is the view's height, as the editor's touch mapping takes it.
    private void fillView() {
        if (container == null) return;
        // Uses the height, or the width while the height is still 0; with no size at all it only
        // clears the views, and the later size change fills them.
        int side = container.getHeight() > 0 ? container.getHeight() : container.getWidth();
        container.removeAllViews();
        if (side == 0) return;
        for (final AutoSizeHelper item : getItems()) {
            // Hidden entries get no cell, so they take no space and can't be tapped.
            if (!item.isVisible()) continue;
            // Maps the 200-unit side onto pixels: size 40 on a 400 px side gives 80 px, and never
            // less than 1.
            int iconSide = Math.max(1, (int) (item.getSize() / 200f * side));
            LinearLayout cell = new LinearLayout(viewContext);
            cell.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(viewContext);
            image.setImageBitmap(item.getIconBitmap(viewContext));
            // An empty colour leaves the image without a background.
            if (!item.backgroundColor.equals("")) {
                image.setBackgroundColor(AutoSizeHelper.parseColor(item.backgroundColor, 0));
            }
            cell.addView(image, new LinearLayout.LayoutParams(iconSide, iconSide));
            // The label sits under the icon in the vertical cell, so the cell can be taller than
            // iconSide, while placement below uses iconSide only.
            if (item.isLabelEnabled()) {
                TextView label = new TextView(viewContext);
                label.setText(item.getLabel());
                label.setTextColor(item.getLabelColor());
                cell.addView(label);
            }
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.isHapticFeedback()) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // The field is read when the tap happens, so it holds the value of the most
                    // recent buildView call.
                    if (phoneView) {
                        PhoneActivity.onIconClicked(item);
                    } else if (item.isTask()) {
                        item.getTaskItem().launchTask(viewContext);
                    } else if (item.isWidgetPanel()) {
                        MyApp.openActivityByName("widgetgroup", item.getWidgetPanel().getName());
                    }
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Centres the icon on the entry's point: x = 0 on a 400 px side with an 80 px icon
            // gives 200 - 40 = 160.
            params.leftMargin = (int) ((item.getX() + 100) / 200f * side) - iconSide / 2;
            params.topMargin = (int) ((item.getY() + 100) / 200f * side) - iconSide / 2;
            container.addView(cell, params);
        }
    }

    // ---------------------------------------------------------------------------------------
    // storage

    private int indexOf(String ref) {
        List<AutoSizeHelper> list = getItems();
        // Returns the first match only, and -1 when no entry has the ref.
        for (int i = 0; i < list.size(); i++) {
            if (ref.equals(list.get(i).getRef())) return i;
        }
        return -1;
    }

    private AutoSizeHelper find(String ref) {
        int index = indexOf(ref);
        return index < 0 ? null : getItems().get(index);
    }

    /**
     * Writes the same fields the JSONObject constructor reads, with items taken from the parsed
     * list; a JSONException becomes an unchecked IllegalStateException, so callers need no checked
     * handling.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (AutoSizeHelper item : getItems()) {
                list.put(item.toJson());
            }
            json.put("ref", ref).put("title", title).put("shown", shown).put("layout", layout).put("items", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    void store(Context context) {
        // apply writes in the background; panels with the same ref share one key, so the one
        // stored last replaces the other.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(STORE_KEY + ref, toJson().toString()).apply();
    }
}
