/*
 * Shows a grid of watch face presets whose behaviour depends on the mode string passed to the
 * constructor. The constructor loads tinted icons into static fields for the "selection" and
 * "addpreset" modes. createTaskViewHolder wires click listeners once per holder, and
 * bindViewHolder refreshes the image, button visibility and check mark each time a holder is
 * reused. Apart from toggling selection, clicks either report the adapter position to targetKey
 * through FaceUtils.sendAction or call applyAndLaunch on the preset. The selected array and
 * selectedCount hold selection state across rebinds.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

public class SmartFaceTasksGridAdapter extends RecyclerView.Adapter {
    static Context context;
    private String tag = "SmartFaceTasksGridAdapter";
    private List<WatchFacePreset> items;
    private int layoutId;
    /**
     * Static icon bitmaps are shared by every instance, so each constructor running in a matching
     * mode replaces them for all adapters.
     */
    static Bitmap checkedIcon;
    static  Bitmap warningIcon;
    String mode;
    static int itemWidth;
    /**
     * One flag per preset, indexed by adapter position; it is sized once from the list at
     * construction, so the list must keep that length while selection mode is used.
     */
    public boolean[] selected;
    /**
     * The image click handler raises and lowers this on each toggle, keeping it in step with the
     * true entries in selected.
     */
    private int selectedCount;
    Boolean dirty = false;
    static Bitmap editIcon;
    static Bitmap deleteIcon;
    static Bitmap copyIcon;
    /**
     * Destination key handed to FaceUtils.sendAction for every button and image action.
     */
    String targetKey;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((TaskViewHolder) holder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTaskViewHolder(parent, viewType);
    }

    /**
     * Only "selection" and "addpreset" load icons; in other modes the static icon fields keep
     * whatever an earlier instance stored, or null.
     */
    public SmartFaceTasksGridAdapter(Context context, List<WatchFacePreset> items, int layoutId, int itemWidth, String mode, String targetKey) {
        this.items = items;
        this.layoutId = layoutId;
        this.context = context;
        this.itemWidth = itemWidth;
        this.mode = mode;
        this.targetKey = targetKey;
        selected = new boolean[items.size()];
        if (mode.equals("selection")) {
            checkedIcon = FaceUtils.getTintedIcon(context, "pchecked",Color.WHITE);
            warningIcon = FaceUtils.getTintedIcon(context, "exclamationmark",Color.RED);
            loadIcons();
        }
        if (mode.equals("addpreset")) {
                editIcon =  FaceUtils.getTintedIcon(context,"edit",Color.WHITE);
                deleteIcon =  FaceUtils.getTintedIcon(context,"delete",Color.WHITE);
                copyIcon =  FaceUtils.getTintedIcon(context,"copy",Color.WHITE);

        }

    }

    /**
     * Called once per new holder. Each listener reads the position through getAdapterPosition at
     * click time rather than capturing it, so it stays correct after the holder is rebound to
     * another row.
     */
    public TaskViewHolder createTaskViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final TaskViewHolder holder = new TaskViewHolder(view);
        // The edit, delete and copy views are looked up only in addpreset mode, so they are
        // touched only under this check; in other modes they are null.
        if (mode.equals("addpreset")) {
            holder.editButton.setImageBitmap(editIcon);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    FaceUtils.logInt(tag, "position", position);
                    // Sends action "edit" with the row position under "position". The delete and
                    // copy buttons below follow the same pattern with their own action names.
                    FaceUtils.sendAction(targetKey, "edit", "position", position);
                }
            });
            holder.deleteButton.setImageBitmap(deleteIcon);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    FaceUtils.logInt(tag, "position", position);
                    FaceUtils.sendAction(targetKey, "delete", "position", position);
                }
            });

            holder.copyButton.setImageBitmap(copyIcon);
            holder.copyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    FaceUtils.logInt(tag, "position", position);
                    FaceUtils.sendAction(targetKey, "copy", "position", position);
                }
            });
        }

        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                FaceUtils.logInt(tag, "position", position);
                WatchFacePreset item = items.get(position);
                FaceUtils.logString(tag, "item", item.serialize());
                // Selection mode toggles the row locally. For example, tapping row 2 while
                // selected[2] is false shows the check mark, sets the flag and raises
                // selectedCount by one; tapping again reverses all three.
                if (mode.equals("selection")) {
                    if (!selected[position]) {
                        holder.selectedView.setImageBitmap(checkedIcon);
                        selected[position] = true;
                        selectedCount++;
                    } else {

                        holder.selectedView.setImageBitmap(null);
                        selected[position] = false;
                        selectedCount--;
                    }


                } else if (mode.equals("selectstyle")) {
                    FaceUtils.sendAction(targetKey, "selectedstyle", "position", position);

                }
                else if (mode.equals("selecttexture")) {
                    FaceUtils.sendAction(targetKey, "selecttexture", "position", position);

                }
                else if (mode.equals("setparam")) {
                    FaceUtils.sendAction(targetKey, "setparam", "position", position);

                } else {
                    item.applyAndLaunch();
                }

            }


        });

        return holder;
    }

    /**
     * Runs on every bind and rebind, so each row-dependent view property is set in both branches;
     * otherwise a recycled holder would keep the previous row's state.
     */
    public void bindViewHolder(TaskViewHolder holder, final int position) {
        // Swallows clicks on the item background
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        WatchFacePreset item = items.get(position);
        FaceUtils.logString(tag, "item", item.serialize());
        dirty = false;
        holder.imageView.setImageBitmap(item.getPreviewBitmap());
        if (mode.equals("addpreset")) {
            // Modified presets hide delete and edit, and ready presets hide copy; for example, a
            // preset that is both modified and ready shows the bar with no buttons.
            if (item.modified) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE  );
            }else {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE  );
            }
            if (item.ready) {
                holder.copyButton.setVisibility(View.GONE);
            } else {
                holder.copyButton.setVisibility(View.VISIBLE);
            }
        }
        if (mode.equals("selection")) {

            holder.selectedView.setImageBitmap(checkedIcon);
            // The mark comes from selected[position] rather than from the holder, because a
            // recycled holder may have been checked for a different row.
            if (selected[position]) {
                holder.selectedView.setImageBitmap(checkedIcon);
            } else {
                holder.selectedView.setImageBitmap(null);

            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner (non-static) class, so it can read the adapter's mode and itemWidth while sizing and
     * configuring the inflated layout.
     */
    public class  TaskViewHolder extends RecyclerView.ViewHolder{
        View root;
        ImageView imageView;
        ImageView maskView;
        ImageView selectedView;
        LinearLayout smartFaceBar;
        ImageView editButton;
        ImageView deleteButton;
        ImageView copyButton;

        public TaskViewHolder(View view) {
            super(view);
            root = view;
            LinearLayout background = ((LinearLayout) view.findViewById(R.id.background));
            // Background, image and mask are all forced to itemWidth, so tiles are square and
            // equal in width; the status bar and info panels of the layout are always hidden here.
            background.getLayoutParams().width = itemWidth;
            RelativeLayout statusBar = (RelativeLayout) view.findViewById(R.id.statusbar);
            statusBar.setVisibility(View.GONE);
            RelativeLayout info = (RelativeLayout) view.findViewById(R.id.info);
            info.setVisibility(View.GONE);
            if (mode.equals("addpreset")) {
                smartFaceBar = (LinearLayout) view.findViewById(R.id.smartfacebar);
                smartFaceBar.setVisibility(View.VISIBLE);
                editButton = (ImageView) view.findViewById(R.id.edit);
                copyButton = (ImageView) view.findViewById(R.id.copy);
                deleteButton = (ImageView) view.findViewById(R.id.delete);

            }
            imageView = (ImageView) view.findViewById(R.id.image);
            imageView.getLayoutParams().width = itemWidth;
            imageView.getLayoutParams().height = itemWidth;
            maskView = (ImageView) view.findViewById(R.id.mask);
            maskView.getLayoutParams().width = itemWidth;
            maskView.getLayoutParams().height = itemWidth;
            // The mask is made visible only when FaceUtils reports it enabled; otherwise it keeps
            // the layout's own visibility.
            if (FaceUtils.isMaskEnabled(context)) maskView.setVisibility(View.VISIBLE);
            selectedView = (ImageView) view.findViewById(R.id.selected);
            selectedView.setVisibility(View.VISIBLE);

        }
    }   // Private functions

    private void loadIcons() {
 }
}
