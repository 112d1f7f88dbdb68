/*
 * Shows six fixed location options and acts on a local "select" broadcast that carries the chosen
 * "type". The "action" extra sets the mode. "init" shows hint dialogs and then replaces the touch
 * areas stored under "0" with one area of the chosen type. "adddefgrid" loads the areas stored
 * under "0", appends a default area whose action is an apps grid, and saves them. Any other mode
 * opens EditIconActivity to set up a new touch item with the type as its iconref. Each path
 * finishes the activity after acting.
 */
package com.velvenex.face.smartwearapp;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.velvenex.face.link.adapter.TouchAreaAdapter;
import com.velvenex.face.link.model.ActionData;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.SwipeArea;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectDefTouchAreaType extends ListActivity {

    /**
     * Static, so each onCreate replaces the values left by an earlier instance.
     */
    public static Context appContext;
    public static Context activityContext;

    private TouchAreaAdapter areaAdapter;
    SwipeArea selectedArea;
    String actionMode;
    String areaType;
    /**
     * Picks the default action in createDefaultArea: frequent apps when true, the apps grid when
     * false; it starts false.
     */
    Boolean useFrequentApps = false;
    /**
     * Filled only when a "select" message arrives, either as a new list or as the areas loaded
     * from "0".
     */
    List<SwipeArea> areaList;
    MaterialDialog dialog;
    private String logTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        activityContext = this;

        setContentView(R.layout.listview_defareas);


        Bundle extras = getIntent().getExtras();
        actionMode = extras.getString("action");

        setupAdapter();

        // Only the "init" mode shows the hints; the other modes open the list without a dialog.
        if (actionMode.equals("init")) {
            showInitHint();
        }
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectDefTouchAreaType"));
    }

    private void setupAdapter() {
        areaAdapter = new TouchAreaAdapter(this, R.layout.row_list_setarea_location, buildLocationOptions());
        setListAdapter(areaAdapter);
    }

    /**
     * Each of the six strings becomes one row of the list.
     */
    private List<String> buildLocationOptions() {

        List<String> list = new ArrayList<>();

        list.add("1");
        list.add("2");
        list.add("3");
        list.add("4");
        list.add("5");
        list.add("6");

        return list;
    }

    /**
     * Appends one default area to areaList, the areas stored under "0", saves the whole list under
     * "0" and closes.
     */
    private void addDefaultGridArea() {
        areaList.add(createDefaultArea());
        AppUtils.saveTouchAreas(appContext, areaList, "0");
        finish();
    }

    /**
     * Needs areaType, which is set only by a "select" message, so it must run after that message.
     * It stores the new icon item through addIconItem, then builds the SwipeArea from the same
     * helper.
     */
    private SwipeArea createDefaultArea() {
        // The two action strings differ only in their first field.
        String sampleAction = "";
        if (useFrequentApps) {
            sampleAction = "appsfrequent,1,1,1,0,0";
        } else {
            sampleAction = "gridapps,1,1,1,0,0";
        }

        ActionData defAction = new ActionData(appContext, sampleAction, "action");

        AutoSizeHelper thisIconHelper = new AutoSizeHelper(areaType, defAction);

        AppUtils.addIconItem(appContext, thisIconHelper);
        return new SwipeArea(appContext, thisIconHelper);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void showInitHint() {

        // The first hint shows until OK is tapped, and the preference is set only then, so leaving
        // without tapping OK shows it again next time. The main hint follows it, or shows alone
        // once the preference is true.
        if (AppUtils.getBooleanPref(appContext, "initareamessagedone", false) != true) {

            dialog = new MaterialDialog(activityContext)
                    .setTitle(R.string.hotspots)
                    .setMessage(R.string.hotspotstip)
                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            showMainHint();

                            AppUtils.setBooleanPref(appContext, "initareamessagedone", true);
                        }
                    });

            dialog.show();
        } else {
            showMainHint();
        }
    }

    private void showMainHint() {
        dialog = new MaterialDialog(activityContext)
                .setTitle(R.string.mainhotspot)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logInfo(appContext, logTag, "SelectDefTouchAreaType", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logInfo(appContext, logTag, "SelectDefTouchAreaType", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.logInfo(appContext, logTag, "SelectDefTouchAreaType", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentMessage = intent.getStringExtra(
                    "Message");
            Log.d("SelectDefTouchAreaType", "Got message: " + currentMessage);

            // Messages other than "select" are only logged.
            if (currentMessage.equals("select")) {
                areaType = intent.getStringExtra("type");

                if (actionMode.equals("init")) {
                    // In "init" mode, any areas already stored under "0" are replaced by a list
                    // holding only the chosen area.
                    areaList = new ArrayList<>();
                    selectedArea = new SwipeArea(context, areaType);
                    areaList.add(selectedArea);

                    AppUtils.saveTouchAreas(context, areaList, "0");

                    finish();
                } else if (actionMode.equals("adddefgrid")) {
                    // Loading the stored areas first means the default area is added after them
                    // rather than replacing them.
                    areaList = AppUtils.getTouchAreas(context, "0");
                    addDefaultGridArea();
                } else {
                    // Any mode other than "init" and "adddefgrid" hands the chosen type to the
                    // icon editor as a new touch item.
                    AppUtils.startActivityWithExtras(context, EditIconActivity.class, "iconref", areaType, "action", "newitemtouch");
                    finish();
                }
            }
        }
    };
}
