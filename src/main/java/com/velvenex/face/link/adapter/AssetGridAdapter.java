package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class AssetGridAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutId;
    ArrayList<String> items = new ArrayList<String>();
    private String logTag = getClass().getSimpleName();
    private String tag = "";
    String folder;

    public AssetGridAdapter(Context context, int layoutId, ArrayList<String> items, String folder) {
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
        AssetHolder holder = null;


        if (convertView == null) {
            // The context must be an Activity, because only an Activity's inflater is used to
            // build the row; any other Context throws ClassCastException here.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new AssetHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(holder);
        } else {
            holder = (AssetHolder) convertView.getTag();
        }
        String imageUriName = folder + item;
        imageUriName = "file:///android_asset/" + imageUriName;

        Glide.with(this.context).load(imageUriName).into(holder.image);


        return convertView;
    }

    static class AssetHolder {
        ImageView image;
    }
}
