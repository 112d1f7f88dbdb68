/*
 * Shows a grid of backgrounds and hands the tapped one to PhoneActivity.updateBackground before
 * closing. The grid combines the user's saved backgrounds with the file names under the
 * "backgrounds" assets folder. The floating button opens PickImageActivity as type "background"
 * with this activity's name as parent. That activity broadcasts "refreshlist" after saving, and
 * the receiver here rebuilds the list and adapter on that message. The receiver also handles
 * progress messages, and onDestroy removes it.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.adapter.IconGridAdapter;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;

public class SelectBackgroundActivity extends Activity {

    Context appContext;
    Context activityContext;
    private GridView gridView;
    MaterialDialog dialog;
    FloatingActionButton addButton;
    String refKey;

    /**
     * Static, so it is shared by every instance of this activity; onCreate and each refresh
     * replace it.
     */
    private static IconGridAdapter backgroundAdapter;
    private ProgressDialog progressDialog;
    ThemeSettings backgroundSettings = null;
    String selectionScope = "Conf";
    /**
     * User files come first, then asset names; grid positions index into this list.
     */
    ArrayList<String> backgroundFiles = new ArrayList<>();
    private String logTag = "SelectSwappBackgroundActivity";

    Boolean waitingForBitmap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getBaseContext();
        activityContext = this;
        backgroundSettings = AppUtils.loadSettings(appContext);
        setContentView(R.layout.grid_backgrounds);

        Bundle extras = getIntent().getExtras();
        refKey = extras.getString("ref");



        TextView titleView = (TextView) findViewById(R.id.titre);
        titleView.setText(R.string.selectbackground);
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPicker();
            }


        });
        gridView = (GridView) findViewById(R.id.gridView);


        // Logs the "savedBackgrounds" setting, which defaults to true.
        AppUtils.logBooleanValue(appContext, logTag, "savedBackgrounds0", AppUtils.getBooleanSetting(appContext, "savedBackgrounds", true));
        loadBackgroundList();

        backgroundAdapter = new IconGridAdapter(this, R.layout.row_grid_backgrounds, backgroundFiles, "backgrounds/");
        gridView.setAdapter(backgroundAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                AppUtils.logInfo(appContext, logTag, "onItemClick", backgroundFiles.get(position));

                // The name is passed on exactly as listed, whether it came from the user folder or
                // from the assets.
                String thisBackground = backgroundFiles.get(position);

                AppUtils.logInfo(appContext, logTag, "filename", thisBackground);

          PhoneActivity.updateBackground(thisBackground);

                finish();
            }
        });

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectBackgroundActivity"));

    }

    private void openPicker() {
        // These extras tell PickImageActivity to save a background and to address its
        // "refreshlist" message to this activity.
        AppUtils.startActivityWithExtras(appContext, PickImageActivity.class, "parent", "SelectBackgroundActivity", "type", "background");
    }

    private void loadBackgroundList() {
        backgroundFiles = new ArrayList<>();
        AppUtils.logInfo(appContext, logTag, "getGridArray", "startgetGridArray");
        // The empty list made above is replaced at once by the user file list, and the asset names
        // are appended to that returned list.
        backgroundFiles = AppUtils.listUserFiles(appContext, R.string.userbackgroundspath);

        String[] bgdfiles = null;
        AssetManager assetManager = this.getAssets();

        // If listing the assets fails, the IOException is swallowed and the grid shows only the
        // user files.
        try {
            bgdfiles = assetManager.list("backgrounds");
            if (bgdfiles.length > 0) {
                for (String filename : bgdfiles) {

                    backgroundFiles.add(filename);
                }
            }

        } catch (IOException ex) {

        }
        AppUtils.logInfo(appContext, logTag, "getGridArray", "donegetGridArray");
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            String currentMessage = intent.getStringExtra("Message");
            AppUtils.logDebug(logTag, "BroadcastReceiver message", currentMessage);
            if (currentMessage.equals("bitmapready")) {
                if(waitingForBitmap) {
                    dialog.dismiss();
                    waitingForBitmap = false;
                }
            } else if ((currentMessage.equals("refreshlist"))) {

                // loadBackgroundList creates a new list object, and the old adapter still holds
                // the old list, so a new adapter is needed.
                loadBackgroundList();
                backgroundAdapter = new IconGridAdapter(activityContext, R.layout.row_grid_backgrounds, backgroundFiles, "backgrounds/");
                gridView.setAdapter(backgroundAdapter);

            } else if (currentMessage.equals("setAll")) {
                // The progress dialog stays up until "endwait"; the scope changes to "All" one
                // second after "setAll".
                showProgress();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        selectionScope = "All";
                    }
                }, 1000);


            } else if (currentMessage.equals("endwait")) {
                hideProgress();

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

    public void showProgress() {
        // Created once and reused. Unlike the action screen, it sets only a title.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
        }
        progressDialog.show();
    }

    public void hideProgress() {

        // Does nothing when no dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
