/*
 * An ordered list of TagPair entries used as a simple tag-to-text store. It is read from
 * "::StringBox::"-separated text or a JSON object holding a "liste" array, and written back to
 * that JSON form. Typed getters and putters store numbers as decimal text and booleans as "1" or
 * "0", and all tag lookups scan the list and act on the last matching entry.
 */
package com.velvenex.face.link.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairList {
    ArrayList<TagPair> items;
    public PairList() {
        items = new ArrayList<TagPair>();
    }

    /**
     * Returns null if building the JSON fails; an empty list gives an object with an empty "liste"
     * array.
     */
    public String toJson() {
        String result = null;
        try {
            final org.json.JSONObject jsonObj = new org.json.JSONObject();
            final org.json.JSONArray liste = new org.json.JSONArray();
            if (items != null && items.size() > 0) {
                for (TagPair pair : items) {
                    liste.put(pair.toJson());
                }
            }
            jsonObj.put("liste", liste);
            result = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An empty string gives an empty list; on a JSON error the entries read before the failure are
     * kept.
     */
    public PairList(final String data) {
        items = new ArrayList<TagPair>();
        if (!data.equals("")) {
            if (data.contains("::StringBox::")) {
                String[] list  = com.velvenex.face.smartwearapp.FaceUtils.splitString(data, "::StringBox::");
                for (int i = 0; i < list.length; i++) {
                    com.velvenex.face.smartwearapp.FaceUtils.logString("StringBox", "list[i]", list[i]);
                    items.add(new TagPair(list[i]));
                }
            } else {
                try {
                    JSONObject jObject = new JSONObject(data);  // assume data is in json
                    JSONArray jsonArray = jObject.getJSONArray("liste");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        items.add(new TagPair(jsonArray.getString(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each string becomes an entry with the empty tag.
     */
    public PairList(String[] list) {
        items = new ArrayList<TagPair>();
        for (int i = 0; i < list.length; i++) {
            items.add(new TagPair("", list[i]));
        }
    }

    public void addStrings (String... list) {
        for (int i = 0; i < list.length; i++) {
            items.add(new TagPair("", list[i]));
        }
    }

    public ArrayList<TagPair> getItems() {
        return this.items;
    }

    public int size() {
        return items.size();
    }

    /**
     * Compares tags and data position by position.
     */
    public Boolean sameAs(PairList otherList) {
        Boolean matchFlag = true;
        if (size() == otherList.size()) {
            for (int i = 0; i<items.size(); i++) {
                if (!getItem(i).sameTagAs(otherList.getItem(i))
                        || !getItem(i).getData().equals(otherList.getItem(i).getData())) matchFlag = false;
            }
        } else {
            matchFlag = false;
        }
        return matchFlag;
    }

    public TagPair getItem(int index) {
        return items.get(index);
    }

    public Boolean isEmpty() {
        return (items.size() == 0);
    }

    public PairList(String tag, String data) {
        items = new ArrayList<TagPair>();
        items.add(new TagPair(tag, data));
    }

    public PairList(String tag1, String data1, String tag2, String data2) {
        items = new ArrayList<TagPair>();
        items.add(new TagPair(tag1, data1));
        // A null second tag gives a one-entry list.
        if (tag2 != null) items.add(new TagPair(tag2, data2));
    }

    public String getData(int index) {
        return items.get(index).getData();
    }

    public String getValue(int index) {
        return getData(index);
    }

    public String getTag(int index) {
        return items.get(index).getTag();
    }

    public String getString(String tag) {
        return getValueFor(tag);
    }

    public String getMessage() {
        return getValueFor("Message2");
    }

    /**
     * A missing or empty value reads as 0; any other text that is not a number throws
     * NumberFormatException.
     */
    public long getLong(String tag) {
        String myString = getValueFor(tag);
        if (myString.equals("")) myString = "0";
        return Long.parseLong(myString);
    }

    /**
     * Only the exact text "1" is true; missing, empty or any other value is false.
     */
    public Boolean getBoolean(String tag) {
        String myString = getValueFor(tag);
        if (myString.equals("")) myString = "0";
        return myString.equals("1");
    }

    public void putLong(String tag, Long value) {
        put(tag, String.valueOf(value));
    }

    public int getInt(String tag) {
        String myString = getValueFor(tag);
        if (myString.equals("")) myString = "0";
        return Integer.parseInt(myString);
    }

    public void putInt(String tag, int value) {
        put(tag, String.valueOf(value));
    }


    public void putBoolean(String tag, Boolean value) {
        put(tag, value ? "1" : "0");
    }

    /**
     * The whole list is scanned and the last match wins; a missing tag gives "".
     */
    public String getValueFor(String tag) {
        String result = "";
        for (TagPair pair : items) {
            result = pair.hasTag(tag) ? pair.getData() : result;
        }
        return result;
    }


    /**
     * The last entry with this tag is removed and the new one is appended at the end, so [a, b]
     * after put(a) becomes [b, a]; earlier duplicates remain.
     */
    public void put(String tag, String data) {
        int found = -1;
        int count = 0;
        for (TagPair pair : items) {
            if (pair.hasTag(tag)) {
                found = count;
            }
            count++;
        }
        if (found != -1) items.remove(found);
        items.add(new TagPair(tag, data));
    }

    /**
     * Only the last entry with this tag is removed.
     */
    public void remove(String tag) {
        int found = -1;
        int count = 0;
        for (TagPair pair : items) {
            if (pair.hasTag(tag)) {
                found = count;
            }
            count++;
        }
        if (found != -1) items.remove(found);
    }

    /**
     * Added with the empty tag, so getValueFor("") returns the last such entry.
     */
    public void add(final String data) {
        items.add(new TagPair("", data));
    }

}
