/*
 * Shows background choices in a grid and picks, per item, how to get the image. Short items in the
 * "backgrounds/" folder name a pre-rendered colored PNG on external storage, which Glide loads.
 * Other short items are asset files decoded synchronously through FaceUtils, and long items are
 * handed whole to FaceUtils.decodeBitmap. The color part of the file name comes from the
 * "currentbgdcolor" preference, which is read again on every bind.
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

public class BackgroundGridAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    ArrayList<String> items = new ArrayList<String>();
    private String logTag = getClass().getSimpleName();
    private String tag = "";
    String folder;

    public BackgroundGridAdapter(Context context, int layoutId, ArrayList<String> items, String folder) {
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
        BackgroundHolder holder = null;
        String imageUriName = "";
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new BackgroundHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(holder);
        } else {
            holder = (BackgroundHolder) convertView.getTag();
        }

            // short entries are file names, longer ones are decoded into a bitmap directly
            if (item.length()<50) {
                if(folder.equals("backgrounds/")) {
                    // Because this is read per row, a color change shows up as soon as rows are
                    // rebound; the "#" is stripped because the file names hold only the hex
                    // digits.
                    String colorString = FaceUtils.readPreference(context, "currentbgdcolor", "#f44336");
                    imageUriName = context.getString(R.string.materialbackgroundspath) + "backgroundcolored" + item + colorString.replace("#","") + ".png";
                    imageUriName = "file://" + Environment.getExternalStorageDirectory() + imageUriName;
                    Glide.with(context).load(imageUriName).into(holder.image);
                }else{
                    Bitmap bitmap = null;
                    // Any item containing "number" is looked up in the "numbers/" asset folder,
                    // whatever folder was passed in.
                    if (item.contains("number")) {
                        bitmap = FaceUtils.loadAssetBitmap(context, "numbers/" + item);
                    } else {
                        bitmap = FaceUtils.loadAssetBitmap(context, folder + item);
                    }

                    holder.image.setImageBitmap(bitmap);
                }
            } else {
                holder.image.setImageBitmap(FaceUtils.decodeBitmap(item));
            }


        return convertView;
    }

    static class BackgroundHolder {
        ImageView image;
    }
}
