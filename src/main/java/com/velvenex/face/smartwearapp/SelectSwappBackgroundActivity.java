/*
 * Shows a grid of the file names in the app's "backgrounds" asset folder. A tap stores the chosen
 * name, loads the colored version of that background for the current color, and saves it encoded
 * as the background of the panel named by the "ref" extra. It then refreshes the panel views and
 * closes. When the "savedBackgrounds" preference is false, a wait dialog stays up until a
 * "bitmapready" broadcast arrives. A local broadcast receiver on the action
 * "SelectSwappBackgroundActivity" also drives a progress dialog and is unregistered in onDestroy.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;

public class SelectSwappBackgroundActivity extends Activity {
    ThemeSettings appConfig = null;
    /**
     * Appended to the preference key "panelbackground" to name the panel whose background is
     * replaced.
     */
    String backgroundRef;
    String filterMode = "Conf";
    ArrayList<String> backgroundNames = new ArrayList<String>();
    /**
     * Set to true only when waitDialog is created, so "bitmapready" dismisses the dialog only if
     * it exists.
     */
    Boolean pendingBitmapRefresh = false;
    MaterialDialog waitDialog;

    private String logTag = "SelectSwappBackgroundActivity";
    private ProgressDialog progressDialog;

    Context appContext;
    Context activityContext;

    /**
     * Static, so every instance of this activity shares one adapter reference.
     */
    private static com.velvenex.face.link.adapter.BackgroundGridAdapter backgroundAdapter;

    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getBaseContext();
        activityContext = SelectSwappBackgroundActivity.this;
        appConfig = Connector.getThemeSettings(appContext);

        setContentView(R.layout.grid_backgrounds);
        Bundle extras = getIntent().getExtras();
        // getExtras returns null without extras, so the starting intent must carry "ref".
        backgroundRef = extras.getString("ref");

        TextView titleView = (TextView) findViewById(R.id.titre);
        titleView.setText(R.string.selectbackground);

        // Initialize GridView
        gridView = (GridView) findViewById(R.id.gridView);

        Connector.logBoolean(appContext, logTag, "savedBackgrounds0", Connector.getBooleanPref(appContext, "savedBackgrounds", true));

        // The preference defaults to true, so the wait dialog appears only when "savedBackgrounds"
        // is stored as false.
        if (!Connector.getBooleanPref(appContext, "savedBackgrounds", true)) {
            Connector.logEvent(appContext, logTag, "savedBackgrounds", "savedBackgrounds");

            waitDialog = new MaterialDialog(this)
                    .setTitle(R.string.pleasewait)
                    .setMessage(R.string.pleasewaittip);
            pendingBitmapRefresh = true;
            waitDialog.show();

        }

        if (!Connector.getBooleanPref(appContext, "savedBackgrounds", true)) {
        }

        // The grid lists the asset file names; an empty or unreadable folder gives an empty grid.
        backgroundNames = listBackgroundNames();

        // Create and display adapter
        backgroundAdapter = new com.velvenex.face.link.adapter.BackgroundGridAdapter(SelectSwappBackgroundActivity.this, R.layout.row_grid_backgrounds, backgroundNames, "backgrounds/");
        gridView.setAdapter(backgroundAdapter);


        // Handle GridView clicks
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Connector.logEvent(appContext, logTag, "onItemClick", backgroundNames.get(position));

                String filename = backgroundNames.get(position);

                // change the current background in settings
                Connector.setStringPref(appContext, "currentbgdfilename", filename);

                // build the colored background file name
                String color = Connector.getStringPref(appContext, "currentbgdcolor", "f44336");
                // For example, the file name "x" with the default color "f44336" gives the
                // materialbackgroundspath value followed by "backgroundcoloredxf44336.png".
                String colorizedfileName = appContext.getString(R.string.materialbackgroundspath) + "backgroundcolored" + filename + color + ".png";

                Connector.logEvent(appContext, logTag, "filename", colorizedfileName);

                // switch the background in the panel
                String value = Connector.encodeImage(Connector.loadImage(appContext, colorizedfileName));
                // For example, backgroundRef "2" stores the image under "panelbackground2".
                Connector.setStringPref(appContext, "panelbackground" + backgroundRef, value);

                // refresh the panel
                PhoneActivity.updateBackground("");

                // Views are refreshed after the preference is written, so they read the new
                // background; the screen then closes.
                Connector.refreshViews(appContext);

                finish();

            }
        });


        // Pairs with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectSwappBackgroundActivity"));

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            if (message.equals("bitmapready")) {
                if (pendingBitmapRefresh) {
                    waitDialog.dismiss();
                    pendingBitmapRefresh = false;
                }
            } else if (message.equals("refreshlist")) {

            } else if (message.equals("setAll")) {
                // The progress dialog stays up until an "endwait" message hides it. One second
                // after "setAll", filterMode becomes "All".
                showProgress();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        filterMode = "All";
                    }
                }, 1000); // time in milliseconds

            } else if (message.equals("endwait")) {
                hideProgress();
            }

        }
    };

    private ArrayList<String> listBackgroundNames() {

        ArrayList<String> names = new ArrayList<String>();


        Connector.logEvent(appContext, logTag, "getGridArray", "startgetGridArray");

        try {
            // AssetManager.list returns the entry names directly under "backgrounds", without the
            // folder prefix.
            String[] files = this.getAssets().list("backgrounds");
            // An empty folder adds nothing; if list throws IOException, nothing has been added and
            // the method returns an empty list.
            if (files.length > 0) {
                for (String file : files) {
                    names.add(file);
                }
            }
        } catch (IOException e) {

        }

        Connector.logEvent(appContext, logTag, "getGridArray", "donegetGridArray");

        return names;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }


    public void showProgress() {
        // The dialog is created once and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
            progressDialog.setMessage(getString(R.string.loadingapps));
        }

        progressDialog.show();
    }

    /**
     * Hide progress dialog
     **/
    public void hideProgress() {
        // Safe to call before showProgress or after the dialog has already been dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
