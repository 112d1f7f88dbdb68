/*
 * Shows watch face presets as square previews in a RecyclerView, in one of two modes chosen by the
 * mode string. In "selection" mode a check mark is drawn for positions flagged in the public
 * checked array. In "addpreset" mode a bar of edit, delete and copy buttons reports the tapped
 * position to the PresetDialog listener. Each bind takes the preview from the FaceUtils cache when
 * allowed, and otherwise renders it from the preset and stores it if the preset is modified.
 * Tapping a preview calls applyAndLaunch on that preset.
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

import com.velvenex.face.link.dialog.PresetDialog;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

public class SmartFaceAdapter extends RecyclerView.Adapter {
	private List<WatchFacePreset> items;
	private String tag = "SmartFaceDialogAdapter";
	private int layoutId;
	/**
	 * Static, and read by the holder constructor to size the background, preview and mask views to
	 * a square of this many pixels. Each new adapter changes it for all instances.
	 */
	static int itemWidth;
	static Context context;
	static Bitmap checkedIcon;
	static Bitmap deleteIcon;
	static Bitmap copyIcon;
	static Bitmap editIcon;
	static Bitmap warningIcon;
	PresetDialog listener;
	String mode;
	/**
	 * One flag per item, sized once at construction. In selection mode bind reads
	 * checked[position], so a list that grows after construction throws
	 * ArrayIndexOutOfBoundsException for the new positions.
	 */
	public boolean[] checked;
	Boolean needsRefresh = false;

	/*
	 * Constructor
	 */
	public SmartFaceAdapter(Context context, List<WatchFacePreset> items, int layoutId, int width, String mode, PresetDialog listener) {
		this.items = items;
		this.layoutId = layoutId;
		this.context = context;
		itemWidth = width;
		this.mode = mode;
		this.listener = listener;
		checked = new boolean[items.size()];

		// Initialize
		if (mode.equals("selection")) {
			checkedIcon = FaceUtils.getColoredIcon(context, "pchecked", Color.WHITE);
			warningIcon = FaceUtils.getColoredIcon(context, "exclamationmark", Color.RED);
			initialize();
		}
		if (mode.equals("addpreset")) {
			editIcon = FaceUtils.getColoredIcon(context, "edit", Color.WHITE);
			deleteIcon = FaceUtils.getColoredIcon(context, "delete", Color.WHITE);
			copyIcon = FaceUtils.getColoredIcon(context, "copy", Color.WHITE);
		}
	}

	private void initialize() {
	}

	/*
	 * Inner class to hold the views needed to represent the item.
	 */
	public class SmartFaceViewHolder extends
	RecyclerView.ViewHolder {
		View root;
		ImageView imageView;
		ImageView maskView;
		ImageView selectedIcon;
		ImageView editIcon;
		ImageView copyIcon;
		ImageView deleteIcon;
		LinearLayout smartFaceBar;

		/**
		 * Non-static so it can read mode. The bar, edit, copy and delete fields are only looked up
		 * in addpreset mode and stay null otherwise, which is why each use of them is guarded by
		 * the same mode check.
		 */
		public SmartFaceViewHolder(View v) {
			super(v);
			root = v;
			LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.background);
			linearLayout.getLayoutParams().width = itemWidth;
			RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.statusbar);
			relativeLayout.setVisibility(View.GONE);
			relativeLayout = (RelativeLayout) v.findViewById(R.id.info);
			relativeLayout.setVisibility(View.GONE);			
			if (mode.equals("addpreset")) {
				smartFaceBar = (LinearLayout) v.findViewById(R.id.smartfacebar);
				smartFaceBar.setVisibility(View.VISIBLE);
				editIcon = (ImageView) v.findViewById(R.id.edit);
				copyIcon = (ImageView) v.findViewById(R.id.copy);
				deleteIcon = (ImageView) v.findViewById(R.id.delete);
			}
			imageView = (ImageView) v.findViewById(R.id.image);
			imageView.getLayoutParams().width = itemWidth;
			imageView.getLayoutParams().height = itemWidth;
			maskView = (ImageView) v.findViewById(R.id.mask);
			maskView.getLayoutParams().width = itemWidth;
			maskView.getLayoutParams().height = itemWidth;
			// The mask is only ever made visible here and never hidden, so when masking is off its
			// state comes from the layout's default visibility.
			if (FaceUtils.isMaskEnabled(context)) {
				maskView.setVisibility(View.VISIBLE);
			}	
			selectedIcon = (ImageView) v.findViewById(R.id.selected);
			selectedIcon.setVisibility(View.VISIBLE);
		}
	}

	// ========================================================================
	//
	// Adapter Methods
	//
	// ========================================================================
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemViewHolder((SmartFaceViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent,viewType);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	// ========================================================================
	//
	// Class Custom Methods
	//
	// ========================================================================

	public SmartFaceViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

		final View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		final SmartFaceViewHolder holder = new SmartFaceViewHolder(v);
		// The edit icon's onClick listener
		if (mode.equals("addpreset")) {
			holder.editIcon.setImageBitmap(editIcon);
			holder.editIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)	{	
					int position = holder.getAdapterPosition();
					FaceUtils.logInt(tag, "position", position);
					listener.editPreset(position);
				}
			});
			// The delete icon's onClick listener
			holder.deleteIcon.setImageBitmap(deleteIcon);
			holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)	{	
					int position = holder.getAdapterPosition();
					FaceUtils.logInt(tag, "position", position);
					listener.deletePreset(position);
				}
			});

			// The copy icon's onClick listener
			holder.copyIcon.setImageBitmap(copyIcon);
			holder.copyIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)	{	
					int position = holder.getAdapterPosition();
					FaceUtils.logInt(tag, "position", position);
					listener.copyPreset(position);
				}
			});			
		}	

		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{		
				int position = holder.getAdapterPosition();
				FaceUtils.logInt(tag, "position", position);
				// items.get throws if the position is RecyclerView.NO_POSITION (-1), which
				// getAdapterPosition returns while an update is pending.
				WatchFacePreset item = items.get(position);
				FaceUtils.logDebug(tag, "item", item.serialize());
				item.applyAndLaunch();
			}
		});
		return holder;
	}

	public void bindItemViewHolder(final SmartFaceViewHolder holder, int position) {

		// An empty listener marks the row clickable while doing nothing, so taps on the row
		// background are consumed without any action.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{

			}
		});

		WatchFacePreset item = items.get(position);
		FaceUtils.logDebug(tag, "item", item.serialize());
		Bitmap preview;
		needsRefresh = false;
		// The cache is used only when FaceUtils.ignoreCache is false and a saved preview exists
		// for the preset file name. Otherwise the preview is rendered from the preset. Only
		// modified presets write that rendering back, so an unmodified preset with no cached file
		// is rendered again on every bind.
		if (FaceUtils.ignoreCache == false &&
				FaceUtils.previewExists(item.getPresetFileName())) {
			FaceUtils.logDebug(tag, "exist", "exist");
			preview = FaceUtils.loadPreview(item.getPresetFileName());			
		} else {
			FaceUtils.logDebug(tag, "not exist", "not exist");
			preview = item.getPreviewBitmap();
			if (item.modified) {
				FaceUtils.savePreview(preview, item.getPresetFileName());
			}
		}
		holder.imageView.setImageBitmap(preview);

		if (mode.equals("addpreset")) {
			// Modified presets hide edit and delete, and ready presets hide copy. Both branches
			// set visibility explicitly because a recycled holder may carry the other state.
			if (item.modified) {
				holder.deleteIcon.setVisibility(View.GONE);
				holder.editIcon.setVisibility(View.GONE);
			} else {
				holder.deleteIcon.setVisibility(View.VISIBLE);
				holder.editIcon.setVisibility(View.VISIBLE);
			}
			if (item.ready) {
				holder.copyIcon.setVisibility(View.GONE);
			} else {
				holder.copyIcon.setVisibility(View.VISIBLE);
			}
		}

		if (mode.equals("selection")) {
			// The mark is cleared with a null bitmap rather than hidden, because the holder
			// constructor leaves this view visible.
			holder.selectedIcon.setImageBitmap(checkedIcon);
			if (checked[position]) {
				holder.selectedIcon.setImageBitmap(checkedIcon);
			} else {
				holder.selectedIcon.setImageBitmap(null);
			}		
		}
	}
}
