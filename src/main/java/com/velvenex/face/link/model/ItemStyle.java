/*
 * Holds an item's layout style as strings and converts it to and from a config string that wraps
 * each value between two copies of its marker, as in "::size::2::size::". The defaults are type 0,
 * label shown, 3 columns, size 2 and alpha 100.
 */
package com.velvenex.face.link.model;

import android.content.Context;

import com.velvenex.face.smartwearapp.FaceUtils;

public class ItemStyle {
    String type;
    String showLabel;
    String columns;
    String size;
    String alpha;

    public String toConfigString() {

        // Fills any null field with its default before writing, so this call also changes the
        // object.
        if (type==null) type="0";
        if (showLabel==null) showLabel="1";
        if (columns==null) columns="3";
        if (size==null) size="2";
        if (alpha==null) alpha="100";

        String s = "";
        s += "::type::"+type+"::type::";
        s += "::showlabel::"+showLabel+"::showlabel::";
        s += "::nbcolumns::"+columns+"::nbcolumns::";
        s += "::size::"+size+"::size::";
        s += "::alpha::"+alpha+"::alpha::";

        return s;
    }

    /**
     * A key missing from sconfig reads as "". The column count and alpha, which are parsed, then
     * take their defaults.
     */
    public ItemStyle(String sconfig) {
        type = FaceUtils.getConfigValue(sconfig, "type");
        showLabel = FaceUtils.getConfigValue(sconfig, "showlabel");
        columns = FaceUtils.getConfigValue(sconfig, "nbcolumns");
        size = FaceUtils.getConfigValue(sconfig, "size");
        alpha = FaceUtils.getConfigValue(sconfig, "alpha");
        if (columns.equals("")) columns="3";
        if (alpha.equals("")) alpha="100";
    }
    public ItemStyle() {
        this.type="0";
        this.showLabel="1";
        this.columns="3";
        this.size="2";
        this.alpha="100";
    }
    public String getType() {
        return type;
    }

    /**
     * Alpha is kept as percentage text: "100" gives 1.0 and "40" gives 0.4. Non-numeric text
     * throws NumberFormatException.
     */
    public float getAlpha() {
        return Float.parseFloat(alpha)/100;
    }

    public void setAlpha(float value) {
        alpha=String.valueOf(value);
    }

    public void save(Context context) {
        FaceUtils.saveItemStyle(context, this);
    }

    public String getSize() {
        return size;
    }

    /**
     * Compares type, label flag, columns and size as strings. Alpha is left out, so two styles
     * that differ only in alpha match.
     */
    public Boolean matchesStyle(ItemStyle b) {
        return (type.equals(b.getType()) & showLabel.equals(b.getShowLabelValue()) & columns.equals(b.getColumns()) & size.equals(b.getSize())) ;
    }

    public Boolean sameLayout(ItemStyle b) {
        return matchesStyle(b);
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getColumns() {
        return columns;
    }

    /**
     * Parses the column text; a non-numeric value throws NumberFormatException.
     */
    public int getColumnCount() {
        return Integer.parseInt(columns);
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    /**
     * Stores the flag as "1" or "0", the form that isShowLabel tests for.
     */
    public void setShowLabel(Boolean showLabel) {
        this.showLabel = showLabel?"1":"0";
    }

    public Boolean isShowLabel() {
        return showLabel.equals("1");
    }

    public String getShowLabelValue() {
        return showLabel;
    }
}
