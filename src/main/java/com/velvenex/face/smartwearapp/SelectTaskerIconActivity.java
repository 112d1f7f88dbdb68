/*
 * Lets the user pick an icon from a grid and stores it in the pending tasker configuration. On
 * create it loads the saved tasker settings and lists a label's custom icon, if any, followed by
 * each file in the app's "icons" asset folder. Those names go to a grid adapter. Tapping an icon
 * writes it into the task item or the label setting of that configuration, saves it back and
 * closes the screen. The back key instead reopens an earlier picker, chosen from the saved mode.
 * Local broadcast messages can show and hide a progress dialog.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.velvenex.face.link.adapter.BackgroundGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.TaskItem;

import java.io.IOException;
import java.util.ArrayList;

public class SelectTaskerIconActivity extends Activity {

    /**
     * Static, so these are shared by every instance and replaced on each onCreate; activityContext
     * holds the activity itself.
     */
    static  Context baseContext;
    static  Context activityContext;

    com.velvenex.face.link.model.ThemeSettings settingsStore = null;

    /**
     * Starts as "Conf"; a "setAll" message switches it to "All" one second later.
     */
    String selectionMode = "Conf";

    AutoSizeHelper taskerConfig;

    private static BackgroundGridAdapter iconAdapter;

    ArrayList<String> iconNames = new ArrayList<String>();

    private GridView gridView;
    private ProgressDialog progressDialog;


    private String tag = "SelectTaskerIconActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        baseContext = getBaseContext();
        activityContext = this;
        settingsStore = AppUtils.getThemeSettings(baseContext);

        setContentView(R.layout.grid_icons);

        TextView screenTitle;
        screenTitle = (TextView) findViewById(R.id.titre);
        screenTitle.setText(R.string.selecticon);

        gridView = (GridView) findViewById(R.id.gridView);

        // Must be loaded before loadIconNames, which reads the label setting from this object to
        // decide whether a custom icon goes first.
        taskerConfig = AppUtils.loadTaskerSettings(baseContext);

        gridView = (GridView)findViewById(R.id.gridView);

        // The list assigned here is the same object handed to the adapter below, so a tapped grid
        // position indexes the name drawn at that position.
        iconNames = loadIconNames();

        iconAdapter = new BackgroundGridAdapter(SelectTaskerIconActivity.this, R.layout.row_grid_icons, iconNames, "icons/");
        gridView.setAdapter(iconAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String selectedIcon = iconNames.get(position);

                // Only task or label mode stores the icon; in any other mode, such as standalone,
                // the settings are saved unchanged and the screen still closes.
                if (taskerConfig.isTask()) {
                    TaskItem taskItem = taskerConfig.getTaskItem();
                    taskItem.setIcon(selectedIcon);
                    taskerConfig.setTaskItem(taskItem);
                }
                else if (taskerConfig.isLabel()) {
                    com.velvenex.face.link.model.LabelSetting labelItem = taskerConfig.getLabelSetting();
                    labelItem.setIcon(selectedIcon);
                    taskerConfig.setLabelSetting(labelItem);
                }

                AppUtils.saveTaskerSettings(baseContext, taskerConfig);

                SelectTaskerIconActivity.this.finish();
            }
        });

    }

    /*
    Handle backbutton
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        AppUtils.logInt(baseContext, tag, "KEYCODE", keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Read back from storage rather than taken from the field, so the return target
                // follows the saved mode.
                AutoSizeHelper taskerConfig =  AppUtils.loadTaskerSettings(baseContext);

                if (taskerConfig.isTask()) {

                    // A task returns to the task picker with the icon ref; a label returns to the
                    // group picker with the icon ref and the label's type, which that screen needs
                    // to pick its list. Standalone launches nothing.
                    AppUtils.launchActivityWithExtra(baseContext, SelectTaskerActivity.class,
                                "iconref", taskerConfig.getIconRef());
                }
                else if (taskerConfig.isStandalone()) {

                }
                else if (taskerConfig.isLabel()) {
                    AppUtils.launchActivityWithExtras(baseContext, SelectWidgetGroupActivity.class,
                            "iconref", taskerConfig.getIconRef(),
                            "type", taskerConfig.getLabelSetting().getType());

                }

                // Finishing after the launch removes this screen, and returning true consumes the
                // key so the default back handling does not also run.
                finish();

                return true;


            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the grid's names: a label's custom icon goes first at index 0, then each asset name
     * under "icons" in the order the asset manager returns them. For example, a custom icon c.png
     * and assets a.png and b.png give [c.png, a.png, b.png]. Duplicates are kept. An IOException
     * while listing assets leaves just the custom icon, or an empty list.
     */
    private ArrayList<String> loadIconNames() {

        String[] names;
        ArrayList<String> iconNames = new ArrayList<String>();

        if (taskerConfig.isLabel()) {
            com.velvenex.face.link.model.LabelSetting labelItem = taskerConfig.getLabelSetting();

            if (labelItem.hasCustomIcon()) {
                iconNames.add(labelItem.getCustomIcon());
            }
            else if (labelItem.hasDefaultIcon()) {

            }
        }

        try {
            names = this.getAssets().list("icons");

            if (names.length > 0) {
                for (String s : names) {
                    iconNames.add(s);
                }
            }
        }
        catch (IOException e) {

        }

        return iconNames;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * "setAll" shows progress and switches selectionMode to "All" after a one-second delay.
     * "endwait" hides progress. "refreshlist" is accepted but does nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            if (message.equals("refreshlist")) {

            }
            else if (message.equals("setAll")) {
                showProgress();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectionMode = "All";
                    }
                }, 1000);


            }
            else if (message.equals("endwait")) {
                hideProgress();
            }

        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(messageReceiver);
    }

    /**
     * The dialog is created on the first call and reused afterwards, so repeated "setAll" messages
     * show the same dialog.
     */
    public void showProgress() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }

        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was ever created or it is already hidden.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
        }
    }



}
