/*
 * Lets the user pick an icon in two steps: first a list of icon folders under "newicons", then a
 * grid of the icons in the chosen folder. The "parent" extra decides which folders are listed and
 * where the choice goes. It can go into the current task or label item, into a broadcast to
 * ManageHarmonyActivity or SetBrightnessDialog, or into an item update keyed by the "ref" extra. A
 * "selectgroup" broadcast carries the folder position that switches to the grid. viewMode records
 * which of the two views is showing, and Back in the grid returns to the folders instead of
 * closing.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvenex.face.link.adapter.AssetGridAdapter;
import com.velvenex.face.link.adapter.IconAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.LabelSetting;
import com.velvenex.face.link.model.TaskItem;

import java.util.ArrayList;

public class SelectIconActivity extends Activity {

    /**
     * Static, so the latest onCreate sets these contexts for every instance.
     */
    static Context appContext;
    static Context activity;
    RecyclerView folderList;
    private GridView iconGrid;

    LinearLayoutManager linearLayoutManager;
    String conf = "Conf";
    private ProgressDialog progressDialog;
    ArrayList<String> folders = new ArrayList<String>();
    ArrayList<String> icons = new ArrayList<String>();

    private static IconAdapter folderAdapter;
    private static AssetGridAdapter iconAdapter;
    String parent;
    private String tag = "SelectIconActivity";
    AutoSizeHelper item;
    String ref;
    /**
     * Holds "home" for the folder list or "icones" for the grid; onKeyDown reads it to decide what
     * Back does.
     */
    String viewMode = "home";
    String selectedFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getBaseContext();
        activity = this;
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a "parent" extra, since every later branch calls equals
        // on it.
        parent = extras.getString("parent");

        setContentView(R.layout.grid_icones);
        initViews();

        linearLayoutManager = new LinearLayoutManager(appContext);
        // The single | evaluates both comparisons and gives the same result as || here. Only these
        // two parents load item, and only the next two read ref, matching what the icon click
        // handler later uses for each parent.
        if (parent.equals("SelectTaskertActivity")|parent.equals("EditIconActivity")) {
            item= AppUtils.loadCurrentTask(appContext);

        } else if (parent.equals("ManageHarmonyActivity")|parent.equals("ItemTime")) {
            ref = extras.getString("ref");

        }


        // Folders must be listed before setupFolderList builds the adapter that shows them.
        loadFolders ("newicons");
        setupFolderList();

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectIconActivity"));

    }

    /**
     * Fills folders for the current parent. The first and last branches read the asset path and
     * drop a "harmony" entry, while ManageHarmonyActivity gets a fixed list of three folders.
     * remove leaves the list unchanged when no such entry exists.
     */
    private void loadFolders(String path) {
        folders=new ArrayList<String>();
        if (parent.equals("SelectTaskertActivity")|parent.equals("EditIconActivity")|parent.equals("ItemTime")) {
            folders = AppUtils.listIcons(appContext, path);
            folders.remove("harmony");
        }
        else if (parent.equals("ManageHarmonyActivity")) {
            folders.add("cinematography");
            folders.add("musicsound");
            folders.add("devices");
        }
        else {
            folders = AppUtils.listIcons(appContext, path);
            folders.remove("harmony");
        }
    }

    /**
     * Replaces icons with the entries under path, for example "newicons/devices"; setupIconGrid
     * must run afterwards for the grid to show them.
     */
    private void loadIcons(String path) {
        icons = AppUtils.listIcons(appContext, path);
    }

    /**
     * Builds the adapter on the folders list as it stands at this point, and replaces the layout
     * manager created in onCreate.
     */
    private void setupFolderList() {

        folderAdapter = new IconAdapter(this,folders,R.layout.row_iconsfolders );
        folderList.setAdapter(folderAdapter);
        linearLayoutManager = new LinearLayoutManager(appContext);
        folderList.setLayoutManager(linearLayoutManager);
        folderList.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Rebuilds the grid adapter from the current icons before making it visible, so each folder
     * choice shows that folder's contents.
     */
    private void showIconGrid() {

        setupIconGrid();
        iconGrid.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.GONE);
        TextView titre = (TextView) findViewById(R.id.titre);
        titre.setText(R.string.selecticon);
        viewMode="icones";
    }

    private void showFolderList() {
        iconGrid.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        TextView titre = (TextView) findViewById(R.id.titre);
        titre.setText(R.string.selecticonsgroup);
        viewMode="home";
    }

    /**
     * The adapter reads images from "newicons/<folder>/", while the saved name is
     * "<folder>/<icon>"; folder devices and icon lamp give "devices/lamp". Every click saves that
     * name through saveIconName, routes it by parent, and then finishes. A parent matching none of
     * the branches only saves the name.
     */
    private void setupIconGrid() {
        AppUtils.logDebug(tag, "setIconesGridView folder", selectedFolder);
        iconAdapter = new AssetGridAdapter(this, R.layout.row_grid_icons, icons,"newicons/"+selectedFolder+"/");
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                String iconName =  selectedFolder+"/"+ icons.get(position);
                AppUtils.saveIconName(appContext, iconName);
                AppUtils.logDebug(tag, "iconname", iconName);
                if (SelectIconActivity.this.parent.equals("SelectTaskertActivity")|SelectIconActivity.this.parent.equals("EditIconActivity")) {

                    // A group-type item gets no icon change but is still saved below.
                    if (item.isTaskType()) {
                        TaskItem taskItem = item.getTaskItem();
                        taskItem.setIcon(iconName);
                        item.updateTask(taskItem);

                    } else if (item.isLabelType()) {
                        LabelSetting labelSetting = item.getLabelSetting();
                        labelSetting.setIcon(iconName);
                        item.updateLabel(labelSetting);

                    }
                    AppUtils.saveItem(appContext, item);
                } else if (parent.equals("ManageHarmonyActivity")) {

                   AppUtils.sendMessage("ManageHarmonyActivity","newicone","icone",iconName,"ref",ref);

                } else if (parent.equals("ItemTime")) {
                    AppUtils.updateItemIcon(ref,iconName);

                }

                else if (parent.equals("SetBrightnessDialog")) {
                    AppUtils.sendMessage("SetBrightnessDialog","favicon","iconname",iconName);

                }

                finish();
            }
        });
    }

    public void initViews() {
        folderList = (RecyclerView) findViewById(R.id.recyclerView);
        iconGrid = (GridView) findViewById(R.id.gridView);

        TextView titre = (TextView) findViewById(R.id.titre);
        titre.setText(R.string.selecticonsgroup);
        ImageView lineicon = (ImageView) findViewById(R.id.lineicon);
        lineicon.setVisibility(View.GONE);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppUtils.logKey(appContext , tag, "KEYCODE", keyCode );
        boolean result = true;
        // Back is always consumed here, while every other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In the grid, Back returns to the folder list. From the folder list, a
                // SelectTaskertActivity parent first reopens the screen for the item's type: a
                // task goes back to SelectTaskerActivity, and a label goes to
                // SelectWidgetGroupActivity with its label type. The screen then closes.
                if (viewMode.equals("icones")) {

                    showFolderList();
                } else {
                    if (parent.equals("SelectTaskertActivity")) {
                        AutoSizeHelper item = AppUtils.loadCurrentTask(appContext);
                        if (item.isTaskType()){
                            AppUtils.openActivity(appContext, SelectTaskerActivity.class, "iconref",item.getIconRef());
                        } else if (item.isGroupType()){
                        } else if (item.isLabelType()){
                            AppUtils.openActivity(appContext, SelectWidgetGroupActivity.class, "iconref",item.getIconRef(),"type",item.getLabelSetting().getType());

                        }
                    } else if (parent.equals("ManageHarmonyActivity")) {

                    }
                    finish();
                }
                break;


            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;

    }

    /**
     * Listens on the action named after this class. "selectgroup" needs a numeric "position" that
     * indexes folders; position 2 in the ManageHarmonyActivity list selects "devices" and loads
     * "newicons/devices".
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);
            if (message.equals("selectgroup")) {
                int position = Integer.parseInt(extras.getString("position"));
                selectedFolder =folders.get(position);
                loadIcons ("newicons/"+selectedFolder);
                showIconGrid();
            } else if (message.equals("setAll")) {
                // The wait dialog stays up until an "endwait" message arrives; the delayed task
                // only sets conf.
                showWait();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        conf = "All";
                    }
                }, 1000);
            } else if (message.equals("endwait")) {
                hideWait();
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
     * Created on the first call and reused afterwards.
     */
    public void showWait() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }
        progressDialog.show();
    }

    /**
     * Does nothing if showWait never ran or if the dialog is already hidden.
     */
    public void hideWait() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
