/*
 * Lets the user pick a touch area. Each row is a slot number parsed from its list entry and shows
 * either three rotated area icons (slots below 5) or two rotated corner icons (slot 5 and up). A
 * stored string preference, read once in the constructor, lists used areas as
 * "::type::N:K::type::" tokens. Icons whose token appears are drawn tinted light grey, and
 * selectType only sends the "select" action for tokens that are absent. Round remote screens get
 * round icon variants and three swipe-mask overlays.
 */
package com.velvenex.face.link.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;
import java.util.List;

public class TouchAreaAdapter extends ArrayAdapter<String> {

	private String logTag = this.getClass().getSimpleName();
	Context context;
	int layoutResId;
	List<String> items = new ArrayList<String>();
	private String areaTag = "";
	/**
	 * These icons are loaded once in the constructor. swipeIcon is only loaded for round screens,
	 * where the masks that use it are shown.
	 */
	Bitmap touchIcon1, touchIcon2, touchIcon3, touchIcon4, swipeIcon;
	int slot;
	String typeKey;
	String iconsData;

	public TouchAreaAdapter(Context context, int layoutResourceId, List<String> items) {
		super(context, layoutResourceId, items);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = items;
		this.areaTag = "CustomListViewAdapterSelectAreaPosition";

		FaceUtils.logValue(context, areaTag, "H.isRemoteRound(context)", FaceUtils.isRemoteRound(context));

		// Icons 1, 3 and 4 have round variants whose names end in "R"; icon 2 is shared by both
		// shapes.
		if (FaceUtils.isRemoteRound(context)) {
			touchIcon1 = FaceUtils.getBitmapResource(context, "settouchpos1R");
			touchIcon3 = FaceUtils.getBitmapResource(context, "settouchpos3R");
			touchIcon4 = FaceUtils.getBitmapResource(context, "settouchpos4R");
			swipeIcon = FaceUtils.getBitmapResource(context, "swipearearound");
		} else {
			touchIcon1 = FaceUtils.getBitmapResource(context, "settouchpos1");
			touchIcon3 = FaceUtils.getBitmapResource(context, "settouchpos3");
			touchIcon4 = FaceUtils.getBitmapResource(context, "settouchpos4");
		}

		touchIcon2 = FaceUtils.getBitmapResource(context, "settouchpos2");

		// The preference is read only here, with an empty default. Areas used after the adapter is
		// built stay enabled in its rows until a new adapter is created.
		iconsData = FaceUtils.getStringPref(context, "IconsData-2;0", "");

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TouchAreaHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new TouchAreaHolder();
			holder.icon1 = (ImageView) convertView.findViewById(R.id.i1);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.i2);
			holder.icon3 = (ImageView) convertView.findViewById(R.id.i3);
			holder.cardView = (CardView) convertView.findViewById(R.id.c4);
			holder.locationLayout = (LinearLayout) convertView.findViewById(R.id.rlocation);

			// The masks are found and shown only when a row is inflated on a round screen; on
			// other screens the mask fields stay null.
			if (FaceUtils.isRemoteRound(context)) {
				holder.mask1 = (ImageView) convertView.findViewById(R.id.masque1);
				holder.mask1.setVisibility(View.VISIBLE);
				holder.mask2 = (ImageView) convertView.findViewById(R.id.masque2);
				holder.mask2.setVisibility(View.VISIBLE);
				holder.mask3 = (ImageView) convertView.findViewById(R.id.masque3);
				holder.mask3.setVisibility(View.VISIBLE);
				holder.mask1.setImageBitmap(swipeIcon);
				holder.mask2.setImageBitmap(swipeIcon);
				holder.mask3.setImageBitmap(swipeIcon);
			}

			convertView.setTag(holder);

		} else {
			holder = (TouchAreaHolder) convertView.getTag();
		}

		// Slots 1-4 show three touch areas, higher slots show two; used areas are greyed out
		slot = Integer.parseInt(items.get(position));
		// Each slot step turns the icons by a quarter turn: slot 1 gives 0 degrees, slot 2 gives
		// 90 and slot 4 gives 270. The token numbers use the row position plus one, not the slot.
		if (slot < 5) {
			int rotation = (slot - 1) * 90;
			float weightSum = 3;
			// For row 0 the three keys are "::type::1:1::type::", then "1:2" and "1:3" in the same
			// wrapper. A tap on each icon passes "1:1", "1:2" or "1:3" to selectType.
			typeKey = "::type::" + String.valueOf(position + 1) + ":1::type::";
			// Tinting makes a used area look disabled; the tap listener is still attached, and
			// selectType ignores it.
			if (iconsData.contains(typeKey))
				holder.icon1.setImageBitmap(FaceUtils.tintBitmap(context, touchIcon1, Color.LTGRAY));
			else
				holder.icon1.setImageBitmap(touchIcon1);
			holder.icon1.setRotation(rotation);
			// position is final, so each listener keeps the row it was bound for. Rebinding a
			// recycled row replaces the listener.
			holder.icon1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectType(String.valueOf(position + 1) + ":1");

				}
			});

			typeKey = "::type::" + String.valueOf(position + 1) + ":2::type::";
			if (iconsData.contains(typeKey))
				holder.icon2.setImageBitmap(FaceUtils.tintBitmap(context, touchIcon2, Color.LTGRAY));
			else
				holder.icon2.setImageBitmap(touchIcon2);
			holder.icon2.setRotation(rotation);
			holder.icon2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectType(String.valueOf(position + 1) + ":2");

				}
			});

			typeKey = "::type::" + String.valueOf(position + 1) + ":3::type::";
			if (iconsData.contains(typeKey))
				holder.icon3.setImageBitmap(FaceUtils.tintBitmap(context, touchIcon3, Color.LTGRAY));
			else
				holder.icon3.setImageBitmap(touchIcon3);
			holder.icon3.setRotation(rotation);
			holder.icon3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectType(String.valueOf(position + 1) + ":3");
				}
			});

			// The third icon's card is shown again here because the two-icon branch hides it, and
			// a recycled row may come from that branch.
			holder.cardView.setVisibility(View.VISIBLE);
			// A weight sum of 3 splits the row among the three icons.
			holder.locationLayout.setWeightSum(weightSum);
		} else {
			// Corner slots restart at 0 degrees: slot 5 gives 0 and slot 6 gives 90.
			int rotation = (slot - 5) * 90;
			float weightSum = 2;

			// The first corner always uses sub-type 1 with the row's own number, so row 4 checks
			// "::type::5:1::type::".
			typeKey = "::type::" + String.valueOf(position + 1) + ":1::type::";
			if (iconsData.contains(typeKey))
				holder.icon1.setImageBitmap(FaceUtils.tintBitmap(context, touchIcon4, Color.LTGRAY));
			else
				holder.icon1.setImageBitmap(touchIcon4);
			holder.icon1.setRotation(rotation);
			holder.icon1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectType(String.valueOf(position + 1) + ":1");

				}
			});

			// The second icon is the corner at position + 3: position 4 checks "::type::7:1::type::".
			typeKey = "::type::" + String.valueOf(position + 3) + ":1::type::";
			// The opposite corner is drawn a half turn further, so slot 6 gives 90 degrees for the
			// first icon and 270 for the second.
			rotation += 180;
			if (iconsData.contains(typeKey))
				holder.icon2.setImageBitmap(FaceUtils.tintBitmap(context, touchIcon4, Color.LTGRAY));
			else
				holder.icon2.setImageBitmap(touchIcon4);
			holder.icon2.setRotation(rotation);
			holder.icon2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectType(String.valueOf(position + 3) + ":1");
				}
			});

			// Hides the third icon's card and, with a weight sum of 2, spreads the two corner
			// icons over the row.
			holder.cardView.setVisibility(View.GONE);
			holder.locationLayout.setWeightSum(weightSum);
		}

		return convertView;
	}

	// Only areas not yet used can be selected
	private void selectType(String type) {
		// Wraps the type in the same token form that getView checks, so "2:3" becomes
		// "::type::2:3::type::".
		String typeKey = "::type::" + type + "::type::";

		// A used area is ignored, so tapping a greyed icon sends nothing. Otherwise the type, such
		// as "2:3", is sent as the "type" extra of a "select" message.
		if (!iconsData.contains(typeKey))
			FaceUtils.sendAction(context, "SelectDefTouchAreaType", "Message", "select", "type", type);
	}

	static class TouchAreaHolder {
		ImageView icon1, icon2, icon3, mask1, mask2, mask3;
		CardView cardView;
		LinearLayout locationLayout;
	}
}
