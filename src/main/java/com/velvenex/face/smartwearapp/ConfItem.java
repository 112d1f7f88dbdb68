/*
 * Describes one entry of a settings list: title, subtitle, preference key, list position and
 * display flags, plus an ordered list of ConfItemLine rows. Callers build the item with a
 * constructor, then append rows through the add methods. Each typed add method builds a
 * ConfItemLine with the matching constructor and sets linesEnabled, which hasLines reports. Every
 * constructor also writes false to the stored flag named key + "linesenabledvisible" through
 * CUtils.setKey.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;

import java.util.ArrayList;

public class ConfItem {

    Context context;
    String title;
    String subtitle;
    String key;
    /**
     * False from construction; the first typed add call turns it true, and addLine leaves it
     * unchanged.
     */
    Boolean linesEnabled;
    Boolean selectable;
    /**
     * Starts true and is read through isEnabled, which turns a null into false.
     */
    Boolean enabled = true;
    Boolean editable;
    Boolean visible;

    /**
     * Set by the caller and only returned by isShowLines, unlike linesEnabled, which depends on
     * rows being added.
     */
    Boolean showLines;
    /**
     * Rows keep the order in which the add methods appended them.
     */
    ArrayList<ConfItemLine> lines;

    int position;


    String tag = "ConfItem";

    /**
     * editable and selectable start false here, and lines starts empty.
     */
    public ConfItem (Context context, String key, String title, String subtitle, int position, Boolean showLines, Boolean visible){
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.context = context;
        this.position = position;
        this.showLines = showLines;
        this.linesEnabled = false;
        this.editable = false;
        this.visible = visible;
        this.selectable = false;
        lines = new ArrayList<ConfItemLine>();

        // Resets the stored flag on each construction, so a key of "battery" writes false to
        // "batterylinesenabledvisible" every time the item is rebuilt.
        CUtils.setKey(context, key + "linesenabledvisible", false);
    }

    /**
     * Same as the constructor above, except that editable comes from the caller.
     */
    public ConfItem (Context context, String key, String title, String subtitle, int position, Boolean showLines, Boolean visible, Boolean editable){
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.context = context;
        this.position = position;
        this.showLines = showLines;
        this.linesEnabled = false;
        this.editable = editable;
        this.visible = visible;
        this.selectable = false;
        lines = new ArrayList<ConfItemLine>();

        CUtils.setKey(context, key + "linesenabledvisible", false);
    }


    /**
     * The only constructor that lets the caller set selectable; it comes before title in the
     * argument order.
     */
    public ConfItem (Context context, String key, Boolean selectable, String title, String subtitle, int position, Boolean showLines, Boolean visible, Boolean editable){
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.context = context;
        this.position = position;
        this.showLines = showLines;
        this.linesEnabled = false;
        this.editable = editable;
        this.visible = visible;
        this.selectable = selectable;
        lines = new ArrayList<ConfItemLine>();

        CUtils.setKey(context, key + "linesenabledvisible", false);
    }


    /**
     * options is kept as one string; ConfItemLine splits it on ';' when a choice is selected or
     * its index is looked up.
     */
    public void addSpinnerLine (Context context, String key, String type, int titleResId, Boolean enabled, String defaultText, String options){

        lines.add(new ConfItemLine(context, key, type, titleResId, enabled, defaultText, options));
        linesEnabled = true;
    }


    public void addTextLine (Context context, String key, String type, int titleResId, String extra){

        lines.add(new ConfItemLine(context, key, type, titleResId, extra));
        linesEnabled = true;
    }



    public void addProgressLine (Context context, String key, String type, int titleResId, int valueStart, int valueEnd , Boolean enabled, String defaultText){

        lines.add(new ConfItemLine(context, key, type, titleResId, valueStart, valueEnd , enabled, defaultText));
        linesEnabled = true;
    }


    public void addToggleLine (Context context, String key, String type, int titleResId, Boolean enabled, Boolean checked){

        lines.add(new ConfItemLine(context, key, type, titleResId, enabled, checked));
        linesEnabled = true;
    }

    public void addToggleLineWithExtra (Context context, String key, String type, int titleResId, Boolean enabled, Boolean checked, String extra){

        lines.add(new ConfItemLine(context, key, type, titleResId, enabled, checked, extra));
        linesEnabled = true;
    }


    public void addRangeLine (Context context, String key, String type, int titleResId, Boolean progressVisible, int defaultValue, int minValue, int maxValue){

        lines.add(new ConfItemLine(context, key, type, titleResId, progressVisible, defaultValue, minValue, maxValue));
        linesEnabled = true;
    }


    /**
     * The string goes to the two-argument ConfItemLine constructor, which keeps it as the row's
     * type. No key or label resource is set, and hasLines is not switched on.
     */
    public void addLine (Context context,   String title){

        lines.add(new ConfItemLine(context,  title));
    }

    /**
     * Returns the item's own list, so rows added or removed through it change this item.
     */
    public ArrayList<ConfItemLine> getLines (){

        return lines;
    }

   public String getTitle(){

       return title;
   }

    public String getSubtitle(){

        return subtitle;
    }

    public String getKey(){

        return key;
    }


    public Boolean hasLines(){

        return linesEnabled;

    }

    public Boolean isEnabled(){
        if (enabled==null)
            return false;
        else
            return enabled;

    }


    public Boolean isShowLines(){
        return showLines;

    }


    public Boolean isVisible(){
        return visible;

    }

    public Boolean isEditable(){
        return editable;

    }

    public int getPosition(){
        return position;

    }



}
