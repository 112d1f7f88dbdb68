/*
 * Lists face task entries in a grid and turns a tapped entry into a saved shortcut for the icon
 * slot given by the "iconref" extra. Entries come from AppUtils.getFaceTasks. An entry marked
 * "missing" only shows a message. Any other entry, unless the screen was opened from
 * CustomListViewAdapter, is split into a TaskItem, gets a derived icon name, is wrapped with
 * iconRef in an AutoSizeHelper, and is saved. The back key can reopen EditIconActivity depending
 * on the "parent" extra. The receiver listens on the same broadcast action as
 * SelectFaceBackgroundActivity, so a message posted there reaches both screens when both are
 * alive.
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

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.adapter.FaceGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

public class SelectFaceShortcutActivity extends Activity{

    static Boolean bitmapPending = false;
    MaterialDialog dialog;
    static Context baseContext;
    static Context activityContext;
    static String iconRef;
    private static FaceGridAdapter gridAdapter;
    private GridView gridView;
    ImageView iconView;
    ImageView addFaceView;
    String parent;
    FloatingActionButton fab;

    ThemeSettings settings = null;
    private ProgressDialog progressDialog;
    String selectMode = "Conf";
    ArrayList<String> faceNames = new ArrayList<>();
    private String tag="SelectShorCutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        baseContext = getBaseContext();
        activityContext = this;

        settings =AppUtils.getThemeSettings(baseContext);
        setContentView(R.layout.grid_facestasks);
        Bundle extras = getIntent().getExtras();

         // iconRef and parent must be read before initViews, which checks parent to pick the
         // title.
         iconRef= extras.getString("iconref");

        parent = extras.getString("parent");

        initViews();


        faceNames = loadFaces();
        // finish() only schedules the close, so the rest of onCreate still runs and builds the
        // grid on the empty list.
        if (faceNames.size()==0) finish();

        gridView = (GridView) findViewById(R.id.gridView);
        gridAdapter = new FaceGridAdapter(SelectFaceShortcutActivity.this, R.layout.row_grid_faces, faceNames, false, AppUtils.getScreenWidth(baseContext) /2);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.logEvent(baseContext,tag,"onItemClick",faceNames.get(position));
                String filename = faceNames.get(position);

                // A "missing" entry carries the face name after the 7-character prefix, so
                // "missingBlue" passes "Blue" to getFaceName.
                if (filename.startsWith("missing")) {
                    String tasknotfound=AppUtils.getFaceName(filename.substring(7))+getString(R.string.tasknotimportedinttasker);
                    AppUtils.showMessage(baseContext,tasknotfound);
                } else {
                    // The screen's parent extra, not the AdapterView: opened from
                    // CustomListViewAdapter, a tap saves nothing.
                    if (!SelectFaceShortcutActivity.this.parent.equals("CustomListViewAdapter")) {
                        // A usable entry has at least two ';'-separated parts: part 0 is the task
                        // name and part 1 is the data scanned for the icon name.
                        String[] parts = filename.split(";");
                        TaskItem itemTasker = new TaskItem(parts[0], parts[1]);
                        AutoSizeHelper itemIcon = new AutoSizeHelper(iconRef, itemTasker);
                        String iconName = "";
                        // For "swsface" the icon name is whatever follows the 7-character marker,
                        // so "abcswsfaceRed" gives "Red".
                        if (parts[1].contains("swsface")) {
                            int i = parts[1].indexOf("swsface");
                            iconName = parts[1].substring(i + 7);
                        } else {
                            // Otherwise part 1 must contain "watchmakerface". The name runs from
                            // index 3 up to that marker, so "abcRedwatchmakerface" gives
                            // substring(3, 6) = "Red".
                            int i = parts[1].indexOf("watchmakerface");
                            iconName = parts[1].substring(3, i);
                        }
                        AppUtils.logString(tag, "iconname", iconName);
                        itemTasker.setIcon(iconName);
                        // The task is handed to the helper again after its icon name is set, so
                        // the helper holds the task that now carries the icon.
                        itemIcon.setTask(itemTasker);
                        AppUtils.logString(tag, "itemTasker.getData()", itemTasker.serialize());

                        // Both the face icon and the shortcut are saved before the screen closes.
                        AppUtils.saveFaceIcon(baseContext, iconName);
                        AppUtils.saveShortcut(baseContext, itemIcon);
                        finish();
                    }
                }
            }
        });

        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver,
                new IntentFilter("SelectFaceBackgroundActivity"));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppUtils.logEventInt(baseContext,tag,"KEYCODE",keyCode);
        boolean handled = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only "EditIconActivity" relaunches a screen, passing back iconref with action
                // "itempanel". "SetSmartGroupFragment" and any other parent just close.
                switch (parent){
                    case "EditIconActivity":
                        AppUtils.launchActivity(baseContext, EditIconActivity.class,"iconref",iconRef,"action","itempanel");
                        break;
                    case "SetSmartGroupFragment":

                        break;

                }
                finish();
                // The back press is reported as consumed, so the default back handling does not
                // also run.
                handled = true;
            } break;
            default: {
                // Every key other than back falls through to the default Activity handling, whose
                // result is returned.
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }
    private ArrayList<String> loadFaces() {
        return AppUtils.getFaceTasks();
    }



    private void initViews() {

        iconView = (ImageView) findViewById(R.id.lineicon);
        iconView.setImageBitmap(AppUtils.getIconBitmap(baseContext,"clockface"));
            // The title changes only for the CustomListViewAdapter parent; in every other case the
            // layout's own title text stays.
            if (parent.equals("CustomListViewAdapter")){
                TextView titrePanel = (TextView) this.findViewById(R.id.titre);
                titrePanel.setText(R.string.currentfaces);
        }

        addFaceView = (ImageView) findViewById(R.id.addface);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts only when no faces remain to add, showing a toast; otherwise a
                // press does nothing.
                if (AppUtils.getFacesToAdd().size() <= 0) {
                    AppUtils.showToast(baseContext, R.string.allfaceshavebeenadded);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same static baseContext used at registration in onCreate.
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(messageReceiver);

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);
            // The pending-bitmap dialog is closed only when bitmapPending was set, and the flag is
            // then cleared.
            if (message.equals("bitmapready")){
                if (bitmapPending){
                    dialog.dismiss();
                    bitmapPending = false;
                }
            }
            else if (message.equals("refreshlist")){

            }
            else if (message.equals("setAll")){
                // "setAll" shows the progress dialog immediately and sets selectMode to "All"
                // after a one-second delay; "endwait" closes the dialog.
                showProgress();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        selectMode="All";
                    }
                }, 1000);
            }
            else if (message.equals("endwait")){
                hideProgress();
            }



        }
    };


    public void showProgress() {
        // The dialog is created once, with a loading message, and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Hiding when nothing is shown is a no-op.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
