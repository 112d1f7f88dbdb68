/*
 * Shows the icon files of a smart group as square tiles and hands long-press removal to the owning
 * SetSmartGroupFragment. createFaceViewHolder sizes each tile and installs the long-click handler
 * once per holder, while bindViewHolder loads the current face's icon file through Glide on every
 * bind.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;
import com.velvenex.face.smartwearapp.SetSmartGroupFragment;

import java.util.List;

public class SmartFacesGridAdapter extends RecyclerView.Adapter {
    static Context context;
    private String tag = "SmartFacesGridAdapter";
    private List<AutoSizeHelper> faces;
    private int layoutId;
    float tileSize;
    SetSmartGroupFragment listener;
    public boolean[] selected;

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((FaceViewHolder)holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFaceViewHolder(parent, viewType);
    }

    public SmartFacesGridAdapter(Context context, List<AutoSizeHelper> faces, int layoutId, float tileSize, SetSmartGroupFragment listener) {
        this.faces = faces;
        this.layoutId = layoutId;
        this.context = context;
        this.tileSize = tileSize;
        this.listener = listener;
        selected = new boolean[faces.size()];
    }

    public FaceViewHolder createFaceViewHolder( ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final FaceViewHolder holder = new FaceViewHolder(view);
        // The float tile size is truncated to whole pixels for both dimensions, e.g. 96.8 becomes
        // 96.
        holder.imageView.getLayoutParams().height = (int)tileSize;
        holder.imageView.getLayoutParams().width = (int)tileSize;
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Position is read at press time, so it matches the row currently bound to this
                // holder. Returning true consumes the long press, so no ordinary click follows.
                int position = holder.getAdapterPosition();
                listener.confirmRemove(position);
                return true;
            }
        });

        return holder;
    }

    public void bindViewHolder( FaceViewHolder holder, int position) {
        AutoSizeHelper item = faces.get(position);

        String faceIconsRepo = context.getString(R.string.watchmakericonspath);
        String filePath = item.getIconFile().getPath();
        FaceUtils.logStringWithContext(context, tag, "filePath", filePath);
        // Glide loads the file path asynchronously and replaces any load still pending for this
        // view, so a recycled tile does not end up showing the previous face's icon.
        Glide.with(context).load(filePath).into(holder.imageView);


    }

    @Override
    public int getItemCount() {
        return faces.size();
    }

    public static class  FaceViewHolder extends RecyclerView.ViewHolder{
        View root;
        ImageView imageView;


        public FaceViewHolder(View view) {
            super(view);
            root = view;
            imageView = (ImageView) view.findViewById(R.id.image);


        }
    }
}
