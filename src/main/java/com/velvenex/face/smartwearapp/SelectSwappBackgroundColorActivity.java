/*
 * Shows a grid of background colours for one panel and stores the chosen one. onCreate reads the
 * panel reference from the "ref" extra, builds the colour list with loadColors, and passes it to
 * the grid adapter together with the saved background file name. A tap builds an image path from
 * that file name and the colour, stores that image as an encoded string for the panel, sends
 * "updatebackground" to "SetPieFragment" and closes the screen. A local broadcast receiver lives
 * from onCreate to onDestroy.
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

import com.velvenex.face.link.adapter.MaterialBackgroundGridAdapter;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

public class SelectSwappBackgroundColorActivity extends Activity {

    //Global Variables
    static String panelRef;
    /**
     * Static, so registering the receiver in onCreate and unregistering it in onDestroy both go
     * through this same base context.
     */
    static Context appContext;
    static Context activity;
    private static MaterialBackgroundGridAdapter adapter;
    private ProgressDialog progressDialog;
    MaterialDialog dialog;
    ThemeSettings settings = null;
    static Boolean bitmapPending = false;

    String filterMode = "Conf";
    private GridView gridView;
    String backgroundFileName;

    ArrayList<String> colorNames = new ArrayList<>();

    private String logTag = "SelectShorCutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Init Global Variables
        appContext = getBaseContext();
        activity = this;
        settings = AppUtils.getThemeSettings(appContext);

        setContentView(R.layout.grid_backgrounds);

        // The caller must supply a "ref" extra. If the intent has no extras at all, getExtras()
        // returns null and this line throws.
        panelRef = getIntent().getExtras().getString("ref");
        TextView titre =(TextView) findViewById(R.id.titre);
        titre.setText(R.string.selectbackgroundcolor);

        gridView = (GridView) findViewById(R.id.gridView);

        //Prepare lists for Grid
        colorNames  = loadColors();
        AppUtils.initBackgrounds(appContext);
        // Falls back to "material1.png" when no file name has been saved. The same name is later
        // built into every colour image path.
        backgroundFileName = AppUtils.getStringPref(appContext, "currentbgdfilename", "material1.png");
        adapter = new MaterialBackgroundGridAdapter(this,R.layout.row_grid_backgrounds, colorNames,backgroundFileName);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                AppUtils.logEvent(appContext, logTag, "onItemClick",colorNames.get(position));

                String color = colorNames.get(position);

                AppUtils.putStringPref(appContext, "currentbgdcolor", color);


                // Example: with file name "material1.png" and colour "FF0000", the path is the
                // base path plus "backgroundcoloredmaterial1.pngFF0000.png". The colour has no "#"
                // because loadColors strips it.
                String path = appContext.getString(R.string.materialbackgroundspath) + "backgroundcolored" + backgroundFileName + color + ".png";

                String dataBitmap = AppUtils.encodeImage(AppUtils.loadImage(appContext, path));
                // The key includes the panel reference, so each panel keeps its own stored
                // background.
                AppUtils.putStringPref(appContext, "panelbackground" + panelRef, dataBitmap);

                // Each message carries a fresh id from generateId and the reference of the panel
                // to redraw.
                AppUtils.sendMessageWithExtras(appContext, "SetPieFragment", "Message", "updatebackground","id", AppUtils.generateId(),"reftoupdate", panelRef);

                AppUtils.updateBackground(appContext);

                finish();
            }
        });

        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
                new IntentFilter("SelectSwappBackgroundColorActivity"));
    }
    /**
     * Copies the colour codes with every "#" removed, so "#FF0000" becomes "FF0000" and fits into
     * a file name. An empty source array gives an empty grid.
     */
    private ArrayList<String> loadColors() {
        ArrayList<String> colors = new ArrayList<>();
        String[] colorsArray = AppUtils.getBackgroundColors();
        for (int i = 0; i < colorsArray.length; i++)
        {
            colors.add(colorsArray[i].replace("#",""));
        }
        return colors;
    }

    /**
     * Listens on the action "SelectSwappBackgroundColorActivity". Every broadcast needs a
     * "Message" extra, because it is matched with equals. "setAll" shows progress and switches
     * filterMode to "All" one second later, "endwait" hides progress, and "bitmapready" acts only
     * while bitmapPending is set.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msg = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + msg);

            if(msg.equals("bitmapready")) {
                if (bitmapPending) {
                    dialog.dismiss();
                    bitmapPending = false;
                }

            } else if(msg.equals("refreshlist")) {

            } else if(msg.equals("setAll")) {
                showProgress();
                //Timers
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        filterMode = "All";
                    }
                };
                handler.postDelayed(r, 1 * 1000);
            } else if(msg.equals("endwait")) {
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
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    /**
     * The dialog is built on the first call and reused after that. hideProgress dismisses it only
     * if it exists and is showing, so calling it early or twice does nothing.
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
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
