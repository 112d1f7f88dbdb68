/*
 * Shows color swatches by tinting one shared background bitmap with each item's color and setting
 * the result on the row's ImageView. Items are parsed with Color.parseColor, so they must be in a
 * form it accepts, such as "#RRGGBB". The literal "nocolore" is the one non-color item and is
 * drawn with white.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class ColorGridAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    ArrayList<String> items = new ArrayList<String>();
    private String colorTag = "";
    private String logTag = getClass().getSimpleName();
    Bitmap background;

    public ColorGridAdapter(Context context, int layoutId, ArrayList<String> items,Bitmap background) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.background=background;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context.getResources();
        colorTag = "CustomGridViewAdapterIconColors";
        String item = items.get(position);
        // Each item is logged before it is parsed, which helps trace a value that makes
        // Color.parseColor throw IllegalArgumentException below.
        FaceUtils.logDebug(context, colorTag, "item", item);
        ColorHolder holder = null;

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ColorHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(holder);
        } else {
            holder = (ColorHolder) convertView.getTag();
        }

        if (!item.equals("nocolore")) {

            // A new tinted bitmap is built on every bind, with the background passed to the
            // constructor as the source for all rows.
            Bitmap bitmap = FaceUtils.tintBitmap(context,this.background, Color.parseColor(item));

            holder.image.setImageBitmap(bitmap);
        } else {
            // The "nocolore" entry cannot be parsed as a color, so it is tinted with white
            // instead.
            Bitmap bitmap = FaceUtils.tintBitmap(context,this.background, Color.parseColor("#ffffff"));
            holder.image.setImageBitmap(bitmap);
        }

        return convertView;
    }

    static class ColorHolder {
        ImageView image;
    }
}
