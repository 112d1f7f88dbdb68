/*
 * Lists the saved presets of one watch face in a grid and opens FaceDialog to edit, copy or create
 * them. onCreateView resolves the face key, builds the grid and calls loadPresets, which rebuilds
 * the item list and a new adapter each time. Every save or delete ends with loadPresets, so the
 * grid follows storage. Row actions arrive either as calls to editPreset, copyPreset and
 * deletePreset with a position, or as local broadcasts carrying the same actions. The receiver is
 * registered in onCreateView and removed in onDestroyView. Positions index into the items list
 * built by the most recent loadPresets.
 */
package com.velvenex.face.link.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.adapter.SmartFaceAdapter;
import com.velvenex.face.link.model.ThemeVar;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.PhoneActivity;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class PresetDialog extends DialogFragment {

    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    SmartFaceAdapter adapter;
    /**
     * Holds the face's current preset, looked up in onCreateView; after that it holds the row
     * being acted on.
     */
    WatchFacePreset currentItem;
    Context context;
    ArrayList<ThemeVar> styleList;
    String faceKey;
    FloatingActionButton addButton;
    String logTag = "SmartFaceDialogue";
    /**
     * Saved presets, possibly none, followed by one generated preset per index in the first item's
     * range.
     */
    ArrayList<WatchFacePreset> items = new ArrayList<>();
    /**
     * Display name of the face. loadPresets also uses it as the key for looking up saved presets.
     */
    String title = "";
    int spanCount = 0;

    /**
     * The title is derived from faceKey when it is set. faceKey is kept in the arguments, so a
     * dialog that the system recreates reads it back in onCreateView.
     */
    public static PresetDialog newInstance(String faceKey) {
        PresetDialog dialog = new PresetDialog();
        dialog.setFaceKey(faceKey);
        Bundle arguments = new Bundle();
        arguments.putString("faceKey", faceKey);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * title has to follow faceKey because loadPresets looks presets up by title, not by key.
     */
    public void setFaceKey(String faceKey) {
        this.faceKey = faceKey;
        title = FaceUtils.getFaceName(faceKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.smartfacedialogue, null);

        context = MyApp.appContext;
        // faceKey is null only after the system recreated the fragment without newInstance, so it
        // is read back from the arguments.
        if (faceKey == null) {
            setFaceKey(getArguments().getString("faceKey"));
        }

        // configureSpan switches on this preset's name, so the lookup must return a preset with a
        // name before that call.
        currentItem = FaceUtils.getFace(faceKey);


        TextView titleView = (TextView) view.findViewById(R.id.title);

        titleView.setText(title + " " + FaceUtils.getString(R.string.presets));

        final DisplayMetrics displayMetrics = MyApp.appContext.getResources().getDisplayMetrics();
        int displayWidth = displayMetrics.widthPixels;
        int displayHeight = displayMetrics.heightPixels;

        LinearLayout llcontent = (LinearLayout) view.findViewById(R.id.material_background);
        ViewGroup.LayoutParams params = llcontent.getLayoutParams();
        // Example: a 1080×1920 display gives a panel of 1026×1824.
        params.width = (int) (displayWidth * 0.95);
        params.height = (int) (displayHeight * 0.95);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        addButton = (FloatingActionButton) view.findViewById(R.id.fab);
        // The add button starts hidden. Its handler opens FaceDialog on a new preset for this
        // face.
        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewPreset();
            }
        });

        // Two columns by default. loadPresets replaces this manager with a one-column one when
        // there are fewer than three items.
        layoutManager = new GridLayoutManager(context, 2);

        recyclerView.setLayoutManager(layoutManager);

        configureSpan();
        // loadPresets needs recyclerView and layoutManager, both of which are set up above.
        loadPresets();

        // Edit, copy and delete requests also arrive as local broadcasts with the
        // "SmartFaceDialogue" action, until the view is destroyed.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver,
                new IntentFilter("SmartFaceDialogue"));

        return view;
    }

    /**
     * A new preset built from the face key is edited. Confirming saves it and reloads the list; a
     * null result saves nothing.
     */
    private void addNewPreset() {
        currentItem = new WatchFacePreset(faceKey);

        FaceDialog.newInstance(new FaceDialog.OnFaceSelectedListener() {

            @Override
            public void onSelected(WatchFacePreset item) {
                if (item != null) {
                    FaceUtils.savePreset(item);
                    loadPresets();
                }
            }
        }, currentItem).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
    }

    /**
     * The serialize-and-parse round trip gives FaceDialog a separate object, so edits to the copy
     * leave the listed preset alone. The copy also gets a new ref from newPresetId before it is
     * edited.
     */
    public void copyPreset(final int position) {

        FaceUtils.vibrate(context, 50);
        currentItem = items.get(position);
        WatchFacePreset presetCopy = new WatchFacePreset(currentItem.serialize());
        presetCopy.ref = FaceUtils.newPresetId();

        FaceUtils.logText(logTag, "edit itemWatchmakerFace.code", currentItem.code);

        FaceDialog.newInstance(new FaceDialog.OnFaceSelectedListener() {

            @Override
            public void onSelected(WatchFacePreset item) {
                if (item != null) {
                    FaceUtils.savePreset(item);
                    loadPresets();
                }
            }
        }, presetCopy).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
    }

    /**
     * Removes the preset from storage and rebuilds the list, so every later row moves up one
     * position.
     */
    public void deletePreset(final int position) {

        FaceUtils.vibrate(context, 50);
        currentItem = items.get(position);

        FaceUtils.removePreset(currentItem);
        loadPresets();
    }

    /**
     * Handles local broadcasts whose Message extra is edit, delete or copy; the row position comes
     * as a decimal string in the position extra. Other messages and a missing message are ignored.
     * A missing or non-numeric position makes parseInt throw. The cases repeat editPreset,
     * deletePreset and copyPreset, minus the vibration.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("Message");
            FaceUtils.logWithContext(context, logTag, "BroadcastReceiver", message);
            int position;

            if (message != null) {
                switch (message) {
                    case "edit":

                        position = Integer.parseInt(intent.getStringExtra("position"));
                        currentItem = items.get(position);
                        FaceUtils.logText(logTag, "edit itemWatchmakerFace.code", currentItem.code);
                        FaceDialog.newInstance(new FaceDialog.OnFaceSelectedListener() {

                            @Override
                            public void onSelected(WatchFacePreset item) {
                                if (item != null) {
                                    FaceUtils.savePreset(item);
                                    loadPresets();
                                }
                            }
                        }, currentItem).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
                        break;

                    case "delete":
                        position = Integer.parseInt(intent.getStringExtra("position"));
                        currentItem = items.get(position);

                        FaceUtils.removePreset(currentItem);
                        loadPresets();
                        break;

                    case "copy":
                        position = Integer.parseInt(intent.getStringExtra("position"));
                        currentItem = items.get(position);
                        WatchFacePreset presetCopy = new WatchFacePreset(currentItem.serialize());
                        presetCopy.ref = FaceUtils.newPresetId();

                        FaceUtils.logText(logTag, "edit itemWatchmakerFace.code", currentItem.code);
                        FaceDialog.newInstance(new FaceDialog.OnFaceSelectedListener() {

                            @Override
                            public void onSelected(WatchFacePreset item) {
                                if (item != null) {
                                    FaceUtils.savePreset(item);
                                    loadPresets();
                                }
                            }
                        }, presetCopy).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
                        break;
                }
            }
        }

    };

    /**
     * Unlike copyPreset, this passes the listed preset object itself. Only a confirmed result is
     * saved, after which the list is reloaded.
     */
    public void editPreset(final int position) {

        FaceUtils.vibrate(context, 50);
        currentItem = items.get(position);

        FaceUtils.logText(logTag, "edit itemWatchmakerFace.code", currentItem.code);

        FaceDialog.newInstance(new FaceDialog.OnFaceSelectedListener() {

            @Override
            public void onSelected(WatchFacePreset item) {
                if (item != null) {
                    FaceUtils.savePreset(item);
                    loadPresets();
                }
            }
        }, currentItem).show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so broadcasts stop reaching this dialog
        // once its views are gone.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    /**
     * Resets styleList and sets spanCount from the face's name. currentItem and its name must be
     * non-null here, because a switch on a null String throws.
     */
    private void configureSpan() {
        styleList = new ArrayList<>();
        FaceUtils.logFlag(logTag, "itemWatchmakerFace==null", currentItem == null);

        switch (currentItem.name) {
            case "GR 01 Flight Instruments":
                spanCount = 2;
                break;
            case "Timex Weekender":
                spanCount = 2;
                break;
            case "SG-R3Pl1C4N7":
                break;
        }
    }

    /**
     * Rebuilds items and the adapter from scratch. The first entry of a fresh preset for the face
     * decides the layout, so that preset must have at least one entry.
     */
    private void loadPresets() {
        WatchFacePreset dataPreset = new WatchFacePreset(faceKey);
        styleList = dataPreset.items;

        ThemeVar themeVar = styleList.get(0);
        Boolean readyForApply = false;
        boolean isDoubleVal = themeVar.type.equals("DoubleVal");
        boolean isMultiVal = themeVar.type.equals("MultiVal");

        // Because & binds tighter than |, saved presets are skipped when the first entry is
        // DoubleVal, or when it is the only entry and is MultiVal. Only the generated presets are
        // then listed, and each is marked ready.
        if (styleList.size() == 1 & isMultiVal | isDoubleVal) {
            items = new ArrayList<>();
            readyForApply = true;
        } else {
            items = FaceUtils.getPresets(title);
            for (WatchFacePreset item : items) {
                // Each saved preset gets the element list of a fresh preset for the face.
                item.elements = dataPreset.getElements();
            }
        }


        // The first entry's index range is inclusive. Example: minimum 0 and maximum 3 add four
        // presets, with values "0" to "3" and refs "0" to "3".
        int start = Integer.parseInt(themeVar.getMinIndex(faceKey));
        int end = Integer.parseInt(themeVar.getMaxIndex(faceKey));

        FaceUtils.logNumber(logTag, "start", start);
        FaceUtils.logNumber(logTag, "end", end);

        for (int i = start; i < end + 1; i = i + 1) {
            WatchFacePreset item = new WatchFacePreset(faceKey);
            item.setItemValue(0, String.valueOf(i));
            item.modified = true;
            item.ref = String.valueOf(i);

            if (readyForApply) item.ready = true;
            items.add(item);
        }


        int spanCount;
        // With fewer than three items the grid drops to one column. Example: a screen height of
        // 2000 gives rows 1800 high for one column and 900 high for two.
        if (items.size() < 3) {

            layoutManager = new GridLayoutManager(context, 1);
            recyclerView.setLayoutManager(layoutManager);
            spanCount = 1;
        } else {
            spanCount = 2;
        }

        int height = (int) (FaceUtils.getScreenHeight(context) * 0.9 / spanCount);

        // A new adapter is created on every load over the freshly built items list, and it
        // receives this dialog.
        adapter = new SmartFaceAdapter(context, items, R.layout.row_grid_watchfaces, height, "addpreset", PresetDialog.this);
        recyclerView.setAdapter(adapter);
    }
}
