/*
 * A dialog that lets the user pick a value for one style item of a watch-face preset from a
 * two-column grid of preview tiles. bind picks the item at the given index and reads its options,
 * and onCreateView sizes the dialog and fills the grid with one copy of the preset for each index
 * in the item's min..max range. The grid adapter is given the action string "setSmartFaceParam"
 * and the message "setparam", and this dialog's receiver listens on that action. When such a
 * broadcast arrives, the chosen tile becomes the new preset, goes to the listener if one is set,
 * and the dialog closes. The receiver stays registered only from onCreateView until onDestroyView.
 */
package com.velvenex.face.link.dialog;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvenex.face.link.adapter.SmartFaceTasksGridAdapter;
import com.velvenex.face.link.model.ThemeVar;
import com.velvenex.face.link.model.WatchFacePreset;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

import java.util.ArrayList;

public class FaceParamDialog extends DialogFragment {
    String tag = "setSmartFaceParam";
    /**
     * The style item at position. It is set in bind, and onCreateView reads its name for the
     * title.
     */
    ThemeVar param;
    WatchFacePreset config;
    /**
     * One preset per grid cell, in the adapter's order, so a position taken from a broadcast
     * indexes straight into this list.
     */
    ArrayList<WatchFacePreset> gridItems = new ArrayList<>();
    Context context;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    SmartFaceTasksGridAdapter gridAdapter;
    String blankText = "";
    String blankLabel = "";
    String blankNote = "";
    String blankSuffix = "";
    String blankPrefix = "";
    String blankHint = "";
    TextView titleView;
    ArrayList<String> values;
    /**
     * Stays null when the dialog is rebuilt from its arguments, so a selection then only dismisses
     * the dialog.
     */
    private OnParamSelectedListener listener;
    String params;
    /**
     * Index into the preset's style items. It is not the grid position that the receiver reads.
     */
    int position;
    /**
     * State is set through bind. The preset and index are also kept in the arguments, from which a
     * dialog that the system recreates is bound again, without a listener.
     */
    public static FaceParamDialog newInstance(OnParamSelectedListener listener, WatchFacePreset config, int pos) {
        FaceParamDialog dialogFragment = new FaceParamDialog();
        dialogFragment.bind(listener, config, pos);
        Bundle arguments = new Bundle();
        arguments.putString("config", config.serialize());
        arguments.putInt("pos", pos);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    /**
     * Must run before onCreateView, which reads param and values. pos indexes getStyleItems().
     */
    public void bind(OnParamSelectedListener listener, WatchFacePreset config, int pos) {
        this.listener = listener;
        position = pos;
        this.config = config;
        // A pos outside getStyleItems() throws IndexOutOfBoundsException here, before any state is
        // used.
        ThemeVar itemVar = config.getStyleItems().get(pos);
        param = itemVar;
        FaceUtils.logDebug(tag, "itemVar", itemVar.serialize());
        values = itemVar.getOptions();
    }

    public interface OnParamSelectedListener {
        void onParamSelected(WatchFacePreset prev);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is added, so this call
        // comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A null config means bind never ran on this instance, for example after the system
        // recreated the fragment, so state is rebuilt from the saved arguments.
        if (config == null) {
            bind(null, new WatchFacePreset(getArguments().getString("config")), getArguments().getInt("pos"));
        }
        View view = inflater.inflate(R.layout.smartfacedialogue, null);

        // The receiver and adapter use the application context, and onDestroyView needs this same
        // field to unregister.
        context = MyApp.appContext;

        titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(param.name);

        DisplayMetrics metrics = MyApp.appContext.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        LinearLayout materialBackground = (LinearLayout)view.findViewById(R.id.material_background);
        // The container takes 95% of the display width and 85% of its height; on a 1080x1920
        // display that is 1026x1632 px.
        materialBackground.getLayoutParams().width = (int) (width*.95);
        materialBackground.getLayoutParams().height =(int) (height*.85);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        // Two columns, matching the adapter's cell width, which is half of 90% of the screen
        // width.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        populateGrid();

        // Listens for the same action string that is handed to the adapter below; the receiver is
        // removed again in onDestroyView.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(
                messageReceiver, new IntentFilter("setSmartFaceParam"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
    }

    private void populateGrid() {
        // The item's type string chooses which setter writes each tile's value. Only "AnonoStyle"
        // goes to setItemValue.
        if (config.items.get(position).type.equals("AnonoStyle")) {
            populateAnonoRange();
        } else {
            populateParamRange();
        }
    }

    private void populateAnonoRange() {
        gridItems = new ArrayList<>();
        String curVal = "";

        FaceUtils.logDebug(tag, "params", params);
        String code = config.code;
        FaceUtils.logInt(tag, "paramindex", position);

        FaceUtils.logInt(tag, "vallist.size()", values.size());

        ThemeVar itemVar = config.items.get(position);


        // The bounds come back as strings for the preset's code, and parseInt throws
        // NumberFormatException if either one is not a plain integer.
        int start = Integer.parseInt(itemVar.getMinIndex(code));
        int end = Integer.parseInt(itemVar.getMaxIndex(code));
        // Raising end makes the range inclusive: min "2" and max "5" give tiles for 2, 3, 4 and 5.
        // If max is below min, the grid is empty.
        end++;
        FaceUtils.logInt(tag, "start", start);
        FaceUtils.logInt(tag, "end", end);
        for (int i=start; i < end ; i++) {
            // Each tile is rebuilt from the preset's serialized form before its one value is set.
            // Each tile is its own object, so the cells can show different values.
            WatchFacePreset tile = new WatchFacePreset(config.serialize());
            curVal = String.valueOf(i);
            tile.setItemValue(position, curVal);
            gridItems.add(tile);
        }
        FaceUtils.logInt(tag, "setArray  gridArray.size()", gridItems.size());
        // A cell is 90% of the screen width split over two columns; 1000 px gives 450 px. The last
        // two arguments are the message and action the receiver expects.
        gridAdapter = new SmartFaceTasksGridAdapter(context, gridItems, R.layout.row_grid_watchfaces, (int)((FaceUtils.getScreenWidth(context)*.9)/2),"setparam","setSmartFaceParam");
        recyclerView.setAdapter(gridAdapter);
    }

    private void populateParamRange() {
        gridItems = new ArrayList<>();
        String curVal = "";

        FaceUtils.logDebug(tag, "params", params);
        String code = config.code;
        FaceUtils.logInt(tag, "paramindex", position);

        FaceUtils.logInt(tag, "vallist.size()", values.size());

        ThemeVar itemVar = param;
        int start = Integer.parseInt(itemVar.getMinIndex(code));
        int end = Integer.parseInt(itemVar.getMaxIndex(code));
        FaceUtils.logInt(tag, "start", start);
        FaceUtils.logInt(tag, "end", end);
        // Same inclusive range as the other branch, written as end+1.
        for (int i=start; i < end+1 ; i++) {
            WatchFacePreset tile = new WatchFacePreset(config.serialize());
            curVal = String.valueOf(i);
            tile.setVisibleValue(position, curVal);
            gridItems.add(tile);
        }
        FaceUtils.logInt(tag, "setArray  gridArray.size()", gridItems.size());
        gridAdapter = new SmartFaceTasksGridAdapter(context, gridItems, R.layout.row_grid_watchfaces, (int)((FaceUtils.getScreenWidth(context)*.9)/2),"setparam","setSmartFaceParam");
        recyclerView.setAdapter(gridAdapter);
    }

    /**
     * Handles the tap broadcast from the grid adapter. Any message other than "setparam" is
     * ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            FaceUtils.logMessage(context,tag,"BroadcastReceiver", message);
            if (message != null) {
                switch (message) {
                    case "setparam":
                        // The position extra is a string index into gridItems. If it is missing,
                        // parseInt(null) throws NumberFormatException.
                        int position = Integer.parseInt(intent.getStringExtra("position"));
                        FaceUtils.logInt(tag, "mMessageReceiver position", position);
                        FaceUtils.logInt(tag, "mMessageReceiver  gridArray.size()", gridItems.size());
                        // The tapped tile replaces config, so it carries the one changed value on
                        // top of the original preset.
                        config = gridItems.get(position);
                        if (listener!=null) {
                            listener.onParamSelected(config);
                        }
                        // Dismissing leads to onDestroyView, which unregisters this receiver.
                        dismiss();
                        break;
                }
            }
        }
    };


}
