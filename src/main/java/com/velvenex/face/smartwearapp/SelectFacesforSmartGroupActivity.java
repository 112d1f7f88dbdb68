/*
 * Lets the user tick faces to add to a smart group and hands the ticked names back to
 * SetSmartGroupFragment. The app's face file names are first filtered against the tasks in
 * MyApp.widgetItems, and the rest are shown in a two-column RecyclerView. The floating button
 * copies the checked names into MyApp.faceNames and posts "selection". When nothing is left after
 * filtering, the screen closes; it also posts "selectionempty" only when no faces remain to add. A
 * "select" broadcast with a position prompts the user to import that face as a task, and "setAll"
 * and "endwait" drive a progress dialog.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.adapter.FaceTasksGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectFacesforSmartGroupActivity extends Activity{

    static Boolean bitmapPending = false;
    MaterialDialog dialog;
    static Context baseContext;
    static Context activityContext;
    FaceTasksGridAdapter faceAdapter;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ImageView iconView;
    ImageView addFaceView;
    FloatingActionButton fab;

    ThemeSettings settings = null;
    private ProgressDialog progressDialog;
    String selectMode = "Conf";
    ArrayList<String> faceNames = new ArrayList<>();
    List<AutoSizeHelper> smartGroupFaces = new ArrayList<>();

    private String tag="SelectFacesforSmartGroupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        baseContext = getBaseContext();
        activityContext = this;

        settings = AppUtils.getThemeSettings(baseContext);
        setContentView(R.layout.selectfaceforsmartgroup_activity);


        // The layout manager is built here but attached only after the adapter, once the
        // RecyclerView has been found.
        layoutManager = new GridLayoutManager(baseContext, 2);

        initViews();

        // Filtering must run before the adapter is built, since the adapter receives faceNames. If
        // filtering calls finish(), the rest of onCreate still runs.
        filterFaces();
        AppUtils.logInt(tag,"gridArray.size()", faceNames.size());

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        faceAdapter = new FaceTasksGridAdapter(baseContext, faceNames, R.layout.row_grid_faces, AppUtils.getScreenWidth(baseContext) / 2,true);
        recyclerView.setAdapter(faceAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());




        // Messages posted to the "MakeWatchMakerTaskActivity" action reach this screen;
        // unregistering in onDestroy uses the same static baseContext.
        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver,
                new IntentFilter("MakeWatchMakerTaskActivity"));

    }

    // drops faces that are already in the smart group
    private void filterFaces(){
        // MyApp.widgetItems is shared app-wide state; its tasks' names decide which face files are
        // hidden here.
        smartGroupFaces = MyApp.widgetItems;

        faceNames = AppUtils.getFaceFileNames();
        AppUtils.logInt(tag, "setGridArray", faceNames.size());
        // The loop runs from the end so that remove(i) shifts only entries already checked. With
        // [A, B, C] and B in the group, C is checked first, then B is removed, and A keeps index
        // 0.
        for (int i=faceNames.size()-1; i>=0;i--){
            // The inner loop does not stop at the first hit; match stays true once any task name
            // equals the file name.
            Boolean match = false;
            for (AutoSizeHelper f:smartGroupFaces) {
                // A face is in the group when a task is named by its file name, as
                // SetSmartGroupFragment names them; "NavyBlue.xml" stays beside "Blue.xml".
                if (faceNames.get(i).equals(f.getTask().getName())) match=true;
            }
            if (match) {
                faceNames.remove(i);
            }
        }
        AppUtils.logInt(tag, "setGridArray2", faceNames.size());
        if (faceNames.size()==0) {
            // If faces remain to add, the screen just closes; otherwise "selectionempty" is posted
            // to SetSmartGroupFragment first.
            if (AppUtils.getFacesToAdd().size() > 0) {
                finish();
            }
            else {
                AppUtils.postMessage("SetSmartGroupFragment", "selectionempty");
                finish();
            }
        }

    }

    private void initViews() {
        TextView titrePanel = (TextView) findViewById(R.id.titre);
        titrePanel.setText(R.string.selectfacestoadd);

        iconView = (ImageView) findViewById(R.id.lineicon);
        iconView.setImageBitmap(AppUtils.getIconBitmap(baseContext,"clockface"));

        addFaceView = (ImageView) findViewById(R.id.addface);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked index i is taken to match position i in faceNames, as the result loop
                // below relies on.
                boolean[] selectedElement = faceAdapter.getChecked();
                Boolean emptyselection = true;
                // The selection is empty only if every flag is false; a zero-length array also
                // counts as empty.
                for (int i =0; i<selectedElement.length; i++){
                    if (selectedElement[i]) emptyselection = false;
                }
                AppUtils.logBoolean(tag, "emptyselection", emptyselection);
                AppUtils.logInt(tag,"selectedElement.length", selectedElement.length);

                if (!emptyselection) {
                    ArrayList<String> result = new ArrayList<>();
                    for (int i = 0; i < selectedElement.length; i++) {
                        AppUtils.logBoolean(tag, "selectedElement[i]", selectedElement[i]);
                        if (selectedElement[i]) {
                            result.add(faceNames.get(i));
                        }
                    }
                    AppUtils.logInt(tag,"result.size()", result.size());
                    // The ticked names go into the shared MyApp.faceNames before "selection" is
                    // posted, so they are in place when the message is handled.
                    MyApp.faceNames=result;
                    AppUtils.postMessage("SetSmartGroupFragment", "selection");
                    finish();
                }
                else AppUtils.showToast(baseContext, R.string.noitemselected);

            }
        });
    }

    private void showFaceImportPrompt(int position){

            String fullfilename = faceNames.get(position);
            // Drops the last four characters, so "Blue.xml" becomes "Blue"; names shorter than
            // four characters would throw here.
            String filename = fullfilename.substring(0, fullfilename.length()-4);
            AppUtils.logString(tag,"seticons name", fullfilename);

            String thename = AppUtils.getFaceName(filename);
            AppUtils.logString(tag,"seticons thename", thename);

            // The import is prepared with both the display name and the stripped file name before
            // the dialog appears.
            AppUtils.prepareTaskImport(baseContext,thename,filename);
            String itemtext = "";
            if (!itemtext.equals("")) {
                itemtext = itemtext + "\n";
            }
            // The dialog text here is just the display name.
            itemtext = itemtext + thename;
            showImportDialog(itemtext);

    }

    private void showImportDialog(String itemtext){

            // The message is the first tip, a blank line, the face name, then the second tip.
            String currentTask=getString(R.string.importtasktip1)+"\n\n"+itemtext+getString(R.string.importtasktip2);

            // The dialog is kept in the field so the button handler below can dismiss it.
            dialog = new MaterialDialog(activityContext)
                    .setTitle(R.string.importtask)
                    .setMessage(currentTask)
                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // A press opens the app with this package name, then closes both the
                            // dialog and this screen.
                            AppUtils.launchApp(baseContext,"net.dinglisch.android.taskerm");
                            dialog.dismiss();
                            finish();
                        }
                    });
            dialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(messageReceiver);

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            if (message.equals("selection")){
                applySelection();
            }

            else if (message.equals("select")){

                // "position" arrives as a string and must be numeric, or parseInt throws
                // NumberFormatException. It indexes the current faceNames list.
                int position = Integer.parseInt(intent.getStringExtra("position"));
                showFaceImportPrompt(position);
            }
            else if (message.equals("refreshlist")){

            }
            else if (message.equals("setAll")){
                showProgress();

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The switch to "All" happens one second after the progress dialog is
                        // shown; "endwait" hides the dialog.
                        selectMode="All";
                    }
                }, 1000);
            }
            else if (message.equals("endwait")){
                hideProgress();
            }

        }
    };

    private void applySelection() {
        // Reads the same shared MyApp.faceNames list that the floating button fills.
        for (String s : MyApp.faceNames) {
        }
    }

    public void showProgress() {
        // Built once and reused on later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Safe to call when no dialog was ever shown; it then does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
