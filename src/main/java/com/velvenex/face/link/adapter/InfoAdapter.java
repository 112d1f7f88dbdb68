/*
 * Lists strings in single-TextView rows, recycling each row through an InfoHolder kept in its tag.
 * In "projects" mode an entry is shown as it is. In any other mode the entry is split on ';' and
 * only its second field is shown.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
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

public class InfoAdapter extends ArrayAdapter<String> {

	private String logTag = this.getClass().getSimpleName();
	Context context;
	int layoutResId;
	List<String> items = new ArrayList<String>();
	private String tag = "";
	private ThemeSettings textStyle;
	private String mode;

	/**
	 * mode must be non-null because getView calls equals on it.
	 */
	public InfoAdapter(Context context, int viewResourceId, List<String> items, String mode) {
		super(context, viewResourceId, items);
		this.layoutResId = viewResourceId;
		this.context = context;
		this.items = items;
		this.mode = mode;
		this.tag = "CustomListViewAdapterTaskerTasks";
		textStyle = FaceUtils.getThemeSettings(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		InfoHolder holder = null;

		if (convertView == null) {
			// Requires the constructor's context to be an Activity.
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new InfoHolder();
			holder.infoView = (TextView) convertView.findViewById(R.id.info);

			convertView.setTag(holder);
		} else {
			holder = (InfoHolder) convertView.getTag();
		}

		// Outside project mode, entries are ';'-separated and the second field is shown
		if (mode.equals("projects")) {
			holder.infoView.setText(items.get(position));
		} else {
			// Entries must contain at least one ';' here. "a;b;c" shows "b", while "abc" splits
			// into one element and values[1] throws ArrayIndexOutOfBoundsException.
			String[] values = items.get(position).split(";");
			holder.infoView.setText(values[1]);
		}

		return convertView;
	}

	static class InfoHolder {
		TextView infoView;
	}
}
