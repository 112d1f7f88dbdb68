/*
 * Shows a two-column grid of face names the user can add to a smart group, leaving out names that
 * a task in MyApp.widgetItems already uses. The checked names are returned through
 * MyApp.faceNames, followed by a "selection" broadcast to SetSmartGroupFragment. Touching the
 * gradient strip, or a "sethue" broadcast, turns a position into a hue and rebuilds the grid with
 * only well-covered faces, ordered by their distance to that hue. gridArray and the adapter are
 * replaced together, so checked positions read from the adapter index into the current gridArray.
 * A "select" broadcast opens an import dialog for one face, and the receiver registered in
 * onCreate is removed in onDestroy.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.adapter.FaceTasksGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.FaceColor;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectFacesforSmartGroupActivity2 extends Activity {

    String confName = "Conf";
    FaceTasksGridAdapter adapter;
    GridLayoutManager gridLayoutManager;
    FloatingActionButton fab;
    MaterialDialog dialog;
    ImageView lineIcon;
    ImageView gradientImage;
    ArrayList<String> gridArray = new ArrayList<String>();
    List<AutoSizeHelper> faceList = new ArrayList<AutoSizeHelper>();
    RecyclerView recyclerView;
    private String logTag = "SelectFacesforSmartGroupActivity2";
    private ProgressDialog progressDialog;
    static Boolean pendingUpdate= false;
    /**
     * Both contexts are static, so the latest onCreate sets them for every instance; activity is
     * what MaterialDialog is built with, while appContext serves settings, adapters and
     * broadcasts.
     */
    static Context appContext;
    static Context activity;
    ThemeSettings settings=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext=this.getBaseContext();
        activity=this;
        settings=AppUtils.loadSettings(appContext);
        setContentView(R.layout.selectfaceforsmartgroupcolor_activity);
        // Two columns, matching the half screen width passed to each adapter below.
        gridLayoutManager = new GridLayoutManager(appContext, 2);

        gradientImage =(ImageView)findViewById(R.id.gradient);
        gradientImage.setImageBitmap(AppUtils.getGradientBitmap(-1));
        gradientImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                AppUtils.log(logTag,"getX",event.getX());
                AppUtils.log(logTag,"getRawX",event.getRawX());
                // Example: x = 150 on a 600-pixel-wide view gives value 0.25, and the line below
                // turns that into a hue of 90.
                float x = event.getX();
                float max=v.getWidth();
                float value = x / max;

                // touch position across the gradient mapped to a hue in degrees
                float rotation=  360*value;
                AppUtils.log(logTag,"setOnTouchListener hue",rotation);
                // The cast truncates toward zero, so 89.9 becomes 89.
                applyHue((int) rotation);
                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs.
                return false;
            }
        });

        setupViews();
        // loadFaces may call finish when nothing is left to offer, but finish does not end
        // onCreate early, so the grid and receiver below are still set up on an empty list.
        loadFaces();

        AppUtils.log(logTag,"gridArray.size()",gridArray.size());

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // Adapter positions match gridArray indexes; the fab handler relies on this when it
            // maps checked flags back to names.
            adapter = new FaceTasksGridAdapter(appContext, gridArray,R.layout.row_grid_faces,
                    (int) (AppUtils.getScreenWidth(appContext)/2f),true);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Listens on the action named after this class; onDestroy removes the registration.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectFacesforSmartGroupActivity2"));

    }

    /**
     * Redraws the gradient for hue, keeps only faces whose coverage is above 50, and orders them
     * by hueDistance to hue. A coverage of exactly 50 is dropped. Because the new list is built
     * from gridArray itself, each call can only keep or drop names, and a dropped face comes back
     * only when loadFaces runs again.
     */
    private void applyHue(final int hue) {
        gradientImage.setImageBitmap(AppUtils.getGradientBitmap(hue));

        // Only the faces gridArray offers, those loadFaces left, are sorted again.
        ArrayList<FaceColor> faceColors= new ArrayList();
        for (String name : gridArray) {
             FaceColor faceColor=new FaceColor(name);
             int coverage=faceColor.getCoverage();
            if (coverage>50) {
                faceColors.add(faceColor);
            }
        }


        // Collections.sort is stable, so faces at equal hue distance keep their gridArray order.
        // Nearest hue comes first.
        Collections.sort(faceColors, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareColors((FaceColor)lhs,(FaceColor)rhs);
            }

            private int compareColors(FaceColor lhs, FaceColor rhs) {
                return Double.compare(lhs.hueDistance(hue), rhs.hueDistance(hue));
            }
        });

        // gridArray is replaced before the adapter is rebuilt on it, which keeps adapter positions
        // aligned with gridArray for the fab handler. From here on, the fab reads getChecked from
        // the new adapter only.
        gridArray=new ArrayList<String>();
        for (FaceColor faceColor: faceColors) {
            gridArray.add(faceColor.getName());
        }
        adapter = new FaceTasksGridAdapter(appContext, gridArray,R.layout.row_grid_faces,
                (int) (AppUtils.getScreenWidth(appContext)/2f),true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Starts from all face names and the group's widget items, removes each name equal to some
     * item's task, and ends the activity when none remain. Example: names [a, b, c] with one task
     * using b leave [a, c].
     */
    private void loadFaces() {
        boolean found;

        faceList=MyApp.widgetItems;
        gridArray = AppUtils.getFaceNames();
        AppUtils.log(logTag,"setGridArray",gridArray.size());

        // drop faces already used by a task in the group
        for (int i = gridArray.size() - 1; i >= 0; i--) {
            found=false;
            for (AutoSizeHelper helper : faceList) {
                if (gridArray.get(i).equals(helper.getTaskItem().getTask())) found=true;
            }
            if (found) gridArray.remove(i);
        }
        AppUtils.log(logTag,"setGridArray2",gridArray.size());
        // With nothing left the screen closes either way; SetSmartGroupFragment is sent
        // "selectionempty" only when getSelectedNames is also empty.
        if (gridArray.size()==0) {
            if (AppUtils.getSelectedNames().size()>0) {
                finish();
            } else {
                AppUtils.sendMessage("SetSmartGroupFragment", "selectionempty");
                finish();
            }
        }
    }


    private void setupViews() {

        TextView titre=(TextView)findViewById(R.id.titre);
        titre.setText(R.string.selectfacestoadd);
        lineIcon=(ImageView)findViewById(R.id.lineicon);
        lineIcon.setImageBitmap(AppUtils.loadBitmap(appContext,"clockface"));
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each index into the getChecked array is read as a gridArray index, so the array
                // must not be longer than gridArray.
                boolean[] selectedElement = adapter.getChecked();
                boolean emptySelection = true;

                // emptySelection stays true only when no element is checked.
                for (int z = 0; z < selectedElement.length; z++) {

                    if (selectedElement[z]) {
                        emptySelection = false;
                    }
                }

                AppUtils.log(logTag,"emptyselection",emptySelection);
                AppUtils.log(logTag,"selectedElement.length",selectedElement.length);

                if (!emptySelection) {

                    // Names are collected in grid order; for example, checks at positions 0 and 2
                    // of [a, b, c] give [a, c].
                    ArrayList<String> resultat = new ArrayList<String>();

                    for (int i = 0; i < selectedElement.length; i++) {
                        AppUtils.log(logTag,"selectedElement[i]",selectedElement[i]);

                        if (selectedElement[i]){
                            resultat.add(gridArray.get(i));
                        }

                    }

                    AppUtils.log(logTag,"result.size()",resultat.size());

                    // The result travels through the shared MyApp.faceNames field and is set
                    // before the "selection" message goes out, so it is already in place when that
                    // message is sent.
                    MyApp.faceNames = resultat;
                    AppUtils.sendMessage("SetSmartGroupFragment", "selection");
                    finish();

                }
                else {
                    // With nothing checked, the screen stays open and only a toast is shown.
                    AppUtils.showToast(appContext,R.string.noitemselected);

                }
            }

        });
    }

    /**
     * Takes the name at clickPosition and drops its last four characters to form baseName, so a
     * 9-character name keeps its first 5. It then saves an icon under the display name and shows
     * the import dialog with that display name. A name shorter than four characters makes
     * substring throw.
     */
    private void selectFace(int clickPosition) {

        String name = gridArray.get(clickPosition) ;
        String baseName = gridArray.get(clickPosition).substring(0,name.length()-4);

        AppUtils.logDebug(logTag, "seticons name",name);
        String thename = AppUtils.getDisplayName(baseName);
        AppUtils.logDebug(logTag, "seticons thename",thename);
        AppUtils.saveIcon(appContext, thename,baseName);
        String message="";
        String taskname="";
        if (!taskname.equals("")) message+=taskname+"\n";
        message+=thename;
        showImportTaskDialog(message);
    }

    /**
     * Builds the message as tip1, a blank line, the task name, then tip2. The positive button
     * launches an app by its package name, dismisses the dialog held in the field, and closes this
     * screen.
     */
    private void showImportTaskDialog(String taskname) {

        String dialogMessage = getString(R.string.importtasktip1);
        dialogMessage += "\n"
                + "\n";
        dialogMessage += taskname;
        dialogMessage += getString(R.string.importtasktip2);


        dialog = new MaterialDialog(activity)
                .setTitle(R.string.importtask)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppUtils.launchApp(appContext,"net.dinglisch.android.taskerm");
                        dialog.dismiss();
                        finish();

                    }
                });
        dialog.show();
    }
    private void handleSelection() {
        for (String name:MyApp.faceNames)  {
        }
    }


    /**
     * Dispatches on the "Message" extra, which every broadcast must carry because equals is called
     * on it. "select" and "sethue" parse their extras with Integer.parseInt, which throws on a
     * missing or non-numeric value. "setAll" shows the wait dialog and sets confName after one
     * second, and only an "endwait" message hides that dialog again.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);
            if (message.equals("selection")) {
                handleSelection();
            } else if (message.equals("select")) {
                int position = Integer.parseInt(intent.getStringExtra("position"));
                selectFace(position );
            }
            else if (message.equals("refreshlist")) {

            }

            else if (message.equals("setAll")) {
                showWait();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confName = "All";
                    }

                }, 1000);
            }
            else if (message.equals("endwait")) {
                hideWait();
            }
            else if (message.equals("sethue")) {
                int hueValue = Integer.parseInt(intent.getStringExtra("hue") );
                applyHue(hueValue);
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
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    /**
     * The dialog is created on the first call and reused on later calls.
     */
    public void showWait() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.pleasewait);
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
