/*
 * Reuses the rows and click handling of WidgetGroupsAdapter for preset strings. bindItem sets only
 * the title and loads no thumbnail, and a tap sends "newwidgetgroup" with the whole preset string
 * as ref.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;

import com.velvenex.face.smartwearapp.FaceUtils;

import java.util.List;

/**
 * Grid of the widget group presets ("emptygroup,…" or "<preset id>,…"), each tile showing the
 * text after the id. A tap asks PhoneActivity to open a new group made from the preset.
 */
public class WidgetPresetsAdapter extends WidgetGroupsAdapter {

    public WidgetPresetsAdapter(Context context, List<String> items, int layoutId, String type) {
        super(context, items, layoutId, type);
        logTag = "WidgetPresetsAdapter";
    }

    @Override
    protected void bindItem(ItemHolder holder, String preset) {
        int comma = preset.indexOf(",");
        // For "a,b,c" the title is "b,c", and a preset with no comma is shown whole.
        holder.title.setText(comma < 0 ? preset : preset.substring(comma + 1));
    }

    @Override
    protected void onItemClick(String preset) {
        FaceUtils.logString(logTag, "preset", preset);
        FaceUtils.sendMessage(context, "PhoneActivity", "Message", "newwidgetgroup", "ref", preset);
    }
}
