/*
 * Shows watch face previews in a grid, mapping each item string to a preview image path on
 * external storage and loading it with Glide at a fixed square size. Names starting with "missing"
 * get a red exclamation mark overlay. When clickable, tapping a preview toggles its entry in the
 * public selected array and dims it. The selected array is sized from items at construction and
 * indexed by position, so a position past its original length throws
 * ArrayIndexOutOfBoundsException.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class FaceGridAdapter extends ArrayAdapter<String> {

    Context context;
    Boolean clickable;
    int layoutId;
    /**
     * Width and height in pixels applied to every preview image, making each cell a square of this
     * size.
     */
    int size;
    public boolean[] selected;
    ArrayList<String> items = new ArrayList<String>();
    /**
     * Kept in step with selected: it goes up when an entry turns true and down when it turns
     * false.
     */
    private int selectedCount;
    private String gridTag = "CustomGridViewAdapterFaces";
    private String logTag = getClass().getSimpleName();

    public FaceGridAdapter(Context context, int layoutId, ArrayList<String> items, Boolean clickable, int size) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.clickable = clickable;
        this.size = size;
        this.selected = new boolean[items.size()];

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        context.getResources();
        String item = items.get(position);
        FaceHolder holder = null;

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new FaceHolder();
            holder.image = ((ImageView) convertView.findViewById(R.id.image));
            // Set on first inflation only; a recycled view keeps the size it was given.
            holder.image.getLayoutParams().width = size;
            holder.image.getLayoutParams().height = size;

            holder.selectedImage = (ImageView) convertView.findViewById(R.id.selected);
            holder.selectedImage.setImageBitmap(FaceUtils.loadTintedIcon(context,"exclamationmark", Color.RED));
            if (this.clickable) {
                final FaceHolder faceHolder = holder;

                // Attached only when the view is first inflated, so one listener serves every row
                // this view is recycled for.
                holder.image.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The row's current position, which changes when the row is recycled.
                        int pos = faceHolder.position;

                        FaceUtils.logValue(gridTag, "position", pos);

                        // An alpha of 0.7 marks a selected preview; getView reapplies the same
                        // rule so a recycled view shows the right state.
                        if (!selected[pos]) {
                            ((ImageView) v).setAlpha((float) 0.7);
                            selected[pos] = true;
                            selectedCount++;

                        } else {

                            ((ImageView) v).setAlpha((float) 1.0);
                            selected[pos] = false;
                            selectedCount--;
                        }
                    }
                });


            }
            convertView.setTag(holder);
        } else {
            holder = (FaceHolder) convertView.getTag();
        }
        holder.position = position;
        // Needed on every bind, because the view may last have shown another row's selection
        // state.
        holder.image.setAlpha(selected[position] ? (float) 0.7 : (float) 1.0);

        String previewPath = "";

        String faceName = items.get(position);
        if (faceName.startsWith("missing")) {

            // Drops the 7-character "missing" prefix, so "missingabc" becomes "abc" and its
            // preview is read from /BeautifulWatches/preview/abc.jpg, with the warning icon shown.
            faceName = faceName.substring(7);
            previewPath = "/BeautifulWatches/preview/" + faceName + ".jpg";
            holder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectedImage.setVisibility(View.GONE);
            if (faceName.contains("swsface")) {
                String[] parts = faceName.split(";");
                // The name must contain a ";" so that parts[1] exists; for "x;swsfacebar",
                // markerIndex is 0 and the text after the marker, "bar", names bar.jpg.
                int markerIndex = parts[1].indexOf("swsface");
                previewPath = "/BeautifulWatches/preview/" + parts[1].substring(markerIndex + 7) + ".jpg";
            } else if (faceName.contains("watchmakerface")) {
                String[] parts = faceName.split(";");
                int markerIndex = parts[1].indexOf("watchmakerface");
                // The first 3 characters and the marker are cut away: "x;abcfoowatchmakerface"
                // gives parts[1] "abcfoowatchmakerface", markerIndex 6, and the name "foo".
                previewPath = "/BeautifulWatches/preview/" + parts[1].substring(3, markerIndex) + ".jpg";
            } else if (faceName.contains("jpg")) {
                // Any other name containing "jpg" is used as the preview file name itself.
                previewPath = "/BeautifulWatches/preview/" + faceName;

            } else {
                // The remaining names are folders, each holding a preview.png.
                previewPath = "/Facer/" + faceName + "/preview.png";
            }

        }
        // Every path built above is relative to the external storage root; this prefix turns it
        // into a file URI for Glide.
        previewPath = "file://" + Environment.getExternalStorageDirectory() + previewPath;
        Glide.with(this.context).load(previewPath).into(holder.image);

        return convertView;
    }

    static class FaceHolder {
        int position;
        ImageView image;
        ImageView selectedImage;
    }
}
