/*
 * Lists watch faces in a RecyclerView from strings that each name one face. Each preview is loaded
 * from external storage with Glide and labelled with a display name from FaceUtils. The
 * comma-separated watch list, read once in the constructor, decides which faces show the on-watch
 * badge and which can be selected by tapping the preview. The badge bitmaps are kept in static
 * fields, which the constructor fills before the static holder class reads them. The public
 * checked array, indexed by position, controls the selection mark on each bind.
 */
package com.velvenex.face.link.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.kongnannan.circularavatar.CircularImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.List;

public class WatchFaceAdapter extends RecyclerView.Adapter {
	private List<String> watchFaces;
	/**
	 * Read once when the adapter is built, so changes to the stored list show only after a new
	 * adapter is created. Both bind and the preview click check membership against this copy.
	 */
	String watchFacesList;
	private String tag = "";
	private int layoutId;
	/**
	 * Static because the static holder class sizes the preview and avatar views from it. Each new
	 * adapter replaces it for all instances.
	 */
	static int itemWidth;
	static Context context;
	static Bitmap pcheckedIcon;
	static Bitmap developIcon;
	static Bitmap watchokIcon;

	public boolean[] checked;

	/*
	 * Constructor
	 */
	public WatchFaceAdapter(Context context, List<String> watchFaces, int layoutId, int width) {
		this.watchFaces = watchFaces;
		this.layoutId = layoutId;
		this.context = context;
		itemWidth = width;
		pcheckedIcon = FaceUtils.getColoredIcon(context, "pchecked", Color.WHITE);
		watchokIcon = FaceUtils.getColoredIcon(context, "watchok", Color.WHITE);
		developIcon = FaceUtils.getColoredIcon(context, "develop", Color.WHITE);
		// Sized to the list at construction. Bind reads checked[position] for every row, so items
		// added later throw ArrayIndexOutOfBoundsException.
		checked = new boolean[watchFaces.size()];
		watchFacesList = FaceUtils.readString("WatchFacesList");
		FaceUtils.logWithContext(context, tag, "onwatchfaces", watchFacesList);
	}

	/*
	 * Inner class to hold the views needed to represent the item.
	 */
	public static class WatchFaceViewHolder extends
			RecyclerView.ViewHolder {
		View root;
		TextView nameText;
		ImageView imageView;
		LinearLayout backgroundLayout;
		CircularImageView avatarView;
		ImageView selectedIcon;
		ImageView onWatchIcon;
		ImageView developBadge;

		/**
		 * Sets the three badge bitmaps once per holder, so binding only has to change their
		 * visibility.
		 */
		public WatchFaceViewHolder(View v) {
			super(v);
			root = v;
			backgroundLayout = (LinearLayout) v.findViewById(R.id.background);
			nameText = (TextView) v.findViewById(R.id.name);
			imageView = (ImageView) v.findViewById(R.id.image);
			imageView.getLayoutParams().width = itemWidth;
			imageView.getLayoutParams().height = itemWidth;
			avatarView  = (CircularImageView) v.findViewById(R.id.pc);
			avatarView.getLayoutParams().width = itemWidth;
			avatarView.getLayoutParams().height = itemWidth;
			selectedIcon = (ImageView) v.findViewById(R.id.selected);
			selectedIcon.setImageBitmap(pcheckedIcon);
			onWatchIcon = (ImageView) v.findViewById(R.id.onwatch);
			onWatchIcon.setImageBitmap(watchokIcon);
			developBadge = (ImageView) v.findViewById(R.id.develop);
			developBadge.setImageBitmap(developIcon);
		}
	}

	// ========================================================================
	//
	// Adapter Methods
	//
	// ========================================================================
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemViewHolder((WatchFaceViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent,viewType);
	}

	@Override
	public int getItemCount() {
		return watchFaces.size();
	}

	// ========================================================================
	//
	// Class Custom Methods
	//
	// ========================================================================
	public WatchFaceViewHolder createItemViewHolder(final ViewGroup parent,
			int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		final WatchFaceViewHolder holder = new WatchFaceViewHolder(v);

		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{		
				int position = holder.getAdapterPosition();
				FaceUtils.logInt(tag, "position", position);
				String item = watchFaces.get(position);
				// Removes every ".xml" in the name, so "sky.xml" becomes "sky" and is looked up in
				// the watch list as "sky.jpg".
				item = item.replace(".xml", "");
				// Tapping the preview only selects a face whose name plus .jpg is an entry of the
				// watch list. The on-watch badge below selects without this check.
				if (FaceUtils.hasItem(watchFacesList, ",", item + ".jpg")) {
					FaceUtils.selectWatchFace(item);							
				}
			}
		});

		holder.onWatchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{		
				int position = holder.getAdapterPosition();
				String item = watchFaces.get(position);
				item = item.replace(".xml", "");
				FaceUtils.vibrate(context, 100);
				FaceUtils.selectWatchFace(item);							
			}
		});

		holder.developBadge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{		
				int position = holder.getAdapterPosition();
				String item = watchFaces.get(position);
				FaceUtils.vibrate(context, 100);
				// Passes the raw list entry with any .xml suffix kept, unlike the two listeners
				// above.
				FaceUtils.openDevelop(item);	
			}
		});

		return holder;
	}

	public void bindItemViewHolder(final WatchFaceViewHolder holder, int position) {

		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{		
			}
		});

		String item = watchFaces.get(position);
		String filePath;
		// The watchmakerface test runs first, so an entry containing both that marker and xml
		// takes this path.
		if (item.contains("watchmakerface")) {
			// Needs at least one ';' and the marker in the second field at index 3 or later. For
			// example, "x;id_mywatchmakerface" gives markerIndex = 5, substring(3, 5) = "my", and the
			// path "/BeautifulWatches/preview/my.jpg".
			String[] parts = item.split(";");
			int markerIndex = parts[1].indexOf("watchmakerface");
			filePath = "/BeautifulWatches/preview/" + parts[1].substring(3, markerIndex) + ".jpg";
			
		} else if (item.contains("xml")) {
			// replace swaps every occurrence of xml, so "sky.xml" maps to
			// /BeautifulWatches/preview_small/sky.jpg. Any other entry maps to
			// /Facer/<entry>/preview.png.
			filePath = "/BeautifulWatches/preview_small/" + item.replace("xml", "jpg");
		} else {
			filePath = "/Facer/" + item + "/preview.png";
		}
		FaceUtils.logDebug(tag, "item", item);
		// Prefixes the external storage root to form a file URI. Glide loads it into the recycled
		// image view and replaces the previous row's request for that view.
		String absolutePath = "file://" + Environment.getExternalStorageDirectory() + filePath;	
		// Load thumbnail of a specific media item.
		FaceUtils.logWithContext(context, tag, "filePath", absolutePath);	
		Glide.with(context)
		.load(absolutePath)
		.into(holder.imageView);	
		if (checked[position]) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}

		String faceName = item.replace(".xml", "");
		if (FaceUtils.hasItem(watchFacesList, ",", faceName + ".jpg")) {
			holder.onWatchIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's space, so the row layout does not shift between listed
			// and unlisted faces.
			holder.onWatchIcon.setVisibility(View.INVISIBLE);
		}

		holder.nameText.setText(FaceUtils.getDisplayName(faceName));
		holder.developBadge.setVisibility(View.GONE);
	}
}
