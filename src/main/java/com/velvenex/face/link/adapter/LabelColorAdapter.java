/*
 * Previews one label in many colors. Each row shows the same label text, drawn in the color string
 * of its list entry, on a white background, or on black for "#FFFFFF". Rows are recycled through a
 * LabelHolder in the view tag. The font and label text are set only when a row is first inflated,
 * because they do not vary by position.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvenex.face.link.model.ThemeSettings;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class LabelColorAdapter extends ArrayAdapter<String> {

	private String logTag = this.getClass().getSimpleName();
	Context context;
	int layoutResId;
	List<String> items = new ArrayList<String>();
	private String colorsTag = "";
	private String label;
	private ThemeSettings textStyle;

	/**
	 * label is the text every row shows; only the color changes from row to row.
	 */
	public LabelColorAdapter(Context context, int layoutResourceId, List<String> items, String label) {
		super(context, layoutResourceId, items);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = items;
		this.label = label;
		colorsTag = "CustomListViewAdapterLabelColors";
		textStyle = FaceUtils.getThemeSettings(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LabelHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			// The context must be an Activity, because the inflater is taken from it.
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new LabelHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.appname);
			holder.nameView.setTypeface(textStyle.loadTypeface(context, "appslisttext"));
			// Set only at inflation, so a recycled row keeps the label and only its colors are
			// rebound below.
			holder.nameView.setText(label);

			convertView.setTag(holder);

		} else {
			holder = (LabelHolder) convertView.getTag();
		}

		// Each entry is a color string for Color.parseColor, so "#FF0000" gives red text on the
		// white background.
		String color = items.get(position);
		Log.i("CustomGridViewAdapterApp", color);
		// parseColor throws IllegalArgumentException on a malformed string such as "FFFFFF"
		// without '#'.
		holder.nameView.setTextColor(Color.parseColor(color));
		// White text needs a dark background to stay readable
		if (color.equals("#FFFFFF"))
			holder.nameView.setBackgroundColor(Color.BLACK);
		else
			holder.nameView.setBackgroundColor(Color.WHITE);

		return convertView;
	}

	static class LabelHolder {
		TextView nameView;
	}
}
