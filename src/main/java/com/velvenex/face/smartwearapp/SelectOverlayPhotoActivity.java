/*
 * Shows a grid of the user's photos from the folder named by R.string.userphotospath. A tap turns
 * the chosen file name into an icon name, stores it through Connector, applies it to the icon
 * given by the "iconref" extra through an AutoSizeHelper, and closes the screen. onCreate reads
 * the extras, sets up the header views, loads the list and builds the grid adapter. A local
 * broadcast receiver on the action "SelectOverlayPhotoActivity" reloads the grid and drives a
 * progress dialog; onDestroy unregisters it. iconRef, both contexts and the adapter are static, so
 * every instance of the activity shares them.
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

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.link.model.ThemeSettings;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

public class SelectOverlayPhotoActivity extends Activity {
    ThemeSettings appConfig = null;
    /**
     * Set from the "iconref" extra in onCreate, then read by the grid click handler and by the
     * Back key handler.
     */
    static String iconRef;

    String parentName;
    String filterMode = "Conf";
    ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * Only when this is true does a "bitmapready" message dismiss loadingDialog and reset the flag
     * to false.
     */
    static Boolean pendingBitmapRefresh = false;
    MaterialDialog loadingDialog;

    private String logTag = "SelectOverlayPhotoActivity";

    ImageView addFaceButton;
    ImageView lineIcon;
    private ProgressDialog progressDialog;

    /**
     * activityContext holds the activity itself, and the receiver uses it when it rebuilds the
     * adapter.
     */
    static Context baseContext;
    static Context activityContext;

    /**
     * Replaced by a new adapter each time a "refreshlist" message arrives.
     */
    private static com.velvenex.face.link.adapter.IconGridAdapter photoAdapter;

    private GridView gridView;

    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseContext = getBaseContext();
        activityContext = SelectOverlayPhotoActivity.this;
        appConfig = Connector.getThemeSettings(baseContext);

        setContentView(R.layout.grid_backgrounds);
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent carries no extras, so the starting intent must
        // supply "iconref" and "parent".
        iconRef = extras.getString("iconref");

        parentName = extras.getString("parent");

        initViews();

        // get photos
        loadPhotoList();

        // finish() does not end onCreate; the rest still runs, so the grid adapter is built over
        // the empty list before the screen closes.
        if (photoPaths.size() == 0) {
            finish();
        }

        // Initialize GridView
        gridView = (GridView) findViewById(R.id.gridView);

        // Create and display adapter
        photoAdapter = new com.velvenex.face.link.adapter.IconGridAdapter(SelectOverlayPhotoActivity.this, R.layout.row_grid_backgrounds, photoPaths, "userpics/");
        // The adapter gets the current photoPaths list and the "userpics/" folder prefix; row
        // positions index that same list in the click handler.
        gridView.setAdapter(photoAdapter);

        // Handle GridView clicks
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Connector.logEvent(baseContext, logTag, "onItemClick", photoPaths.get(position));

                // An entry "first;second" gives its two parts; a photo's file name without ';'
                // (userpic<id>.png) gives itself as both parts. The second part is used below.
                String[] itemSplit = (photoPaths.get(position) + ";" + photoPaths.get(position)).split(";");

                // Both parts go into the task item, and the icon name derived below is set on it
                // afterwards.
                TaskItem taskItem = new TaskItem(itemSplit[0], itemSplit[1]);
                AutoSizeHelper autoSizeController = new AutoSizeHelper(iconRef, taskItem);

                // derive the icon name from the file name
                String iconname;
                // For "swsface", the name is whatever follows its first occurrence; 7 is the
                // length of "swsface". For example, "abcswsfaceBlue" gives "Blue".
                if (itemSplit[1].contains("swsface")) {
                    int swsindex = itemSplit[1].indexOf("swsface");
                    iconname = itemSplit[1].substring(swsindex + 7);
                } else if (itemSplit[1].contains("watchmakerface")) {
                    // The name lies between the first three characters and "watchmakerface", e.g.
                    // "wm_Redwatchmakerface" gives "Red". substring throws if "watchmakerface"
                    // starts before index 3.
                    int wmindex = itemSplit[1].indexOf("watchmakerface");
                    iconname = itemSplit[1].substring(3, wmindex);
                } else {
                    // a photo without either marker is named by its file name
                    iconname = itemSplit[1];
                }

                Connector.logDebug(logTag, "iconname", iconname);

                // The icon goes on taskItem first and the item is then passed to the controller
                // again, so applyAutoSize sees the updated item.
                taskItem.setIcon(iconname);
                autoSizeController.setTaskItem(taskItem);

                // The icon name is stored before the auto-size is applied and before the screen
                // closes.
                Connector.setIconName(baseContext, iconname);

                Connector.applyAutoSize(baseContext, autoSizeController);

                finish();

            }
        });

        // The action string must match what senders use; onDestroy removes the registration.
        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver, new IntentFilter("SelectOverlayPhotoActivity"));

    }

    /**
     * Handles the "Message" extra: "bitmapready", "refreshlist", "setAll" and "endwait". A
     * broadcast without that extra makes message null, and equals throws.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            if (message.equals("bitmapready")) {
                if (pendingBitmapRefresh) {
                    // loadingDialog is dismissed only when the flag is set.
                    loadingDialog.dismiss();
                    pendingBitmapRefresh = false;
                }
            } else if (message.equals("refreshlist")) {
                // refresh photolist
                loadPhotoList();

                // loadPhotoList assigns a new list object, while the old adapter still holds the
                // previous list. The adapter is therefore rebuilt, so that grid rows and the click
                // handler's photoPaths.get(position) refer to the same list.
                photoAdapter = new com.velvenex.face.link.adapter.IconGridAdapter(activityContext, R.layout.row_grid_backgrounds, photoPaths, "userpics/");
                gridView.setAdapter(photoAdapter);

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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        Connector.logInt(baseContext, logTag, "KEYCODE", keyCode);

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // A switch on a String throws if parentName is null, so the "parent" extra must be
                // present. Only "EditIconActivity" reopens a parent screen;
                // "SetSmartGroupFragment" and any other value just close.
                switch (parentName) {
                    case "EditIconActivity":
                        Connector.startActivityWithExtras(baseContext, EditIconActivity.class, "iconref", iconRef, "action", "itempanel");
                        break;
                    case "SetSmartGroupFragment":

                        break;
                }

                // Back is always consumed and closes this screen, whichever parent was named.
                finish();
                handled = true;

                break;

            default:
                // Every other key keeps the default Activity behaviour.
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    private void loadPhotoList() {
        // photoPaths is rebound to a new list rather than cleared, so adapters built earlier keep
        // their old list.
        photoPaths = new ArrayList<String>();

        Connector.logEvent(baseContext, logTag, "getGridArray", "startgetGridArray");

        photoPaths = Connector.listFilesForPath(baseContext, R.string.userphotospath);
    }

    private void initViews() {

        lineIcon = (ImageView) findViewById(R.id.lineicon);
        lineIcon.setImageBitmap(Connector.getIconBitmap(baseContext, "clockface"));

        addFaceButton = (ImageView) findViewById(R.id.addface);
        addFaceButton.setImageBitmap(Connector.getIconBitmap(baseContext, "add2"));
        addFaceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add-face button only closes this screen.
                finish();
            }
        });

        // FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker();
            }
        });
    }

    private void openPhotoPicker() {

        // The grid is reloaded only when a "refreshlist" broadcast arrives; onResume does not
        // reload it.
        Connector.startActivityWithExtras(baseContext, PickImageActivity.class, "parent", "SelectOverlayPhotoActivity", "type", "userpics");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(messageReceiver);
    }

    public void showProgress() {
        // The dialog is created once and reused, so repeated "setAll" messages show the same
        // dialog again.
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
