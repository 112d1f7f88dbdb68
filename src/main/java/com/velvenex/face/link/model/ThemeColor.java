/*
 * Holds one named theme color with its day and night values and a font name, looked up by name in
 * ThemeSettings.
 */
package com.velvenex.face.link.model;

public class ThemeColor {

    String name;
    String nightColor;
    String dayColor;
    String fontName;

    public void setName(String n) {
        name=n;
    }
    public void setDayColor(String c) {
        dayColor=c;
    }
    public void setNightColor(String c) {
        nightColor=c;
    }
    public void setFontName(String f) {
        fontName=f;
    }
}
