/*
 * Fills list rows for ActionData entries: each row shows the entry's name and icon and, when the
 * entry has help text, an information icon. Tapping that icon logs the row and sends a "showhelp"
 * action carrying the row position. Rows are recycled through an AppViewHolder stored in the
 * view's tag, so the views are looked up and the theme font, text color and help bitmap are
 * applied once per inflated row. getView then rebinds only the item-dependent parts each time.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvenex.face.link.model.ActionData;
import com.velvenex.face.link.model.ThemeSettings;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<ActionData> {

	private String logTag = this.getClass().getSimpleName();
	Context context;
	int layoutResId;
	List<ActionData> items = new ArrayList<ActionData>();
	private String actionTag = "";
	private ThemeSettings textStyle;

	public AppListAdapter(Context context, int viewResourceId, List<ActionData> items) {
		super(context, viewResourceId, items);
		this.layoutResId = viewResourceId;
		this.context = context;
		this.items = items;
		this.actionTag = "CustomListViewAdapterActions";
		textStyle = FaceUtils.getThemeSettings(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AppViewHolder holder = null;

		if (convertView == null) {
			// The context passed to the constructor must be an Activity, since it is cast here to
			// get the inflater.
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			convertView = inflater.inflate(this.layoutResId, parent, false);

			holder = new AppViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.appname);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icone);
			holder.helpView = (ImageView) convertView.findViewById(R.id.help);
			// Set once at inflation because the help bitmap is the same for every row.
			holder.helpView.setImageBitmap(FaceUtils.getBitmapResource(this.context, "information"));

			holder.nameView.setTypeface(textStyle.loadTypeface(context, "appslisttext"));
			holder.nameView.setTextColor(textStyle.colorFor(context, "appslisttext"));

			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}

		ActionData app = items.get(position);
		// The icon is requested with black as its color argument, an empty string and null.
		Bitmap icon = app.getIcon(context, Color.parseColor("#000000"), "", null);

		if (icon != null) {
			holder.iconView.setImageBitmap(icon);
		}

		holder.nameView.setText(app.getName(context));

		// getHelp must return a non-null string because equals is called on it. An empty one hides
		// the help icon with GONE, so the row keeps no space for it.
		String help = app.getHelp(context);
		if (!help.equals("")) {

			holder.helpView.setVisibility(View.VISIBLE);

			// position is final, so the listener keeps the row it was bound for. Rebinding a
			// recycled row replaces the listener.
			holder.helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					FaceUtils.logValue(context, actionTag, "CustomListViewAdapterActions", position);

					// The position travels as a string in the "Help" extra, so row 3 sends "3".
					FaceUtils.sendAction(context, "SelectActionActivity", "Message", "showhelp", "Help", String.valueOf(position));
				}
			});
		} else
			holder.helpView.setVisibility(View.GONE);

		return convertView;
	}

	static class AppViewHolder {
		TextView nameView;
		ImageView iconView;
		ImageView helpView;
	}
}
