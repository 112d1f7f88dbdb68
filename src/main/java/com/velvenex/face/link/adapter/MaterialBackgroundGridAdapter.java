/*
 * Shows pre-rendered colored backgrounds. Each file path is built from a fixed prefix, the
 * "backgroundcolored" stem, the folder value and the item, and the file is decoded synchronously
 * with FaceUtils.loadFileBitmap on every bind.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class MaterialBackgroundGridAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    ArrayList<String> items = new ArrayList<String>();
    private String logTag = getClass().getSimpleName();
    private String tag = "";
    /**
     * Used as the part of the file name right after "backgroundcolored", not as a directory.
     */
    String folder;

    public MaterialBackgroundGridAdapter(Context context, int layoutId, ArrayList<String> items, String folder) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.folder = folder;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context.getResources();
        String item = items.get(position);
        MaterialHolder holder = null;
        tag = "CustomGridViewAdapterIcons";
        String imageUriName = "";

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new MaterialHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(holder);
        } else {
            holder = (MaterialHolder) convertView.getTag();
        }

            imageUriName = context.getString(R.string.materialbackgroundspath) +"backgroundcolored" +folder + item +".png";

        Bitmap bitmap = FaceUtils.loadFileBitmap(context,imageUriName);
        holder.image.setImageBitmap(bitmap);

        return convertView;
    }

    static class MaterialHolder {
        ImageView image;
    }
}
