/*
 * Shows a grid of face previews named by fileNames, loading each thumbnail with Glide from a jpg
 * on external storage that matches the xml name. In selection mode a tap toggles a per-position
 * flag in checked, which callers read back through getChecked. Faces already used by a widget task
 * start out checked. Otherwise a tap passes the file name to FaceUtils.selectFace. The context,
 * both icons and thumbSize are static, so each new adapter overwrites them for every ViewHolder,
 * and the constructor must run before holders are built because ViewHolder reads thumbSize.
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
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class FaceTasksGridAdapter extends RecyclerView.Adapter<FaceTasksGridAdapter.ViewHolder> {

	private List<String> fileNames;
	Boolean loading = false;

	private int layoutResId;
	private String logTag = "FaceTasksGridAdapter";
	static Context context;
	static Bitmap checkedIcon, warningIcon;
	static int thumbSize;
	public boolean[] checked;
	Boolean selectable;
	List<AutoSizeHelper> faceTasks = new ArrayList<AutoSizeHelper>();
	private int checkedCount;

	public FaceTasksGridAdapter(Context cxt, List<String> fileNames, int layout, int specificThumbSize, Boolean selectable) {
		this.fileNames = fileNames;
		this.layoutResId = layout;
		context = cxt;
		thumbSize = specificThumbSize;
		this.selectable = selectable;
		// Holds one flag per file name, indexed like fileNames. It is sized once here, so it only
		// matches the list while the list keeps this length.
		this.checked = new boolean[fileNames.size()];
		// Both icons are built once per adapter; the white check is reused for every checked cell.
		checkedIcon = FaceUtils.getTintedBitmap(context, "pchecked", Color.WHITE);
		warningIcon = FaceUtils.getTintedBitmap(context, "exclamationmark", Color.RED);

		if (selectable)
			markSelectedFromTasks();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

		final ViewHolder holder = new ViewHolder(v);

		holder.preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, not captured at creation, because the
				// holder is reused for other items.
				int pos = holder.getAdapterPosition();
				FaceUtils.logInt(logTag, "position", pos);

				String item = fileNames.get(pos);
				FaceUtils.logDebug(logTag, "item", item);

				// In selection mode a tap toggles the check mark, otherwise it picks the face
				if (selectable) {
					if (!checked[pos]) {
						holder.checkMark.setImageBitmap(checkedIcon);
						checked[pos] = true;
						// checkedCount follows the toggles here, one up per check and one down per
						// uncheck.
						checkedCount++;
					} else {
						holder.checkMark.setImageBitmap(null);
						checked[pos] = false;
						checkedCount--;
					}

				} else
					FaceUtils.selectFace(item);

			}

		});

		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		holder.root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		String item = fileNames.get(position);

		FaceUtils.logInfo(context, logTag, "item", item);

		loading = false;

		// Every "xml" in the name becomes "jpg", so "clock.xml" gives
		// "/BeautifulWatches/preview_small/clock.jpg" under the external storage root.
		String filePath = "/BeautifulWatches/preview_small/" + item.replace("xml", "jpg");
		String path = "file://" + Environment.getExternalStorageDirectory() + filePath;
		FaceUtils.logInfo(context, logTag, "filePath", path);
		// Glide loads the file asynchronously into the reused image view.
		Glide.with(context).load(path).into(holder.preview);

		if (selectable) {
			holder.checkMark.setImageBitmap(checkedIcon);
			if (checked[position])
				holder.checkMark.setImageBitmap(checkedIcon);
			else
				holder.checkMark.setImageBitmap(null);
		}
	}

	@Override
	public int getItemCount() {
		return fileNames.size();
	}

	/**
	 * Returns the array itself rather than a copy, so callers see later toggles.
	 */
	public boolean[] getChecked() {
		return checked;
	}

	// Pre-checks the faces that already have a task
	private void markSelectedFromTasks() {
		// Each widget item's task string is looked up among the file names. A match (index not -1)
		// pre-checks that cell, and tasks with no matching file are skipped.
		faceTasks = MyApp.widgetItems;

		for (int i = faceTasks.size() - 1; i >= 0; i--) {
			FaceUtils.logDebug(logTag, "setGridArray getData", faceTasks.get(i).getTask().getName());
			int position = fileNames.indexOf(faceTasks.get(i).getTask().getTask());

			if (position != -1)
				checked[position] = true;

		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		ImageView preview, checkMark;
		View root;

		public ViewHolder(View v) {
			super(v);
			root = v;
			RelativeLayout background = (RelativeLayout) v.findViewById(R.id.background);
			// The cell is sized from the static thumbSize, which the most recent adapter
			// constructor set.
			background.getLayoutParams().width = thumbSize;
			background.getLayoutParams().height = thumbSize;

			preview = (ImageView) v.findViewById(R.id.image);
			checkMark = (ImageView) v.findViewById(R.id.selected);
			// The check mark view stays visible; it is cleared by setting a null bitmap rather
			// than by hiding it.
			checkMark.setVisibility(View.VISIBLE);

		}
	}
}
