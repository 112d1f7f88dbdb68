/*
 * Lists saved panel sets: the subfolders of the R.string.panelsetsavespath folder that contain a
 * pagesetdata.txt. They are sorted by name in reverse, case-insensitive order, and tapping one
 * opens ShowSavePanelSet for it. The star button switches between all saves and only those whose
 * pagesetdata.txt has the tag "starred" equal to "1", and the list is rebuilt on each switch. A
 * local broadcast receiver on the action "SelectSaveActivity" reloads the list on "delete",
 * closing the screen if no saves remain, and closes it on "exit". It skips a broadcast whose "id"
 * matches the last one handled.
 */
package com.velvenex.face.smartwearapp;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.velvenex.face.link.adapter.ScreenshotAdapter;
import com.velvenex.face.link.model.ThemeSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectSaveActivity extends ListActivity {

    ThemeSettings appConfig = null;
    String settingsTag = "Conf";
    /**
     * Toggled by the star button and read by listSaveNames and updateStarIcon.
     */
    Boolean showStarredOnly = false;
    /**
     * A save folder with exactly this name is left out of the list.
     */
    String excludedSaveName = "";
    /**
     * Id of the last broadcast the receiver acted on, used to drop repeats of the same broadcast.
     */
    String lastIntentId = "";

    /**
     * Each rebuild assigns a list and hands that same list to the new adapter, so a tapped
     * position always indexes the rows that are shown.
     */
    List<String> saveNames = new ArrayList<>();
    private ScreenshotAdapter saveAdapter;

    private String logTag = "SelectSaveActivity";

    ImageView lineIcon;
    ImageView starredButton;

    Context appContext;
    Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getBaseContext();
        activityContext = SelectSaveActivity.this;

        appConfig = Connector.getThemeSettings(appContext);

        setContentView(R.layout.listview_saves);

        initViews();

        saveNames = listSaveNames();

        // A toast reports the empty list; finish() does not return, so the adapter is still set up
        // before the screen closes.
        if (saveNames.size() == 0) {
            Connector.showToast(appContext, R.string.nosavefile);
            finish();
        }

        saveAdapter = new ScreenshotAdapter(this, R.layout.row_list_saves, saveNames);
        setListAdapter(saveAdapter);

        // Returning true consumes the long press, so it only vibrates and logs and does not open
        // the save.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Connector.vibrate(appContext, 50);
                Connector.logEvent(appContext, logTag, "setOnItemLongClickListener", "setOnItemLongClickListener");

                return true;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Connector.vibrate(appContext, 50);
                String fileRef = saveNames.get(position);

                // The folder name of the tapped save is passed as "fileref".
                Connector.startActivityWithExtra(appContext, ShowSavePanelSet.class, "fileref", fileRef);
            }
        });

        // onDestroy undoes this registration.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SelectSaveActivity"));

    }

    /**
     * Builds a new list on each call, so callers must rebind the adapter to the returned list.
     */
    private ArrayList<String> listSaveNames() {

        String savesfolderpath = getString(R.string.panelsetsavespath);


        ArrayList<String> names = new ArrayList<String>();

        File targetSaveDirectory = Connector.getStorageDir(appContext, savesfolderpath);
        // listFiles returns null when the folder is missing or cannot be read, and the loop below
        // is then skipped.
        File[] files = targetSaveDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file != null && file.isDirectory()) {
                    String filePath = file.getAbsolutePath();
                    // Takes the text after the last '/', which is the folder name: for example,
                    // ".../saves/Morning" gives "Morning".
                    String saveName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    // Path relative to the saves folder, with a trailing slash, in the form the
                    // Connector file calls take.
                    String fullPath = savesfolderpath + saveName + "/";
                    boolean pagesetInfoFileExists = Connector.fileExists(appContext, fullPath, "pagesetdata.txt");
                    // The non-short-circuit & still yields true only when the name is not excluded
                    // and pagesetdata.txt exists.
                    if (!saveName.equals(excludedSaveName) & pagesetInfoFileExists) {
                        if (!showStarredOnly) {
                            names.add(saveName);
                        } else {
                            // In starred mode, every candidate save's data file is read and
                            // parsed; only the exact value "1" keeps the save.
                            String pagesetDataString = Connector.readTextFile(this, fullPath, "pagesetdata.txt");
                            String tagValue = Connector.getTagValue(pagesetDataString, "starred");
                            if (tagValue.equals("1")) {
                                names.add(saveName);
                            }
                        }
                    }
                }
            }
        }

        // Comparing t2 to t1 reverses the order, so "Alpha", "beta", "Gamma" become "Gamma",
        // "beta", "Alpha".
        Collections.sort(names, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String t1, String t2) {
                return t2.compareToIgnoreCase(t1);
            }

        });

        return names;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver SelectSaveActivity", "Got message: " + message);

            // Ignore an intent whose id was already handled
            String intentId = intent.getStringExtra("id");
            // getStringExtra returns null when "id" is absent, and equals would then throw, so
            // senders must include an id.
            if (!intentId.equals(lastIntentId)) {

                if (message.equals("delete")) {
                    // On "delete", the list is rebuilt from disk; if no saves are left, the screen
                    // closes instead of showing an empty list.
                    saveNames = listSaveNames();
                    if (saveNames.size() == 0) {
                        finish();
                    } else {
                        saveAdapter = new ScreenshotAdapter(activityContext, R.layout.row_list_saves, saveNames);
                        setListAdapter(saveAdapter);
                    }
                } else if (message.equals("exit")) {

                    finish();

                }

                // The id is recorded after handling, so a second broadcast with the same id only
                // logs "old intent".
                lastIntentId = intentId;
            } else {
                Connector.logEvent(context, logTag, "SelectSaveActivity", "old intent");
            }

        }
    };

    private void initViews() {

        lineIcon = (ImageView) findViewById(R.id.lineicon);
        lineIcon.setImageBitmap(Connector.getIconBitmap(appContext, "openfile"));

        starredButton = (ImageView) findViewById(R.id.starred);
        starredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStarredOnly = !(showStarredOnly);
                updateStarIcon();
                refreshList();
            }
        });

        // Gives the star button its starting image before any tap.
        updateStarIcon();

    }

    /**
     * "starred" is shown while filtering and "halfstarred" otherwise.
     */
    private void updateStarIcon() {
        String iconname = "halfstarred";
        if (showStarredOnly) {
            iconname = "starred";
        }
        starredButton.setImageBitmap(Connector.getIconBitmap(appContext, iconname));
    }

    /**
     * Unlike the "delete" path, this does not close the screen when the filtered list is empty.
     */
    private void refreshList() {
        saveNames = listSaveNames();
        saveAdapter = new ScreenshotAdapter(activityContext, R.layout.row_list_saves, saveNames);
        setListAdapter(saveAdapter);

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
}
