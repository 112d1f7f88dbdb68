/*
 * Lets the user pick either an icon colour or an icon background colour from a grid, then returns
 * to the screen that opened it. onCreate reads the "colortype" and "parent" extras, loads the
 * current icon into the static iconConfig, and gives the colour list and the icon's bitmap to the
 * grid adapter. A tap writes the colour into iconConfig, saves it as the current icon, sends
 * "backfromiconcolor" to the parent and closes. A local broadcast receiver lives from onCreate to
 * onDestroy.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velvenex.face.link.adapter.ColorGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

public class SelectSwappIconColorActivity extends Activity {

    //Global Variables
    static Context appContext;
    static Context activity;
    private ProgressDialog progressDialog;
    private static ColorGridAdapter adapter;
    MaterialDialog dialog;
    /**
     * Static and shared: onCreate loads it, and the click handler changes and saves this same
     * object.
     */
    static AutoSizeHelper iconConfig;
    ThemeSettings settings = null;
    static Boolean bitmapPending = false;

    String filterMode = "Conf";

    String colorType;
    String parentName;
    private GridView gridView;

    ArrayList<String> colorNames = new ArrayList<>();

    private String logTag = SelectSwappIconColorActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Init Global Variables
        appContext = getBaseContext();
        activity = this;

        Bundle extras =  getIntent().getExtras();
        // Both extras must be present, because colorType and parentName are compared with equals
        // on every tap.
        colorType = extras.getString("colortype");
        parentName = extras.getString("parent");

        settings = AppUtils.getThemeSettings(appContext);

        iconConfig = AppUtils.getCurrentIcon(appContext);

        setContentView(R.layout.grid_iconscolor);
        gridView = (GridView) findViewById(R.id.gridView);


        //Prepare lists for Grid
        colorNames  = loadColors();

        Bitmap bm = iconConfig.getIconBitmap(appContext);
        adapter = new ColorGridAdapter(this,R.layout.row_grid_iconcolors, colorNames,bm);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {

                AppUtils.logEvent(appContext, logTag, "onItemClick",colorNames.get(position));

                String color = colorNames.get(position);

                AppUtils.logEvent(appContext, logTag, "colortype", colorType);
                AppUtils.logEvent(appContext, logTag, "parent", parentName);

                // Only "coloricon" sets the icon colour. Any other colour type sets the background
                // colour instead.
                if (colorType.equals("coloricon"))
                    iconConfig.setIconColor(color);
                else
                    iconConfig.setBackgroundColor(color);

                // The icon is saved before any message is sent, so the stored current icon already
                // holds the new colour when "backfromiconcolor" goes out.
                AppUtils.setCurrentIcon(appContext, iconConfig);

                // Only these two parent names get a reply. With any other parent the colour is
                // still saved, but no message is sent.
                if (parentName.equals("SetPieFragment")){
                    AppUtils.sendMessage(appContext, "SetPieFragment", "Message", "backfromiconcolor");
                }
                else if (parentName.equals("SetWidgetsFragment")){
                    AppUtils.sendMessage(appContext, "SetWidgetsFragment", "Message", "backfromiconcolor");
                }

                finish();
            }
        });

        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
                new IntentFilter("SelectSwappIconColorActivity"));
    }
      /**
       * Copies the colour codes unchanged, with any "#" kept, into a new list for the adapter.
       */
      private ArrayList<String> loadColors() {
        ArrayList<String> colors = new ArrayList<>();
        String[] colorsArray = AppUtils.getIconColors();
        for (int i = 0; i < colorsArray.length; i++)
        {
            colors.add(colorsArray[i]);
        }
        return colors;
    }
    /**
     * Listens on the action "SelectSwappIconColorActivity". Each broadcast must carry a "Message"
     * extra, because it is compared with equals. "setAll" shows progress and posts a one-second
     * delayed switch of filterMode to "All", and "endwait" hides progress. "bitmapready" dismisses
     * the dialog only while bitmapPending is set; other messages are ignored.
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
        // Uses the same static appContext as onCreate, so the receiver stops getting messages once
        // the screen is destroyed.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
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
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
