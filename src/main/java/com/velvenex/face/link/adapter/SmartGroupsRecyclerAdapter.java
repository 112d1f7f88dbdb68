/*
 * Lists smart groups, each row previewing up to five of its icons with an overflow indicator and a
 * delete button. The constructor loads the more and delete bitmaps into static fields that
 * GroupViewHolder's constructor then applies, so an adapter must be built before any holder is
 * created. Row and delete clicks do not change the list themselves. Instead they send messages
 * through FaceUtils.sendMessage, with the target chosen by parentName, carrying either the adapter
 * position or the group's ref.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

public class SmartGroupsRecyclerAdapter extends RecyclerView.Adapter {
    static Context context;
    private String tag = "SmartGroupsRecyclerAdapter";
    private List<SmartGroup> groups;
    private int layoutId;
    /**
     * Shared by every instance; each new adapter reloads both bitmaps.
     */
    static Bitmap moreIcon;
    static Bitmap deleteIcon;
    /**
     * Name of the hosting screen; it picks the message target on row click and decides whether the
     * delete button is shown.
     */
    String parentName;

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((GroupViewHolder)holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    public SmartGroupsRecyclerAdapter(Context context, List<SmartGroup> groups, int layoutId, String parentName) {
        this.groups = groups;
        this.layoutId = layoutId;
        this.context = context;
        this.parentName = parentName;
        moreIcon = FaceUtils.getIcon(context, "moreh");
        deleteIcon = FaceUtils.getIcon(context, "delete");
    }

    public GroupViewHolder createGroupViewHolder( ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final GroupViewHolder holder = new GroupViewHolder(view);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                SmartGroup item = groups.get(position);
               FaceUtils.logString(tag, "sparent", parentName);
                // Only the two listed parent names react to a row click, and any other value does
                // nothing. The activity case sends the position as a string, while the fragment
                // case sends the group's ref to PhoneActivity.
                switch (parentName) {
                    case "SelectSmartGroupActivity":
                        FaceUtils.sendMessage(context, "SelectSmartGroupActivity", "Message", "select", "position", String.valueOf(position));

                break;
                    case "SelectSmartGroupFragment":
                        FaceUtils.sendMessage(context, "PhoneActivity", "Message", "SetSmartGroupFragment", "ref", item.getRef());
                        break;
                }
            }
        });
        // The delete button is hidden for the activity host but still gets its listener, which
        // sends removewidgetgroup with the position to SelectSmartGroupFragment.
        if (parentName.equals("SelectSmartGroupActivity")) {
            holder.deleteButton.setVisibility(View.GONE);
        }
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    FaceUtils.sendMessage(context, "SelectSmartGroupFragment", "Message", "removewidgetgroup", "position", String.valueOf(position));
                    FaceUtils.logIntWithContext(context, tag, "position", position);

                }
            });


        return holder;
    }

    public void bindViewHolder( GroupViewHolder holder, int position) {
        SmartGroup group = groups.get(position);
        // Binding clears the selected flag on every icon of the group, so it changes the shared
        // model objects each time the row is shown.
        List<AutoSizeHelper> iconlist = group.getIcons();
        for (AutoSizeHelper icon : iconlist) {
            icon.setSelected(false);
        }
        FaceUtils.logInt(tag, "iconlist.size()", iconlist.size());
        // The first icon is loaded without a size check, so every group must hold at least one
        // icon; get(0) on an empty list throws IndexOutOfBoundsException.
        String filePath = iconlist.get(0).getIconFile().getPath();
        Glide.with(context).load(filePath).into(holder.icon1);
        // Slots two to five follow a fixed pattern: a slot is filled only when the list has more
        // icons than its index, and is otherwise made INVISIBLE so the row keeps its width. For
        // example, three icons fill icon1 to icon3 and hide icon4 and icon5.
        if (iconlist.size() > 1) {
            holder.icon2.setVisibility(View.VISIBLE);
            filePath = iconlist.get(1).getIconFile().getPath();
            Glide.with(context).load(filePath).into(holder.icon2);
        } else {
            holder.icon2.setVisibility(View.INVISIBLE);
        }
        if (iconlist.size() > 2) {
            holder.icon3.setVisibility(View.VISIBLE);
            filePath = iconlist.get(2).getIconFile().getPath();
            Glide.with(context).load(filePath).into(holder.icon3);
        } else {
            holder.icon3.setVisibility(View.INVISIBLE);
        }
        if (iconlist.size() > 3) {
            holder.icon4.setVisibility(View.VISIBLE);
            filePath = iconlist.get(3).getIconFile().getPath();
            Glide.with(context).load(filePath).into(holder.icon4);
        } else {
            holder.icon4.setVisibility(View.INVISIBLE);
        }
        if (iconlist.size() > 4) {
            holder.icon5.setVisibility(View.VISIBLE);
            filePath = iconlist.get(4).getIconFile().getPath();
            Glide.with(context).load(filePath).into(holder.icon5);
        } else {
            holder.icon5.setVisibility(View.INVISIBLE);
        }
        // The more indicator appears only when there are icons beyond the five previewed, e.g. six
        // or more.
        if (iconlist.size() > 5) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.INVISIBLE);
        }

        // Stores the group on the row view, so code that holds only the view can recover it.
        holder.itemView.setTag(group);

    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public static class  GroupViewHolder extends RecyclerView.ViewHolder{
        View root;
        ImageView icon1;
        ImageView icon2;
        ImageView icon3;
        ImageView icon4;
        ImageView icon5;
        ImageView moreButton;
        ImageView deleteButton;

        /**
         * Reads the static moreIcon and deleteIcon, so the adapter constructor must have loaded
         * them first or the buttons get null bitmaps.
         */
        public GroupViewHolder(View view) {
            super(view);
            root = view;
            icon1 = ((ImageView) view.findViewById(R.id.icone1));
            icon2 = ((ImageView) view.findViewById(R.id.icone2));
            icon3 = ((ImageView) view.findViewById(R.id.icone3));
            icon4 = ((ImageView) view.findViewById(R.id.icone4));
            icon5 = ((ImageView) view.findViewById(R.id.icone5));
            moreButton = ((ImageView) view.findViewById(R.id.more));
            moreButton.setImageBitmap(moreIcon);
            deleteButton = ((ImageView) view.findViewById(R.id.delete));
            deleteButton.setImageBitmap(deleteIcon);

        }
    }
}
