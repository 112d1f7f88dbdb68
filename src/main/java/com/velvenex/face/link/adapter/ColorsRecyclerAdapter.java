/*
 * Drives a RecyclerView of color swatches for ColorDialogFragment. Each item is a hex string
 * without the leading "#", drawn as a "disque" bitmap in that color, and tapping a row reports the
 * raw string back through listener.setHexValue. Every holder also gets the same black
 * "notselected" mask bitmap, loaded once when the adapter is created.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvenex.face.link.dialog.ColorDialogFragment;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

public class ColorsRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Static, so it is shared by all instances and replaced each time a new adapter is
     * constructed.
     */
    static Context context;
    private List<String> colors;
    private int layoutId;
    private String logTag = "ColorsRecyclerViewAdapter";
    /**
     * Loaded during field initialization, before the constructor body runs, and shared by every
     * ColorViewHolder.
     */
    Bitmap notSelectedBitmap = FaceUtils.loadColoredBitmap("notselected", Color.BLACK);
    ColorDialogFragment listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; all rows use the one layout given as layoutId.
        return createColorViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColor((ColorViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return this.colors.size();
    }

    public ColorsRecyclerAdapter(Context context, List<String> colors, int layoutId, ColorDialogFragment listener) {
        this.colors = colors;
        this.layoutId = layoutId;
        ColorsRecyclerAdapter.context = context;
        this.listener = listener;
    }

    public ColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        final ColorViewHolder holder = new ColorViewHolder(view);
        // The listener is attached once per holder and reads the position at click time, so it
        // stays correct after the holder is rebound to another row.
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int position = holder.getAdapterPosition();
                // The value passed on has no "#", exactly as it is stored in colors.
                listener.setHexValue(colors.get(position));
            }
        });
        return holder;
    }

    public void bindColor(ColorViewHolder holder, int position) {

        // "#" is prepended here, so item "ff0000" becomes "#ff0000"; if parsing fails, the swatch
        // is drawn black and the exception is only logged.
        String colorHex = "#" + colors.get(position);
        int color = Color.BLACK;
        try {
            color = Color.parseColor(colorHex);
        } catch (Exception e) {
            FaceUtils.logMessage(logTag, "Exception", e.toString());
        }
        holder.colorImage.setImageBitmap(FaceUtils.loadColoredBitmap("disque", color));
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView colorImage;
        ImageView maskImage;

        public ColorViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.colorImage = (ImageView) view.findViewById(R.id.image);
            this.maskImage = (ImageView) view.findViewById(R.id.mask);
            this.maskImage.setImageBitmap(notSelectedBitmap);
        }

    }

}
