/*
 * One tag and data string pair, read from marker-delimited text or a JSON object and written back
 * as a JSON object with "tag" and "data" keys. The equality helpers compare the tag with
 * String.equals.
 */
package com.velvenex.face.link.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TagPair {
    String tag;
    String data;
    String pairType = "paire";

    /**
     * Text with "::pairetag::" is read with the pairetag and pairedata keys, falling back to tag
     * and data when no data is found; other text is parsed as JSON, and if parsing fails both
     * fields stay null.
     */
    public TagPair(String str) {
        if (str.contains("::pairetag::")) {
            tag = com.velvenex.face.smartwearapp.FaceUtils.extractField(str, "pairetag");
            data = com.velvenex.face.smartwearapp.FaceUtils.extractFieldData(str, "pairedata");

            // fall back to the plain tag/data keys
            if (data.equals("")) {
                tag = com.velvenex.face.smartwearapp.FaceUtils.extractField(str, "tag");
                data = com.velvenex.face.smartwearapp.FaceUtils.extractFieldData(str, "data");
            }
        } else {
            try {
                JSONObject jObject = new JSONObject(str);  // assume data is in json
                tag = jObject.getString("tag");
                data = jObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public TagPair(String tag, String data) {
        this.tag = tag;
        this.data = data;
    }

    /**
     * Returns null if putting a value fails.
     */
    public JSONObject toJson() {
        JSONObject res = null;
        try {
            res = new JSONObject();
            res.put("tag", tag);
            res.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Calls equals on this pair's tag, so the tag must be non-null; the other pair's tag may be
     * null.
     */
    public Boolean sameTagAs(TagPair otherPair) {
        return tag.equals(otherPair.getTag());
    }

    public String getTag() {
        return tag;
    }

    public String getData() {
        return data;
    }

    public Boolean hasTag(String findTag) {
        return (tag.equals(findTag));
    }

}
