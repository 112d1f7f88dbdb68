/*
 * Holds the title, id and icon name of one editable item, with an optional key for looking up its
 * help text in string resources.
 */
package com.velvenex.face.link.model;

import android.content.Context;

import com.velvenex.face.smartwearapp.FaceUtils;

public class EditIconItem {

    String title;
    String id;
    String icon;
    String helpKey;

    public EditIconItem(String name, String icon, String id) {
        title=name;
        this.id=id;
        this.icon=icon;
    }

    public EditIconItem(String name, String icon, String id, String help) {
        title=name;
        this.id=id;
        helpKey=help;
        this.icon=icon;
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
     * Looks up the resource named helpKey plus "tip". Returns an empty string when no key was
     * given or when the lookup throws, in which case the error is logged.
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
