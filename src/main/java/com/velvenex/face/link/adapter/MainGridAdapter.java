/*
 * Renders the main screen's grid of TaskItem tiles. "play" and "shuffle" tasks show one of two
 * preloaded state icons, a task whose icon is "space" shows an empty cell, and every other task
 * loads its mini preview with Glide. The row layout is chosen by screen shape. The four state
 * bitmaps are fetched once in the constructor and reused for all rows.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

public class MainGridAdapter extends ArrayAdapter<TaskItem> {

    Context context;
    List<TaskItem> items;
    Bitmap shuffleOffBitmap;
    Bitmap shuffleOnBitmap;
    Bitmap playSelectedBitmap;
    Bitmap playBitmap;
    /**
     * A snapshot of the "CurrentFaceCollection" preference taken when the adapter is built;
     * getView compares the live value against it.
     */
    String currentCollection;
    Context glideContext;
    private String filePathKey;

    protected MainGridAdapter() {
        super(null, 0);
    }

    /**
     * context must be an Activity, whose inflater builds the rows.
     */
    public MainGridAdapter(Context context, List<TaskItem> items) {
        super(context, 0, items);
        this.context = context;
        this.glideContext = context;
        this.items = items;
        this.filePathKey = "MainGridAdapter";
        this.currentCollection = FaceUtils.getPreference("CurrentFaceCollection", "");
        playBitmap = FaceUtils.getBitmapByName("play");
        playSelectedBitmap = FaceUtils.getBitmapByName("playselected");
        shuffleOnBitmap = FaceUtils.getBitmapByName("shuffleon");
        shuffleOffBitmap = FaceUtils.getBitmapByName("shuffleoff");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context.getResources();
        MainHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Round and square screens use different row layouts, and the choice is made only when
            // a row is first inflated.
            if (FaceUtils.isRoundScreen()) {
                convertView = inflater.inflate(R.layout.row_grid_faces_roud, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.row_grid_faces, parent, false);
            }
            holder = new MainHolder();

            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            convertView.setTag(holder);
        } else {
            holder = (MainHolder) convertView.getTag();

        }

        TaskItem task = items.get(position);
        if (task.getTask().equals("play")) {
            // The play tile is highlighted only while playback is on and the collection being
            // played is still the one that was current when this adapter was created; the
            // non-short-circuit & means both checks always run.
            if (FaceUtils.isPlaying() & FaceUtils.getPreference("CurrentFaceCollection", "").equals(currentCollection)) {
                holder.image.setImageBitmap(playSelectedBitmap);
            } else {
                holder.image.setImageBitmap(playBitmap);
            }

        } else if (task.getTask().equals("shuffle")) {

            if (FaceUtils.isShuffleOn()) {
                holder.image.setImageBitmap(shuffleOnBitmap);
            } else {
                holder.image.setImageBitmap(shuffleOffBitmap);
            }


        } else if (task.getIcon().equals("space")) {
            // Reached only for tasks that are neither play nor shuffle and whose icon is "space";
            // clearing the bitmap keeps a recycled view from showing the previous tile's image.
            holder.image.setImageBitmap(null);
        } else {
            String filepath = task.getMiniPreviewPath();
            FaceUtils.logDebug(context, filePathKey, "filePath", filepath);
            Glide.with(glideContext).load(filepath).into(holder.image);
        }

        return convertView;
    }

    static class MainHolder {
        ImageView image;
    }
}
