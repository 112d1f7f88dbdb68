/*
 * Parses a group's tag text into an ordered map of values plus two lists of panels, offers typed
 * getters and setters over that map, and writes it all back as tag text. The constructor reads the
 * tags, removes the panel data from the map and builds panels from it, falling back to each
 * panel's own stored entry, found by ref. Flags are kept as "1" or "0", and numbers are parsed on
 * each read. getData rebuilds panelsRefList and the text, and save stamps the times, then stores
 * the text and every panel.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of panels: a page set, a widget group ("-1;..." refs) or a smart group of faces
 * ("-2;..."), with its background, face, behaviour settings and save marks. Its text form is
 * "::tag::value::tag::" lines (ref, alphabackground, face, starred, firstsave, lastsave,
 * background, behaviour flags, any tag given to setValue, then panelsRefList, panels' refs joined
 * by ",", panellistdata and subpanellistdata, the panels themselves). save stores that text
 * under the preference "ItemPageSet" + ref.
 */
public class SmartGroup {

    static final String STORE_KEY = "ItemPageSet";

    String ref;
    boolean singlePanel;
    /**
     * LinkedHashMap keeps tags in the order they were first read or set, which is the order
     * getData writes them.
     */
    Map<String, String> values = new LinkedHashMap<String, String>();
    /**
     * setPanels and setSubPanels replace these lists whole; getData and save use whichever lists
     * are set.
     */
    List<IconList> panels = new ArrayList<IconList>();
    List<IconList> subPanels = new ArrayList<IconList>();

    public SmartGroup(Context context, String ref, String data) {
        // Not a single-panel group unless it ends up with exactly one panel.
        this(context, ref, data, false);
    }

    /**
     * ref "" keeps the ref written in data. Panels come from the panel data, else from the refs
     * of panelsRefList, each read from its own store. singlePanel marks a group of one panel,
     * such as a widget or smart group.
     */
    public SmartGroup(Context context, String ref, String data, boolean singlePanel) {
        this.singlePanel = singlePanel;
        // Null data reads as no tags.
        readTags(data == null ? "" : data);
        this.ref = ref.equals("") ? value("ref") : ref;
        // The chosen ref is written back into values, so the saved text carries it.
        values.put("ref", this.ref);
        // Removing the panel data from values keeps getData from writing it twice; panelsRefList
        // stays and is rebuilt on every getData.
        panels = readPanels(context, values.remove("panellistdata"), value("panelsRefList"));
        // Sub-panels have no ref-list fallback, so empty or unreadable data gives an empty list.
        subPanels = readPanels(context, values.remove("subpanellistdata"), "");
    }

    public String getRef() {
        return ref;
    }

    /**
     * The "name" tag, or the ref when it has none.
     */
    public String getName() {
        return value("name").equals("") ? ref : value("name");
    }

    public String getShortName() {
        return getName();
    }

    /**
     * The group's picture as Base64 text (its last screenshot), "" when it has none.
     */
    public String getIcon() {
        return value("icon");
    }

    public List<AutoSizeHelper> getIcons() {
        return getIconList().getItems();
    }

    /**
     * The first panel, the only one of a widget or smart group; made empty when there is none.
     */
    public IconList getIconList() {
        if (panels.isEmpty()) {
            // The empty panel joins the list, so later saves store it under the group's ref.
            panels.add(new IconList(true, ref));
        }
        return panels.get(0);
    }

    public void setIconList(IconList panel) {
        if (panels.isEmpty()) {
            panels.add(panel);
        } else {
            panels.set(0, panel);
        }
    }

    public List<IconList> getPanels() {
        return panels;
    }

    public List<IconList> getSubPanels() {
        return subPanels;
    }

    public void setPanels(List<IconList> panels) {
        this.panels = panels;
    }

    public void setSubPanels(List<IconList> subPanels) {
        this.subPanels = subPanels;
    }

    /**
     * Adds the sub-panel, or replaces the one with the same ref, and stores it.
     */
    public void addSubPanel(Context context, IconList panel) {
        // Removing first keeps sub-panel refs unique; it also deletes the stored entry, which
        // store then writes again.
        removeSubPanel(context, panel.getRef());
        subPanels.add(panel);
        panel.store(context);
    }

    public void removeSubPanel(Context context, String ref) {
        for (int i = subPanels.size() - 1; i >= 0; i--) {
            if (subPanels.get(i).getRef().equals(ref)) subPanels.remove(i);
        }
        // The stored entry is deleted even when no sub-panel matched the ref.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(IconList.STORE_KEY + ref).apply();
    }

    public boolean isSinglePanel() {
        return singlePanel || panels.size() == 1;
    }

    public void setVisible(Boolean visible) {
        setFlag("visible", visible);
    }

    public void setActive(Boolean active) {
        setFlag("active", active);
    }

    public Grid getGrid() {
        // Arguments are evaluated left to right, so for a group with no panels the size is read as
        // 0 before getIcons adds an empty first panel: the grid is (0, 0) and the group then holds
        // one panel.
        return new Grid(panels.size(), getIcons().size());
    }

    /**
     * Sizes of the group's grid: the number of panels and the number of entries of the first.
     */
    public static class Grid {
        private final int size;
        private final int rlistSize;

        Grid(int size, int rlistSize) {
            this.size = size;
            this.rlistSize = rlistSize;
        }

        public int getSize() {
            return size;
        }

        public int getRlistSize() {
            return rlistSize;
        }
    }

    // ---------------------------------------------------------------------------------------
    // background and face

    /**
     * The background picture when the background is on; null otherwise or when it can't be read.
     */
    public Bitmap getBackground(Context context) {
        return isBackgroundEnabled() ? getBackgroundImage(context) : null;
    }

    public float getOpacity() {
        return getAlpha();
    }

    /**
     * The picture of the background file: a file (absolute, or under external storage) or an
     * asset ("file:///android_asset/..." or a path in the assets). Null when it can't be read.
     */
    public Bitmap getBackgroundImage(Context context) {
        return loadImage(context, value("background"));
    }

    public Bitmap getBackgroundBitmap(Context context) {
        return getBackgroundImage(context);
    }

    /**
     * The preview of the face shown under the widgets: a WatchMaker preview for a ".jpg" name,
     * else the preview of a Facer face folder. Null when there is none.
     */
    public Bitmap getFaceImage(Context context) {
        String face = value("face");
        if (face.equals("")) {
            return null;
        }
        // A face value containing "jpg" is looked up as a file in one preview folder, any other as
        // a face folder holding preview.png; both go through loadImage's search of files, then
        // assets.
        return loadImage(context, face.contains("jpg") ? "BeautifulWatches/preview/" + face : "Facer/" + face + "/preview.png");
    }

    public Bitmap getFaceBitmap(Context context) {
        return getFaceImage(context);
    }

    /**
     * Rereads the face chosen for this group (preference "facefilename" + ref).
     */
    public void reloadFace(Context context) {
        // A missing preference sets face to "", so getFaceImage then returns null.
        values.put("face", PreferenceManager.getDefaultSharedPreferences(context).getString("facefilename" + ref, ""));
    }

    /**
     * The background opacity in percent; 0 or less hides it.
     */
    public int getAlpha() {
        // Missing or unparsable text gives 100.
        return intValue("alphabackground", 100);
    }

    public void setAlpha(int alpha) {
        values.put("alphabackground", String.valueOf(alpha));
    }

    public Float getBackgroundAlpha() {
        return (float) getAlpha();
    }

    public void setBackgroundFile(String path) {
        values.put("background", path);
    }

    /**
     * On by default when a background file is set.
     */
    public Boolean isBackgroundEnabled() {
        // An explicit backgroundenabled tag wins, even "0" with a file set; without the tag, a
        // non-empty background turns it on.
        return values.containsKey("backgroundenabled") ? flag("backgroundenabled") : !value("background").equals("");
    }

    public void setBackgroundEnabled(boolean enabled) {
        setFlag("backgroundenabled", enabled);
    }

    public boolean isLayoutEnabled(Context context) {
        return flag("layoutenabled");
    }

    /**
     * Turning the layout off lets the next layout choice place the widgets again.
     */
    public void setLayoutEnabled(Context context, boolean enabled) {
        setFlag("layoutenabled", enabled);
        if (!enabled) {
            // With entries present, a cleared layout makes isInitialized false again, so the next
            // layout choice places them anew.
            getIconList().layout = "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // behaviour: delays and cycles in seconds, and flags

    public int getDelayOn() {
        return intValue("delayon", 0);
    }

    public void setDelayOn(int seconds) {
        values.put("delayon", String.valueOf(seconds));
    }

    public int getDelayOff() {
        return intValue("delayoff", 0);
    }

    public void setDelayOff(int seconds) {
        values.put("delayoff", String.valueOf(seconds));
    }

    public int getCycleOn() {
        return intValue("cycleon", 0);
    }

    public void setCycleOn(int seconds) {
        values.put("cycleon", String.valueOf(seconds));
    }

    public int getCycleOff() {
        return intValue("cycleoff", 0);
    }

    public void setCycleOff(int seconds) {
        values.put("cycleoff", String.valueOf(seconds));
    }

    public Boolean isStayOn() {
        return flag("stayon");
    }

    public void setStayOn(boolean on) {
        setFlag("stayon", on);
    }

    public Boolean isAutoOn() {
        return flag("autoon");
    }

    public void setAutoOn(boolean on) {
        setFlag("autoon", on);
    }

    public Boolean isAutoOnAmbient() {
        return flag("autoonambient");
    }

    public void setAutoOnAmbient(boolean on) {
        setFlag("autoonambient", on);
    }

    public Boolean isTimeoutOn() {
        return flag("timeouton");
    }

    public void setTimeoutOn(boolean on) {
        setFlag("timeouton", on);
    }

    public Boolean isTimeoutEnabled() {
        return flag("timeoutenabled");
    }

    public void setTimeoutEnabled(boolean enabled) {
        setFlag("timeoutenabled", enabled);
    }

    public Boolean isCycleEnabled() {
        return flag("cycleenabled");
    }

    public void setCycleEnabled(boolean enabled) {
        setFlag("cycleenabled", enabled);
    }

    public void setValue(String tag, String value) {
        values.put(tag, value);
    }

    // ---------------------------------------------------------------------------------------
    // saves

    public String getFirstSave() {
        return value("firstsave");
    }

    public String getLastSave() {
        return value("lastsave");
    }

    public boolean isStarred() {
        // A missing tag reads as not starred, so the first toggle writes "1".
        return value("starred").equals("1");
    }

    public void toggleStarred() {
        values.put("starred", isStarred() ? "0" : "1");
    }

    /**
     * Keeps a small copy of the screenshot as the group's picture (see getIcon).
     */
    public void saveScreenshot(Bitmap screenshot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Scaled to 96 by 96 whatever the screenshot's shape; Base64 has no colons, so the text
        // can't break the "::" markers.
        Bitmap.createScaledBitmap(screenshot, 96, 96, true).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        values.put("icon", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Marks the save times (ms), stores the group text under "ItemPageSet" + ref and each panel
     * under its own ref.
     */
    public void save(Context context) {
        // Both marks get the same millisecond timestamp; firstsave is written only while it is
        // still empty.
        String now = String.valueOf(System.currentTimeMillis());
        if (getFirstSave().equals("")) {
            values.put("firstsave", now);
        }
        values.put("lastsave", now);
        // getData also refreshes panelsRefList in values before the text is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(STORE_KEY + ref, getData(context)).apply();
        // Each panel is also stored under IconList's own key, which the constructor falls back to
        // through panelsRefList.
        for (IconList panel : panels) {
            panel.store(context);
        }
        for (IconList panel : subPanels) {
            panel.store(context);
        }
    }

    /**
     * Stores as save(Context) does, whatever the flags.
     */
    public void save(Context context, boolean flag1, boolean flag2) {
        save(context);
    }

    public String getData(Context context) {
        StringBuilder refs = new StringBuilder();
        for (IconList panel : panels) {
            // Refs are joined with no leading comma: panels "a" and "b" give "a,b".
            refs.append(refs.length() == 0 ? "" : ",").append(panel.getRef());
        }
        values.put("panelsRefList", refs.toString());
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // One tag per line in map order; the two panel arrays always come last.
            data.append(tag(entry.getKey(), entry.getValue())).append("\n");
        }
        data.append(tag("panellistdata", panelsData(panels))).append("\n");
        data.append(tag("subpanellistdata", panelsData(subPanels)));
        return data.toString();
    }

    public String toData(Context context) {
        return getData(context);
    }

    // ---------------------------------------------------------------------------------------

    private String value(String tag) {
        String value = values.get(tag);
        return value == null ? "" : value;
    }

    private int intValue(String tag, int fallback) {
        try {
            // Surrounding spaces are trimmed, so " 5 " gives 5; a missing tag is "", which throws
            // and gives the fallback.
            return Integer.parseInt(value(tag).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean flag(String tag) {
        return value(tag).equals("1");
    }

    private void setFlag(String tag, boolean on) {
        values.put(tag, on ? "1" : "0");
    }

    private static String tag(String name, String value) {
        // tag("starred", "1") gives "::starred::1::starred::".
        return "::" + name + "::" + value + "::" + name + "::";
    }

    // Reads "::name::value::name::" pairs in order; text between pairs (new lines) is skipped.
    private void readTags(String data) {
        int pos = 0;
        while (true) {
            // For "::a::1::a::" the first pass finds open 0, nameEnd 3 and name "a", then the
            // closing marker at 6, stores a = "1" and goes on from 11. A value may hold "::" as
            // long as it doesn't hold its own closing marker, a repeated name replaces the earlier
            // value, and a pair with no closing marker ends the reading.
            int open = data.indexOf("::", pos);
            int nameEnd = open < 0 ? -1 : data.indexOf("::", open + 2);
            if (nameEnd < 0) {
                return;
            }
            String name = data.substring(open + 2, nameEnd);
            String marker = "::" + name + "::";
            int close = data.indexOf(marker, nameEnd + 2);
            if (close < 0) {
                return;
            }
            values.put(name, data.substring(nameEnd + 2, close));
            pos = close + marker.length();
        }
    }

    private static List<IconList> readPanels(Context context, String panelData, String refs) {
        List<IconList> list = new ArrayList<IconList>();
        // Panel data takes precedence over the ref list when it parses; on a JSON error the
        // partial list is dropped and the ref list is used instead.
        if (panelData != null && !panelData.trim().equals("")) {
            try {
                JSONArray array = new JSONArray(panelData);
                for (int i = 0; i < array.length(); i++) {
                    list.add(new IconList(array.getJSONObject(i)));
                }
                return list;
            } catch (JSONException e) {
                list.clear();
            }
        }
        // Splitting "" gives one empty part, which the blank check skips, so no refs means no
        // panels.
        for (String panelRef : refs.split(",")) {
            if (!panelRef.trim().equals("")) {
                list.add(new IconList(context, panelRef.trim(), true));
            }
        }
        return list;
    }

    private static String panelsData(List<IconList> list) {
        JSONArray array = new JSONArray();
        for (IconList panel : list) {
            array.put(panel.toJson());
        }
        return array.toString();
    }

    private static Bitmap loadImage(Context context, String path) {
        if (path == null || path.equals("")) {
            return null;
        }
        String asset = null;
        if (path.startsWith("file:///android_asset/")) {
            asset = path.substring("file:///android_asset/".length());
        } else {
            File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
            if (!file.exists()) {
                file = new File(Environment.getExternalStorageDirectory(), path);
            }
            if (file.exists()) {
                // decodeFile returns null for a file that isn't a readable image, and the assets
                // are then not tried.
                return BitmapFactory.decodeFile(file.getPath());
            }
            asset = path;
        }
        try {
            InputStream in = context.getAssets().open(asset);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing asset gives null, the same as an unreadable file.
            return null;
        }
    }
}
