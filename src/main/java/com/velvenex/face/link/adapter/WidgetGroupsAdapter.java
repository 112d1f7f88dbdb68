/*
 * Binds a list of group refs to RecyclerView rows inflated from layoutId. bindItem builds a file
 * URI from the external storage root, the group folder and file-name prefix strings, and the ref,
 * then loads it with Glide. onItemClick sends "editwidgetgroup" with the ref. Both are protected
 * hooks, which is how WidgetPresetsAdapter reuses the rows for presets.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

/**
 * Grid of the stored widget groups, one thumbnail each (the screenshot SetWidgetsFragment saves).
 * A tap asks PhoneActivity to open the group in the editor.
 */
public class WidgetGroupsAdapter extends RecyclerView.Adapter {

    Context context;
    List<String> items;
    int layoutId;
    String logTag = "WidgetGroupsAdapter";

    public WidgetGroupsAdapter(Context context, List<String> items, int layoutId, String type) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // The listener is set once per holder and reads getAdapterPosition() when clicked, so a
        // recycled row reports the item it shows at that moment.
        final ItemHolder holder = new ItemHolder(view);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(items.get(holder.getAdapterPosition()));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected void bindItem(ItemHolder holder, String ref) {
        String uri = "file://" + Environment.getExternalStorageDirectory() + context.getString(R.string.widgetgroupspath)
                + context.getString(R.string.widgetgroup) + ref + ".png";
        // The signature is part of Glide's cache key, so a new key from FaceUtils makes Glide load
        // the png again instead of showing a cached older picture of the same path.
        Glide.with(context).load(uri).signature(new StringSignature(FaceUtils.getSignatureKey())).into(holder.image);
    }

    protected void onItemClick(String ref) {
        FaceUtils.logString(logTag, "ref", ref);
        FaceUtils.sendMessage(context, "PhoneActivity", "Message", "editwidgetgroup", "ref", ref);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView image;
        TextView title;

        ItemHolder(View view) {
            super(view);
            root = view;
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.name);
        }
    }
}
