/*
 * Lists the actions of one category and stores the one the user taps on the icon slot named by the
 * "iconref" extra. The "type" extra chooses the category, and so the string array the list is
 * built from, along with the title. A tap usually wraps the chosen ActionData in an
 * AutoSizeHelper, saves it through AppUtils.saveIconItem and finishes. The "yatse" entry instead
 * swaps in a sub-list shown in two columns. The Back key returns to EditIconActivity's item panel.
 * A local broadcast receiver shows or hides a progress dialog and opens a help dialog for a given
 * list position.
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
import android.widget.TextView;

import com.velvenex.face.link.adapter.AppListAdapter;
import com.velvenex.face.link.model.ActionData;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectActionActivity extends Activity {

    Context appContext;
    Context activityContext;
    private GridView gridView;
    private AppListAdapter itemAdapter;
    String iconRef;
    String actionType;
    TextView titleView;
    String targetAction;
    private ProgressDialog   progressDialog;
    ThemeSettings iconSettings = null;
    /**
     * Starts as "Conf" and becomes "All" one second after a "setAll" message.
     */
    String selectionScope = "Conf";
    MaterialDialog materialDialog;
    /**
     * Stays true while a help dialog is open, so further "showhelp" messages do not stack dialogs.
     */
    Boolean helpShowing = false;
    /**
     * Backs the adapter; the click handler and the "showhelp" receiver both index into it, so it
     * must be replaced together with the adapter.
     */
    List<ActionData> actionItems = new ArrayList<>();
    List<ActionData> secondaryItems = new ArrayList<>();
    private String logTag = "SelectActionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        activityContext = this;
        iconSettings = AppUtils.loadSettings(appContext);
        setContentView(R.layout.editicon);
        Bundle extras = getIntent().getExtras();
        iconRef = extras.getString("iconref");
        actionType = extras.getString("type");


        AppUtils.logInfo(appContext, logTag, "iconref", iconRef);
        // An unmatched "type" leaves actionItems as the empty list.
        int currentTitle = 0;
        if (actionType.equals("Action")) {
            // Only the "Action" type reads "target", and buildActionList uses it, so it must be
            // set before that call.
            targetAction = extras.getString("target");
            actionItems = buildActionList();
            currentTitle = R.string.actions;
        } else if (actionType.equals("Information")) {

            actionItems = buildInformationList();
            currentTitle = R.string.information;
        } else if (actionType.equals("Player")) {

            actionItems = buildPlayerList();
            currentTitle = R.string.musicremotecontrol;
        } else if (actionType.equals("notifications")) {

            actionItems = buildNotificationList();
            currentTitle = R.string.notifications;
        } else if (actionType.equals("Grid")) {

            actionItems = buildAppsGrid();
            currentTitle = R.string.appsgrid;
        }

        titleView = (TextView) findViewById(R.id.titre);
        titleView.setText(currentTitle);
        gridView = (GridView) findViewById(R.id.mGridView);
        // The main list uses one column; the yatse sub-list switches to two.
        gridView.setNumColumns(1);
        itemAdapter = new AppListAdapter(this, R.layout.row_list_apps, actionItems);
        gridView.setAdapter(itemAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                AppUtils.vibrate(appContext, 50);

                ActionData thisIcon = actionItems.get(position);
                AppUtils.logInfo(appContext, logTag, "ItemAction", thisIcon.getName());

                // The screen stays open here: the list and its adapter are rebuilt from the yatse
                // array with type "yatse", and the next tap acts on that list.
                if (thisIcon.getKey().equals("yatse")) {

                    gridView.setNumColumns(2);
                    actionItems = buildListFromArray(R.array.yatse, "yatse");
                    itemAdapter = new AppListAdapter(activityContext, R.layout.row_list_apps, actionItems);
                    gridView.setAdapter(itemAdapter);
                } else if (thisIcon.getKey().equals("lastwhatsapppic") & AppUtils.isAppInstalled(appContext, "com.whatsapp") != true) {

                    AppUtils.showToast(appContext, R.string.youneedwhatsapp);
                } else {

                    // Ties the chosen action to the icon slot this screen was opened for.
                    AutoSizeHelper thisHelper = new AutoSizeHelper(iconRef, thisIcon);

                    // Only a warning: the item is still saved. The "builversion" preference
                    // defaults to 17, so the toast appears only when a stored value above 20
                    // exists, for example 21.
                    if (thisIcon.getKey().equals("quick_ring") & AppUtils.getIntPref(appContext, "builversion", 17) > 20) {
                        AppUtils.showToast(appContext, R.string.issuelollipopsilent);
                    }

                    AppUtils.saveIconItem(appContext, thisHelper);
                    finish();
                }

            }
        });

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectActionActivity"));
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back is consumed (true) and returns to EditIconActivity's item panel for the same
        // iconref. Every other key keeps the default handling.
        boolean eventProcessed = false;
        AppUtils.logIntValue(appContext, logTag, "KEYCODE", keycode);
        switch (keycode) {

            case KeyEvent.KEYCODE_BACK:
                AppUtils.startActivityWithExtras(appContext, EditIconActivity.class, "iconref", iconRef,"action","itempanel");
                finish();
                eventProcessed = true;


                break;


            default:
                eventProcessed = super.onKeyDown(keycode, e);
        }
        return eventProcessed;
    }

    /**
     * Builds the "Action" list from R.array.actions. Three keys are always left out. The rest are
     * filtered by the target: for "phone", entries whose target is "1" are dropped; for any other
     * target, entries whose target is "0" are dropped. For example, with target "phone" an entry
     * with target "0" is kept. Entries with any other target value are kept in both cases.
     */
    private List<ActionData> buildActionList() {

        AppUtils.isDaydreamMode(appContext);

        List<ActionData> list = new ArrayList<>();
        String[] actionArray = getResources().getStringArray(R.array.actions);
        int currentPos = 0;

        while (currentPos < actionArray.length) {
             boolean possible = true;


            // ActionData parses each array string; the "action" type is passed so it reads the
            // entry as an action.
            ActionData thisConf = new ActionData(appContext, actionArray[currentPos], "action");
            if (thisConf.getKey().equals("lastwhatsapppic")) possible = false;
            if (thisConf.getKey().equals("quick_stayonm")) possible = false;
            if (thisConf.getKey().equals("magnet")) possible = false;

            // Keeps only the actions available on the chosen target
            if (possible) {
                if (targetAction.equals("phone")) {
                    if (thisConf.getTarget().equals("1")) possible = false;
                } else {

                    if (thisConf.getTarget().equals("0")) possible = false;

                }
            }


            if (possible) list.add(thisConf);
            currentPos++;
        }
        return list;
    }

    /**
     * Takes every entry of R.array.apps without filtering, parsed as type "action".
     */
    private List<ActionData> buildAppsGrid() {

        AppUtils.isDaydreamMode(appContext);

        List<ActionData> list = new ArrayList<>();
        String[] actionArray = getResources().getStringArray(R.array.apps);
        int currentPos = 0;

        while (currentPos < actionArray.length) {
            ActionData thisConf = new ActionData(appContext, actionArray[currentPos], "action");

            list.add(thisConf);
            currentPos++;
        }
        return list;
    }

    /**
     * Takes every entry of R.array.information, parsed as type "information".
     */
    private List<ActionData> buildInformationList() {
        List<ActionData> list = new ArrayList<>();
        String[] actionArray = getResources().getStringArray(R.array.information);
        int currentPos = 0;

        while (currentPos < actionArray.length) {
            ActionData thisConf = new ActionData(appContext, actionArray[currentPos], "information");
            list.add(thisConf);
            currentPos++;
        }
        return list;
    }



    /**
     * Takes every entry of R.array.player, parsed as type "player".
     */
    private List<ActionData> buildPlayerList() {
        List<ActionData> list = new ArrayList<>();
        String[] actionArray = getResources().getStringArray(R.array.player);
        int currentPos = 0;

        while (currentPos < actionArray.length) {
            ActionData thisConf = new ActionData(appContext, actionArray[currentPos], "player");
            list.add(thisConf);
            currentPos++;
        }
        return list;
    }

    /**
     * The generic form of the builders above, for any array and type; the yatse sub-list is built
     * with it.
     */
    private List<ActionData> buildListFromArray(int arrayref, String type) {
        List<ActionData> list = new ArrayList<>();
        String[] actionArray = getResources().getStringArray(arrayref);
        int currentPos = 0;

        while (currentPos < actionArray.length) {
           ActionData thisConf = new ActionData(appContext, actionArray[currentPos], type);
            list.add(thisConf);
            currentPos++;
        }
        return list;
    }


    /**
     * Takes every entry of R.array.notifications, parsed as type "notification".
     */
    private List<ActionData> buildNotificationList() {

        List<ActionData> list = new ArrayList<>();
        String[] actionArray = getResources().getStringArray(R.array.notifications);
        int currentPos = 0;

        while (currentPos < actionArray.length) {
            ActionData thisConf = new ActionData(appContext, actionArray[currentPos], "notification");


            list.add(thisConf);
            currentPos++;
        }
        return list;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String currentMessage = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + currentMessage);
            // "refreshlist" is accepted but changes nothing on this screen.
            if ((currentMessage.equals("refreshlist"))) {

            } else if (currentMessage.equals("setAll")) {
                // The progress dialog stays up until an "endwait" message arrives; the scope
                // changes one second after "setAll".
                showProgress();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        selectionScope = "All";
                    }
                }, 1000);


            } else if (currentMessage.equals("endwait")) {
                hideProgress();

            } else if (currentMessage.equals("showhelp")) {
                String value = intent.getStringExtra("Help");
                // The position arrives as a decimal string. It indexes the current actionItems, so
                // after a switch to the yatse list it refers to that list.
                int position = Integer.parseInt(value);
                ActionData thisConf = actionItems.get(position);
                String helpTitle = thisConf.getHelpTitle(context);
                String helpMessage = thisConf.getHelpMessage(context);

                if (helpShowing != true) {
                    helpShowing = true;

                    materialDialog = new MaterialDialog(activityContext).setTitle(helpTitle).setMessage(helpMessage)
                            .setPositiveButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing the flag before dismissing lets the next "showhelp"
                                    // open a new dialog.
                                    helpShowing = false;

                                    materialDialog.dismiss();

                                }
                            });

                    // A failure to show the dialog is logged instead of ending the activity.
                    try {
                        materialDialog.show();

                    } catch (Exception e) {
                        Log.e("mMaterialDialog.show", "error info", e);
                    }

                }

            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    /**
     * The dialog is created on first use and reused on later calls.
     */
    public void showProgress() {
       if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }
        progressDialog.show();
    }

    public void hideProgress() {

        // Does nothing when no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
