/*
 * Shows pickable images in a grid and resolves each item by the folder it belongs to.
 * "backgrounds/" items come from user files on external storage when they start with "userbgd",
 * and from assets otherwise. "userpics/" items always come from the user photos folder, and all of
 * these are loaded by Glide. Any other folder is read synchronously from assets through
 * FaceUtils.loadAssetBitmap, with items containing "number" redirected to the "numbers/" asset
 * folder.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class IconGridAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    ArrayList<String> items = new ArrayList<String>();
    private String logTag = getClass().getSimpleName();
    private String tag = "";
    String folder;

    public IconGridAdapter(Context context, int layoutId, ArrayList<String> items, String folder) {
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
        IconHolder holder = null;
        tag = "CustomGridViewAdapterIcons";
        String imageUriName = "";

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new IconHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(holder);
        } else {
            holder = (IconHolder) convertView.getTag();
        }
        if (folder.equals("backgrounds/")) {
            if (item.startsWith("userbgd")) {
                imageUriName = context.getString(R.string.userbackgroundspath) + item;
                imageUriName = "file://" + Environment.getExternalStorageDirectory() + imageUriName;
            } else {
                imageUriName = folder + item;
                imageUriName = "file:///android_asset/" + imageUriName;
            }
            Glide.with(context).load(imageUriName).into(holder.image);
        } else if (folder.equals("userpics/")) {
            imageUriName = context.getString(R.string.userphotospath) + item;
            imageUriName = "file://" + Environment.getExternalStorageDirectory() + imageUriName;
            Glide.with(context).load(imageUriName).into(holder.image);
        } else {
            Bitmap bitmap = null;
            // Matches "number" anywhere in the name, so such items ignore folder entirely.
            if (item.contains("number")) {
                bitmap = FaceUtils.loadAssetBitmap(context, "numbers/" + item);
            } else {
                bitmap = FaceUtils.loadAssetBitmap(context, folder + item);
            }

            // Set directly rather than through Glide, so the asset is decoded on the UI thread
            // during getView.
            holder.image.setImageBitmap(bitmap);
        }

        return convertView;
    }

    static class IconHolder {
        ImageView image;
    }
}
