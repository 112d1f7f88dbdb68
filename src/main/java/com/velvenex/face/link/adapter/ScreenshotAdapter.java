/*
 * Shows one row per saved panel set. Each entry is a folder name, and the row loads
 * screenshot_0.png, screenshot_1.png and screenshot_2.png from that folder under the external
 * storage root into three image views with Glide. The folder prefix comes from the
 * panelsetsavespath string resource. Row views are recycled through a ScreenshotHolder stored in
 * the tag.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvenex.face.link.model.ThemeSettings;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotAdapter extends ArrayAdapter<String> {

	private String logTag = this.getClass().getSimpleName();
	List<String> items = new ArrayList<String>();
	Context context;
	int layoutResId;
	String folderName;
	/**
	 * Together with folderName and holder, this field is overwritten on each getView call and
	 * holds the values of the last row bound.
	 */
	int position;
	ScreenshotHolder holder;
	private String tag = "";
	private ThemeSettings textStyle;

	public ScreenshotAdapter(Context context, int viewResourceId, List<String> items) {
		super(context, viewResourceId, items);
		this.layoutResId = viewResourceId;
		this.context = context;
		this.items = items;
		this.tag = "CustomListViewAdapterTaskerTasks";
		textStyle = FaceUtils.getThemeSettings(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;

		if (convertView == null) {
			// Requires an Activity context for the inflater.
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new ScreenshotHolder();
			holder.photoView1 = (ImageView) convertView.findViewById(R.id.photo1);
			holder.photoView2 = (ImageView) convertView.findViewById(R.id.photo2);
			holder.photoView3 = (ImageView) convertView.findViewById(R.id.photo3);

			convertView.setTag(holder);
		} else {
			holder = (ScreenshotHolder) convertView.getTag();
		}

		folderName = items.get(position);
		this.position = position;

		// Each saved panel set holds three screenshots shown side by side
		String savesPath = context.getString(R.string.panelsetsavespath);
		String screenshotPath = savesPath + folderName + "/screenshot_" + "0" + ".png";
		String filePath = "file://" + Environment.getExternalStorageDirectory() + screenshotPath;
		FaceUtils.logInfo(context, tag, "filePath", filePath);
		// Glide loads each image asynchronously, so the three views fill independently of one
		// another.
		Glide.with(context).load(filePath).into(holder.photoView1);

		// Uses the same path pattern with index 1 for the second image.
		screenshotPath = savesPath + folderName + "/screenshot_" + "1" + ".png";
		filePath = "file://" + Environment.getExternalStorageDirectory() + screenshotPath;
		Glide.with(context).load(filePath).into(holder.photoView2);

		// Index 2 fills the third view; only the first path is logged.
		screenshotPath = savesPath + folderName + "/screenshot_" + "2" + ".png";
		filePath = "file://" + Environment.getExternalStorageDirectory() + screenshotPath;
		Glide.with(context).load(filePath).into(holder.photoView3);

		return convertView;
	}

	static class ScreenshotHolder {
		ImageView photoView1;
		ImageView photoView2;
		ImageView photoView3;
	}
}
