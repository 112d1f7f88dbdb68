/*
 * Lists the color names from AppUtils.getColorNames for the current label item and hands the
 * item's current color to the adapter. Tapping a name sets it as the item's label color, updates
 * the item, sends SetPieFragment a "backfromlabelcolor" message carrying the current id, and
 * closes the screen. A local broadcast receiver, registered in onCreate and removed in onDestroy,
 * handles the wait-dialog messages.
 */
package com.velvenex.face.smartwearapp;

import android.app.ListActivity;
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

import com.velvenex.face.link.adapter.LabelColorAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

public class SelectLabelColorActivity extends ListActivity {

    private GridView gridView;
    static Context appContext;
    static Context activity;
    String confName="Conf";
    private ProgressDialog progressDialog;
    ArrayList<String> colorNames = new ArrayList<String>();
    private static LabelColorAdapter colorAdapter;
    /**
     * Static, so the item loaded by the latest onCreate is the one that every click handler edits.
     */
    static AutoSizeHelper item;
    private String tag = "SelectLabelColorActivity";
    static Boolean pendingRefresh = false;
    MaterialDialog dialog;
    ThemeSettings settings = null;
    String colorType;
    String currentColor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this.getBaseContext();
        activity = this;
        // The launching intent must carry extras, or getExtras returns null here.
        colorType = getIntent().getExtras().getString("colortype");
        settings = AppUtils.loadSettings(appContext);
        item = AppUtils.loadCurrentTask(appContext);
        currentColor= item.getCurrentColor(appContext);

        setContentView(R.layout.listview_labelcolors);
        gridView = (GridView) findViewById(R.id.gridView);
        // The list keeps the order of getColorNames, so a click position indexes colorNames
        // directly.
        colorNames = loadColorNames();
        colorAdapter = new LabelColorAdapter(this, R.layout.row_list_labelcolors, colorNames, currentColor);
        setListAdapter(colorAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppUtils.logEvent(appContext, tag, "onItemClick", colorNames.get(position));
                String colorName = colorNames.get(position);
                // The item is updated and the message sent before finish, so SetPieFragment is
                // notified only after updateItem has run.
                item.setLabelColor(colorName);

                AppUtils.updateItem(appContext, item);
                AppUtils.sendMessage(appContext, "SetPieFragment", "Message", "backfromlabelcolor", "id", AppUtils.getCurrentId());
                finish();
            }

        });
        // Registered under the action "SelectSwappIconColorActivity", so broadcasts must use that
        // name to reach this screen.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectSwappIconColorActivity"));

    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            if (message.equals("bitmapready")) {
                // pendingRefresh is static and shared by every instance; it is cleared once the
                // dialog is dismissed.
                if (pendingRefresh) {
                    dialog.dismiss();
                    pendingRefresh = false;
                }
            } else if (message.equals("refreshlist")) {
            } else if (message.equals("setAll")) {
                // The wait dialog stays up until an "endwait" message arrives; the delayed task
                // only sets confName.
                showWait();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confName = "All";
                    }

                }, 1000);
            } else if (message.equals("endwait")) {
                hideWait();
            }
        }
    };

    /**
     * Copies the array into a list in the same order; an empty array gives an empty list.
     */
    private ArrayList<String> loadColorNames() {

        ArrayList result = new ArrayList<String>();
        String[] namesArray = AppUtils.getColorNames();
        for (int i = 0; i < namesArray.length; i++) {
            result.add(namesArray[i]);
        }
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
