/*
 * Lists the webpages, widget groups or smart groups a label can point to, as chosen by the "type"
 * extra, and turns the tapped entry into a label for the tasker configuration. On create it reads
 * the icon ref and type from the intent and the parent group ref from preferences. It then sets up
 * the header, fills groupNames through loadItems, binds the grid and registers for local
 * broadcasts under its class name. A tap builds a LabelSetting, wraps it with the icon ref in a
 * new AutoSizeHelper, stores it and moves on to the icon picker. Back returns to the icon editor's
 * item panel, and an empty list shows a dialog whose OK closes the screen.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvenex.face.link.adapter.WebpageWidgetAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.LabelSetting;
import com.velvenex.face.link.model.SmartGroup;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectWidgetGroupActivity extends Activity {

    static  Context baseContext;
    static  Context activityContext;
        /**
         * Static flag that gates the "bitmapready" message in the receiver.
         */
        static Boolean bitmapPending = false;

    MaterialDialog dialog;

    ImageView headerIcon;

    /**
     * Static, so these outlive the instance and are overwritten on each onCreate; loadItems,
     * setupHeader and the click handler read them.
     */
    static String iconRef;
    static String type;
    static String parentGroupRef;
    com.velvenex.face.link.model.ThemeSettings settingsStore = null;

    String selectionMode = "Conf";

    private static WebpageWidgetAdapter groupAdapter;

    List<String> groupNames = new ArrayList<String>();

    ArrayList<String> pendingItems = new ArrayList<String>();

    private GridView gridView;
    private ProgressDialog progressDialog;


    private String tag = "SelectWidgetGroupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        baseContext = getBaseContext();
        activityContext = this;
        settingsStore = AppUtils.getThemeSettings(baseContext);

        setContentView(R.layout.grid_facestasks);

        Bundle bundle = getIntent().getExtras();
        // Requires extras carrying "type": setupHeader, loadItems and the click handler all call
        // equals on it.
        iconRef = bundle.getString("iconref");
        type = bundle.getString("type");

        // With the empty default, no group ref is filtered out in loadItems unless a ref is itself
        // empty.
        parentGroupRef = AppUtils.getStringPref(baseContext, "parentgroupref", "");

        AppUtils.logString(baseContext, tag, "type", type);

        setupHeader();

        // Must run before the adapter is built: loadItems replaces groupNames with a new list, and
        // the adapter receives whatever list the field holds at that moment.
        loadItems();

        gridView = (GridView)findViewById(R.id.gridView);

        groupAdapter = new WebpageWidgetAdapter(SelectWidgetGroupActivity.this, R.layout.row_grid_backgrounds, groupNames, type);
        gridView.setAdapter(groupAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes groupNames, the list given to the adapter, after the parent
                // group's entry was removed.
                String groupRef = groupNames.get(position);
                LabelSetting labelItem = null;

                // Only "webpage", "widgetgroup" and "smartgroup" build a label. For any other
                // type, labelItem stays null when passed to AutoSizeHelper.
                if (type.equals("webpage")) {

                    labelItem = AppUtils.loadWebpage(baseContext, groupRef);
                }
                else if (type.equals("widgetgroup") | type.equals("smartgroup")) {

                    SmartGroup group = AppUtils.loadSmartGroup(baseContext, groupRef, true);
                    String shortName = group.getShortName();

                    // The label takes the group's short name with the group's type and copies
                    // the group's icon.
                    labelItem = new LabelSetting(shortName, type);
                    labelItem.setIcon(group.getIcon());
                }

                // Stored before the launch, because SelectTaskerIconActivity loads the tasker
                // settings in its onCreate and reads the label setting from them.
                AutoSizeHelper taskerSettings =  new AutoSizeHelper(iconRef, labelItem);

                AppUtils.setTaskerSettings(baseContext, taskerSettings);

                AppUtils.launchActivity(baseContext, SelectTaskerIconActivity.class);

                // Finishing here keeps this list off the back stack; backing out of the icon
                // picker in label mode relaunches it with the icon ref and type.
                SelectWidgetGroupActivity.this.finish();
            }
        });

        // Receives only local broadcasts whose action is "SelectWidgetGroupActivity"; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver,
                new IntentFilter("SelectWidgetGroupActivity"));

    }


    /*
    Handle backbutton
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        AppUtils.logInt(baseContext, tag, "KEYCODE", keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back always returns to EditIconActivity with the icon ref and action
                // "itempanel", whatever the type.
                AppUtils.launchActivityWithExtras(baseContext, EditIconActivity.class,
                        "iconref", iconRef,
                        "action", "itempanel");

                finish();

                return true;


            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Fills groupNames according to type. For both group types, the entry equal to parentGroupRef
     * is dropped: the loop records its index, and because removePos is an int, remove(int) removes
     * by index, not by value. With ["g1","g2","g3"] and parent "g2", removePos is 1 and the list
     * becomes ["g1","g3"]. If the ref repeats, only its last occurrence is removed. Any other type
     * leaves groupNames as it was.
     */
    public void loadItems() {
        if (type.equals("widgetgroup")) {
            groupNames = AppUtils.getGroupRefs(baseContext, "widgetgroup");

            int count = 0;
            int removePos = -1;

            for (String groupName : groupNames) {

                if (groupName.equals(parentGroupRef)) {
                    removePos = count;
                }

                count++;
            }

            if (removePos > -1) {
                groupNames.remove(removePos);
            }

            // An empty list, including one emptied by the removal, shows the no-group dialog, and
            // onCreate still builds the grid with no items.
            if (groupNames.size() == 0) {
                showNoGroupsDialog();
            }
        }
        else if (type.equals("smartgroup")) {
            groupNames = AppUtils.getGroupRefs(baseContext, "smartgroup");

            int count = 0;
            int removePos = -1;

            for (String groupName : groupNames) {

                if (groupName.equals(parentGroupRef)) {
                    removePos = count;
                }

                count++;
            }

            if (removePos > -1) {
                groupNames.remove(removePos);
            }

            if (groupNames.size() == 0) {
                showNoGroupsDialog();
            }
        }
        else if (type.equals("webpage")) {
            // Webpages have no parent filter, so the list is used as returned.
            groupNames = AppUtils.getWebpageRefs(baseContext);

            if (groupNames.size() == 0) {
                showNoWebpageDialog();
            }
        }
    }

    /**
     * Only "widgetgroup" and "webpage" set an icon and a title; for "smartgroup" both keep
     * whatever the layout gives them.
     */
    private void setupHeader() {

        headerIcon = (ImageView) findViewById(R.id.lineicon);

        if (type.equals("widgetgroup")) {
            headerIcon.setImageBitmap(AppUtils.getIconBitmap(baseContext, "roundlayout"));
        }
        else if (type.equals("webpage")) {
            headerIcon.setImageBitmap(AppUtils.getIconBitmap(baseContext,"webpage"));
        }

        TextView screenTitle;
        screenTitle = (TextView) findViewById(R.id.titre);

        if (type.equals("widgetgroup")) {
            screenTitle.setText(R.string.selectwidgetgroup);
        }
        else if (type.equals("webpage")) {
            screenTitle.setText(R.string.selectwebpage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            // Ignored unless bitmapPending is set. Clearing the flag after the dismiss makes a
            // repeated "bitmapready" do nothing.
            if (message.equals("bitmapready")) {
                if (bitmapPending) {
                    dialog.dismiss();
                    bitmapPending = false;
                }
            }
            else if (message.equals("refreshlist")) {

            }
            else if (message.equals("setAll")) {
                showProgress();

                // selectionMode changes to "All" one second after the progress dialog appears.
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

    public void showProgress() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }

        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * OK finishes the activity and then dismisses the dialog. The dialog field is reassigned on
     * each call, so only the latest dialog can be reached through it.
     */
    public void showNoGroupsDialog() {

        dialog = new MaterialDialog(activityContext)
                .setTitle(R.string.nowidgetgroup)
                .setMessage(R.string.nowidgetgrouptip)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SelectWidgetGroupActivity.this.finish();

                        dialog.dismiss();
                    }
                });

        dialog.show();

    }

    /**
     * Works like showNoGroupsDialog, with webpage wording, and is used when no webpage refs exist.
     */
    public void showNoWebpageDialog() {

        dialog = new MaterialDialog(activityContext)
                .setTitle(R.string.nowebpage)
                .setMessage(R.string.nowebpagetip)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SelectWidgetGroupActivity.this.finish();

                        dialog.dismiss();
                    }
                });

        dialog.show();

    }

}
