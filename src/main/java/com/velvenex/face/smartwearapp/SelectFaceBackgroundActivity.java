/*
 * Shows a two-column grid of face background names and stores the one the user taps. In onCreate,
 * the "ref" and "source" extras go into static fields. The "source" value picks which directory
 * loadFileNames lists. A tap saves the chosen name under two preference keys. It then sends an
 * "updateface" message to one of two fragments, chosen by "ref", and closes the screen. While the
 * screen exists, a local broadcast receiver on the action "SelectFaceBackgroundActivity" drives a
 * progress dialog and a pending-bitmap dialog.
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

import com.velvenex.face.link.adapter.FaceGridAdapter;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectFaceBackgroundActivity extends Activity{

    static Boolean bitmapPending = false;
    MaterialDialog dialog;
    static Context appContext;
    static Context activityContext;
    private static FaceGridAdapter gridAdapter;
    private GridView gridView;
    static String referrer;
    static String source;

    ThemeSettings settings = null;
    private ProgressDialog progressDialog;
    String selectMode = "Conf";
    ArrayList<String> fileNames = new ArrayList<>();
    private String tag="SelectShorCutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The extras must carry "ref" and "source" before loadFileNames runs, because it reads the
        // static source field set just below.
        appContext = getBaseContext();
        activityContext = this;

        settings =AppUtils.getThemeSettings(appContext);
        setContentView(R.layout.grid_backgrounds);

        TextView titrePanel = (TextView) this.findViewById(R.id.titre);
        titrePanel.setText(R.string.selectfacebgd);

        Bundle extras = getIntent().getExtras();
        referrer = extras.getString("ref");
        source = extras.getString("source");

        fileNames = loadFileNames();

        gridView = (GridView) findViewById(R.id.gridView);
        // Each cell is given half the screen width; a 1080-pixel-wide screen gives 540.
        gridAdapter = new FaceGridAdapter(SelectFaceBackgroundActivity.this, R.layout.row_grid_backgrounds, fileNames, false, AppUtils.getScreenWidth(appContext) /2);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.logEvent(appContext,tag,"onItemClick",fileNames.get(position));
                String facefilename = fileNames.get(position);
                // The name is stored under two keys. The first is a fixed key; the second is keyed
                // by the referrer, so ref "1" writes "facefilename1".
                AppUtils.savePreference(appContext, "currentfacefilename", facefilename);

                AppUtils.savePreference(appContext, "facefilename" + referrer, facefilename);
                // Only ref "1" goes to SetPieFragment; every other ref, including "2", goes to
                // SetWidgetsFragment, and both receive the referrer as "reftoupdate".
                if (referrer.equals("1")){
                    AppUtils.sendMessage(appContext,"SetPieFragment","Message","updateface","reftoupdate",referrer);
                }
                else {
                    AppUtils.sendMessage(appContext,"SetWidgetsFragment","Message","updateface","reftoupdate",referrer);
                }
                finish();
            }
        });

        // The receiver is registered on appContext here and unregistered on the same static
        // context in onDestroy; the two calls must stay paired.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver,
                new IntentFilter("SelectFaceBackgroundActivity"));
    }

    private ArrayList<String> loadFileNames() {
        ArrayList<String> result= new ArrayList<>();
        // With "watchmaker", every entry in the directory is listed; any other source keeps only
        // subdirectories of the custom faces directory.
        if (source.equals("watchmaker")){
            File[] watchfaces = AppUtils.getWatchmakerFacesDir(appContext).listFiles();
            // listFiles returns null when the directory cannot be read, which leaves the list
            // empty rather than throwing.
            if (watchfaces != null) {
                for (File f : watchfaces) {
                    if (f != null) {
                        String fpath = f.getAbsolutePath();
                        // Keeps the text after the last slash, so "/data/faces/Blue.xml" yields
                        // "Blue.xml".
                        String fn = fpath.substring(fpath.lastIndexOf("/") + 1);
                        result.add(fn);
                    }
                }
            }
        }
        else {
            File[] customfaces = AppUtils.getCustomFacesDir(appContext).listFiles();
            if (customfaces != null) {
                for (File f : customfaces) {
                    if (f != null) {
                        if (f.isDirectory()) {
                            String fpath = f.getAbsolutePath();
                            String fn = fpath.substring(fpath.lastIndexOf("/") + 1);
                            result.add(fn);
                        }
                    }
                }
            }
        }


        // names in descending order, ignoring case
        Collections.sort(result, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                String s1 = (String) o1;
                String s2 = (String) o2;
                // Arguments are swapped to reverse the order, so "apple", "Banana", "cherry" come
                // out as "cherry", "Banana", "apple".
                return s2.compareToIgnoreCase(s1);
            }
        });
        return result;

    }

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
     * The field initializer runs when the activity is constructed, so the receiver already exists
     * when onCreate registers it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);
            // "bitmapready" closes the dialog only when bitmapPending was raised first, then
            // clears the flag.
            if (message.equals("bitmapready")){
                if (bitmapPending){
                    dialog.dismiss();
                    bitmapPending = false;
                }
            }
            else if (message.equals("refreshlist")){

            }
            else if (message.equals("setAll")){
                // "setAll" shows the progress dialog at once and switches selectMode to "All" one
                // second later; the dialog stays up until an "endwait" message hides it.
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
        // The dialog is built once on first use and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Checking isShowing makes a hide with no prior show, or a second hide, do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }



}
