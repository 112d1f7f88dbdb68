/*
 * Shows the current touch area from AppUtils.getCurrentSwipeArea, which may be null, inside a
 * FrameLayout that showArea clears and refills. messageReceiver, registered under the action
 * "SetSwipeAreaFragment", selects and saves the area when a "selectme" tag matches it. On
 * "backkey" it asks PhoneActivity to finish. Repeated ids are skipped through lastIntentId.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvenex.face.link.model.SwipeArea;

/**
 * The touch area being edited (none before one is made), drawn over a square as wide as the
 * screen. A tap on the area ("selectme" with its "tag") selects it and stores it; "backkey"
 * closes the screen.
 */
public class SetSwipeAreaFragment extends Fragment {

    static Context activityContext;
    FrameLayout areaLayout;
    /**
     * Null when no area exists; showArea and the receiver both check for that.
     */
    SwipeArea swipeArea;
    String lastIntentId = "";
    private String logTag = "SetSwipeAreaFragment";

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logEvent(context, logTag, "mMessageReceiver", message);
            String id = bundle.getString("id");
            if (id != null && !id.equals(lastIntentId)) {
                lastIntentId = id;
                if (message.equals("selectme")) {
                    String tag = bundle.getString("tag");
                    // A tag that matches no area, or no area at all, changes nothing: nothing is
                    // saved or redrawn.
                    if (swipeArea != null && swipeArea.getTag().equals(tag)) {
                        swipeArea.setSelected(true);
                        // Saved before the redraw, so the stored area already carries the
                        // selection.
                        AppUtils.saveSwipeArea(context, swipeArea);
                        showArea();
                    }
                } else if (message.equals("backkey")) {
                    AppUtils.sendMessage(context, "PhoneActivity", "Message", "finish");
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityContext = getActivity();
        areaLayout = new FrameLayout(activityContext);

        swipeArea = AppUtils.getCurrentSwipeArea(activityContext);
        showArea();

        LocalBroadcastManager.getInstance(activityContext).registerReceiver(messageReceiver, new IntentFilter("SetSwipeAreaFragment"));
        return areaLayout;
    }

    private void showArea() {
        // The screen width in pixels is the side of the square the area is drawn on, e.g. 1080 on
        // a screen 1080 pixels wide.
        float areaSize = activityContext.getResources().getDisplayMetrics().widthPixels;
        areaLayout.removeAllViews();
        if (swipeArea != null)
            areaLayout.addView(swipeArea.createView(activityContext, areaSize));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the static activityContext, which onCreateView set and registered the receiver
        // with.
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(messageReceiver);
    }
}
