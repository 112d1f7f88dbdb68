/*
 * Holds a configuration's name, code and ref, and derives its JSON and layer list from the code on
 * demand. getLayers calls getJson, which resolves the JSON from code on first use and caches it in
 * cachedJson, and the layers parsed from that JSON are cached in layers.
 */
package com.velvenex.face.link.model;

import java.util.ArrayList;
import java.util.List;

public class FaceConfig {

    public String name = "";
    public String code = "";
    public String ref = "";
    public List<FaceElement> layers = new ArrayList<FaceElement>();
    public List<Object> values = new ArrayList<Object>();
    String faceName = "MyFace";
    String cachedJson = "";

    //constructor
    public FaceConfig() {
    }

    /**
     * Text containing "::ref::" is read as stored fields, leaving cachedJson empty so getJson
     * resolves it later; any other text is taken as the code itself, gets a fresh ref and has its
     * JSON resolved at once.
     */
    public FaceConfig(final String data) {

        if (data.contains("::ref::")) {
            ref = com.velvenex.face.smartwearapp.FaceUtils.extractField(data, "ref");
            code = com.velvenex.face.smartwearapp.FaceUtils.extractField(data, "code");
            name = com.velvenex.face.smartwearapp.FaceUtils.extractField(data, "name");
        }
        else {
            code = data;
            ref = com.velvenex.face.smartwearapp.FaceUtils.createRef();
            cachedJson = com.velvenex.face.smartwearapp.FaceUtils.resolveJson(code);
        }
    }

    public String getJson() {
        // An empty string marks the JSON as not yet resolved, so an empty result is resolved again
        // on the next call.
        if (cachedJson.equals(""))cachedJson = com.velvenex.face.smartwearapp.FaceUtils.resolveJson(code);
        return cachedJson;
    }

    public List<FaceElement> getLayers() {
        // An empty list marks the layers as not yet parsed, so a configuration with no layers is
        // parsed again on each call.
        if (layers.size() == 0) layers = com.velvenex.face.smartwearapp.FaceUtils.parseLayers(getJson());
        return layers;
    }

}
