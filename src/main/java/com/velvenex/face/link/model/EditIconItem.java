package com.velvenex.face.link.model;

import android.content.Context;

import com.velvenex.face.smartwearapp.FaceUtils;

public class EditIconItem {

    String title;
    String id;
    String icon;
    String helpKey;

    /**
     * This form leaves helpKey null, so getHelp returns "".
     */
    public EditIconItem(String name, String im, String i) {
        title=name;
        id=i;
        icon=im;
    }

    public EditIconItem(String name, String im, String i, String help) {
        title=name;
        id=i;
        helpKey=help;
        icon=im;
    }

    public String getTitle() {
        return title;
    }
    public String getId() {
        return id;
    }
    public String getIcon() {
        return icon;
    }
    /**
     * Reads the string resource named helpKey plus "tip". Any exception is logged and "" is
     * returned.
     */
    public String getHelp(Context context) {
        String help="";
        if (helpKey!=null) {
            try {
                help = FaceUtils.getStringResource(context, helpKey+"tip");
            } catch (Exception e) {
                FaceUtils.logError(context, "EditIconItem", "gethelp", "Exception");
            }
        }
        return help;
    }

}
