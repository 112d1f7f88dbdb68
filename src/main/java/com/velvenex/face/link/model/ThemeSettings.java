/*
 * Holds a theme's name, fonts, text blocks and named colors, and resolves a key to a font name, a
 * loaded typeface or a color. Each lookup scans the whole list, so when several entries share a
 * name the last one wins.
 */
package com.velvenex.face.link.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeSettings {

    String themeName;
    String themeAuthor;
    String themeVersion;

    // key,value
    List<FontEntry> fonts = new ArrayList<FontEntry>();
    List<TextBlock> items = new ArrayList<TextBlock>();
    List<ThemeColor> colors = new ArrayList<ThemeColor>();

    public void setThemeName(String name) {
        themeName = name;
    }
    public void setThemeAuthor(String author) {
        themeAuthor = author;
    }
    public void setThemeVersion(String version) {
        themeVersion = version;
    }
    public void setFonts(List<FontEntry> f) {
        fonts = f;
    }
    public void setItems(List<TextBlock> i) {
        items=i;
    }
    public void setColors(List<ThemeColor> c) {
        colors=c;
    }

    /**
     * Returns an empty string when no entry has the given key.
     */
    public String fontFor(String name) {
        String fontName="";

        for (FontEntry fontEntry:fonts) {
            fontName=fontEntry.key.equals(name)?fontEntry.value:fontName;
        }

        return fontName;
    }

    /**
     * Takes the font from the color entries, not from the fonts list, and reads the file from the
     * assets under the theme path. For example, path "theme/" and font "clock" give
     * "theme/texts/clock.ttf".
     */
    public Typeface loadTypeface(Context context, String key) {
        String fontName="";

        for (ThemeColor themeColor:colors) {
            fontName=themeColor.name.equals(key)?themeColor.fontName:fontName;
        }

        String themePath = "";
        try {
            themePath = FaceUtils.getStringPreference(context, "themepath", context.getString(R.string.themepath));
        } catch (NullPointerException e) {
            themePath = context.getString(R.string.themepath);
        }


        return Typeface.createFromAsset(context.getAssets(), themePath+"texts/"+fontName+".ttf");
    }

    public int colorFor(Context context, String key) {
        String color="";
        for (ThemeColor themeColor:colors) {
            // The nighttheme preference, false by default, picks the night or day value of the
            // matching entry.
            color=themeColor.name.equals(key)?(FaceUtils.getBooleanPreference(context, "nighttheme", false)?themeColor.nightColor:themeColor.dayColor):color;
        }

        return Color.parseColor(color);
    }
}
