/*
 * One font key and value pair, matched by key in ThemeSettings.fontFor.
 */
package com.velvenex.face.link.model;

public class FontEntry {

    String key;
    String value;

    public void setKey(String k) {
        key=k;
    }
    public void setValue(String v) {
        value=v;
    }

}
