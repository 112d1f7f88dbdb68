/*
 * Feeds a RecyclerView with one row per icon group, where each string in the list names both a
 * string resource used as the row label and a folder under the app's assets at newicons/<name>.
 * Binding sets the label and loads eighteen image views from that folder with Glide, using the
 * first eighteen file names in the order FaceUtils.listAssetFiles returns them. A tap on a row
 * sends the row's adapter position through FaceUtils.sendMessage. The adapter keeps no selection
 * state of its own.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class IconAdapter extends RecyclerView.Adapter {
	private List<String> items;
	private String tag = "";
	/**
	 * Layout inflated for each row. It must contain a TextView with id label and ImageViews with
	 * ids i1 through i18, because the holder looks them up and bind uses them without null checks.
	 */
	private int layoutId;
	/**
	 * Static, so each construction of any IconAdapter replaces the context used by all instances,
	 * including the click handlers and binds of adapters built earlier.
	 */
	static Context context;

	/*
	 * Constructor
	 */
	public IconAdapter(Context context, List<String> items, int layoutId) {
		this.items = items;
		this.layoutId = layoutId;
		this.context = context;
	}

	/*
	 * Inner class to hold the views needed to represent the item.
	 */
	public static class IconViewHolder extends
	RecyclerView.ViewHolder {
		View root;
		TextView labelText;
		ImageView icon1;
		ImageView icon2;
		ImageView icon3;
		ImageView icon4;
		ImageView icon5;
		ImageView icon6;
		ImageView icon7;
		ImageView icon8;
		ImageView icon9;
		ImageView icon10;
		ImageView icon11;
		ImageView icon12;
		ImageView icon13;
		ImageView icon14;
		ImageView icon15;
		ImageView icon16;
		ImageView icon17;
		ImageView icon18;

		/**
		 * Looks up every child view once per inflated row, so binding a recycled row only sets
		 * content and does not search the view tree again.
		 */
		public IconViewHolder(View v) {
			super(v);
			root = v;
			labelText = (TextView) v.findViewById(R.id.label);
			icon1 = (ImageView) v.findViewById(R.id.i1);
			icon2 = (ImageView) v.findViewById(R.id.i2);
			icon3 = (ImageView) v.findViewById(R.id.i3);
			icon4 = (ImageView) v.findViewById(R.id.i4);
			icon5 = (ImageView) v.findViewById(R.id.i5);
			icon6 = (ImageView) v.findViewById(R.id.i6);
			icon7 = (ImageView) v.findViewById(R.id.i7);
			icon8 = (ImageView) v.findViewById(R.id.i8);
			icon9 = (ImageView) v.findViewById(R.id.i9);
			icon10 = (ImageView) v.findViewById(R.id.i10);
			icon11 = (ImageView) v.findViewById(R.id.i11);
			icon12 = (ImageView) v.findViewById(R.id.i12);
			icon13 = (ImageView) v.findViewById(R.id.i13);
			icon14 = (ImageView) v.findViewById(R.id.i14);
			icon15 = (ImageView) v.findViewById(R.id.i15);
			icon16 = (ImageView) v.findViewById(R.id.i16);
			icon17 = (ImageView) v.findViewById(R.id.i17);
			icon18 = (ImageView) v.findViewById(R.id.i18);
		}
	}

	// ========================================================================
	//
	// Adapter Methods
	//
	// ========================================================================
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only returns IconViewHolder instances.
		bindItemViewHolder((IconViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent,viewType);
	}

	@Override
	public int getItemCount() {
		// The row count follows the list object given to the constructor, so after changing that
		// list the caller must notify the adapter for the rows to match.
		return items.size();
	}

	// ========================================================================
	//
	// Class Custom Methods
	//
	// ========================================================================
	public IconViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

		// Inflates with attachToRoot false because RecyclerView adds the row itself. The parent is
		// still passed so the layout's own layout params are applied.
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		final IconViewHolder holder = new IconViewHolder(v);

		// The listener is attached once per holder and reads the position at tap time, so it stays
		// correct after the holder is recycled for another row. While an update is pending,
		// getAdapterPosition can return RecyclerView.NO_POSITION (-1), which is then sent as the
		// string "-1".
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{		
				int position = holder.getAdapterPosition();
				FaceUtils.sendMessage(context, "SelectIconActivity", "Message", "selectgroup", "position", String.valueOf(position));
			}
		});
		return holder;
	}

	public void bindItemViewHolder(IconViewHolder holder, int position) {

		String item = items.get(position);
		// Resolves the item name to a string resource id at run time, so an item "sport" looks up
		// R.string.sport. A name with no such resource gives 0, and getText then throws
		// Resources.NotFoundException.
		int labelResId = context.getResources().getIdentifier(item, "string", context.getPackageName());
		holder.labelText.setText(context.getText(labelResId));
		// Precondition: the item's asset folder must list at least eighteen files, because
		// icons.get(0) through icons.get(17) are read without a size check and a shorter list
		// throws IndexOutOfBoundsException. Files beyond the eighteenth are not shown.
		ArrayList<String> icons = FaceUtils.listAssetFiles(context, "newicons/" + item);
		String filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(0);
		Glide.with(context)
		.load(filePath).into(holder.icon1);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(1);
		Glide.with(context)
		.load(filePath).into(holder.icon2);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(2);
		Glide.with(context)
		.load(filePath).into(holder.icon3);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(3);
		Glide.with(context)
		.load(filePath).into(holder.icon4);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(4);
		Glide.with(context)
		.load(filePath).into(holder.icon5);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(5);
		Glide.with(context)
		.load(filePath).into(holder.icon6);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(6);
		Glide.with(context)
		.load(filePath).into(holder.icon7);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(7);
		Glide.with(context)
		.load(filePath).into(holder.icon8);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(8);
		Glide.with(context)
		.load(filePath).into(holder.icon9);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(9);
		Glide.with(context)
		.load(filePath).into(holder.icon10);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(10);
		Glide.with(context)
		.load(filePath).into(holder.icon11);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(11);
		Glide.with(context)
		.load(filePath).into(holder.icon12);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(12);
		Glide.with(context)
		.load(filePath).into(holder.icon13);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(13);
		Glide.with(context)
		.load(filePath).into(holder.icon14);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(14);
		Glide.with(context)
		.load(filePath).into(holder.icon15);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(15);
		Glide.with(context)
		.load(filePath).into(holder.icon16);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(16);
		Glide.with(context)
		.load(filePath).into(holder.icon17);
		filePath = "file:///android_asset/newicons/" + item + "/" + icons.get(17);
		Glide.with(context)
		.load(filePath).into(holder.icon18);
	}
}
