/*
 * Shows watch faces in a grid, built from AppUtils' face list and narrowed in place by a filter
 * type chosen in a spinner and by search-box text. Filter changes and search keystrokes rebuild
 * the list and the adapter. The columns button switches the stored "NbCol" value between 2 and 3
 * and rebuilds the grid. A pull-to-refresh only sends a request to the watch. The local broadcast
 * "refresh" then reloads the list, rebuilds the grid and ends the refresh animation, ignoring any
 * intent id already handled.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.velvenex.face.link.adapter.WatchFaceAdapter;

import java.util.ArrayList;

public class WatchFacesFragment extends Fragment implements SearchView.OnQueryTextListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Shared by all instances and set in onCreateView; adapters, spinner labels and broadcast
     * registration read it.
     */
    static Context activity;
    static Context phoneActivity;
    private ImageView filterButton;
    private ImageView searchIconButton;
    private ImageView columnsButton;
    private SearchView searchView;
    MaterialRefreshLayout refreshLayout;
    FABToolbarLayout fabToolbar;
    RecyclerView recyclerView;
    WatchFaceAdapter facesAdapter;
    GridLayoutManager gridLayoutManager;
    Boolean editedFlag;
    String listMode;
    String emptyString;
    Boolean loadedFlag;
    Boolean refreshFlag;
    /**
     * The filtered list the adapter shows; loadFaces replaces it with a fresh list from AppUtils
     * and then removes entries from it.
     */
    ArrayList<String> facesList;
    ArrayList<String> allFaces;
    Boolean busyFlag;
    int lastPosition;
    String lastMessage;
    /**
     * "" keeps every face; "onwatch", "notonwatch" and "smartfaces" are set by the spinner and
     * read by applyFilterType.
     */
    String filterType;
    /**
     * Updated on each search-box change; "" disables the search filter.
     */
    String searchText;
    private String logTag;
    static Boolean enabledFlag;
    static Boolean pendingFlag;
    static Boolean visibleFlag;
    Boolean doneFlag;
    /**
     * Id of the last broadcast handled; repeats and intents without an id are skipped by the
     * receiver.
     */
    String lastIntentId;
    Boolean selectedFlag;
    String defaultColors;
    String defaultEffects;
    /**
     * Either 2 or 3; each grid cell gets the screen width divided by this count.
     */
    int columnCount;
    private BroadcastReceiver messageReceiver;
    private View rootView;

    class FilterSelectedListener implements MaterialSpinner.OnItemSelectedListener<String> {
        FilterSelectedListener() {
        }

        @Override
        public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
            // The search box is emptied and unfocused before the new filter is applied.
            AppUtils.logMessage(WatchFacesFragment.this.logTag, "onItemSelected", item);
            WatchFacesFragment.this.searchView.setQuery("", false);
            WatchFacesFragment.this.searchView.clearFocus();
            // Positions follow the spinner items set in initViews: 0 all, 1 on watch, 2 not on
            // watch, 3 smart faces. Any other position changes nothing.
            switch (position) {
                case 0:
                    WatchFacesFragment.this.filterType = "";
                    WatchFacesFragment.this.reloadFaces();
                    break;
                case 1:
                    WatchFacesFragment.this.filterType = "onwatch";
                    WatchFacesFragment.this.reloadFaces();
                    break;
                case 2:
                    WatchFacesFragment.this.filterType = "notonwatch";
                    WatchFacesFragment.this.reloadFaces();
                    break;
                case 3:
                    WatchFacesFragment.this.filterType = "smartfaces";
                    WatchFacesFragment.this.reloadFaces();
                    break;
                default:
            }
        }
    }

    class ColumnsClickListener implements View.OnClickListener {
        ColumnsClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Order matters: the toggle writes "NbCol" first, updateColumnIcon reads that stored
            // value, and setupFacesGrid uses the new columnCount for cell width and column count.
            WatchFacesFragment.this.toggleColumnCount();
            WatchFacesFragment.this.updateColumnIcon();
            WatchFacesFragment.this.setupFacesGrid();
        }
    }

    class FacesMessageReceiver extends BroadcastReceiver {
        FacesMessageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logEvent(context, WatchFacesFragment.this.logTag, "mMessageReceiver", message);
            String newId = bundle.getString("id");
            if (newId != null) {
                if (newId.equals(WatchFacesFragment.this.lastIntentId)) {
                    AppUtils.logEvent(context, WatchFacesFragment.this.logTag, "ref", "old intent");
                    return;
                }
                // Stored before the message check, so any message marks its id as handled.
                WatchFacesFragment.this.lastIntentId = newId;
                // Reached after a pull-to-refresh request; finishRefresh ends the animation that
                // onRefresh started.
                if (message.equals("refresh")) {
                    WatchFacesFragment.this.loadFaces();
                    WatchFacesFragment.this.setupFacesGrid();
                    WatchFacesFragment.this.refreshLayout.finishRefresh();
                }
            }
        }
    }

    static {
        enabledFlag = false;
        pendingFlag = false;
        visibleFlag = false;
    }

    public WatchFacesFragment() {
        this.editedFlag = false;
        this.listMode = "list";
        this.emptyString = "";
        this.loadedFlag = false;
        this.refreshFlag = false;
        this.facesList = new ArrayList();
        this.allFaces = new ArrayList();
        this.busyFlag = false;
        this.lastPosition = 0;
        this.lastMessage = "";
        this.filterType = "";
        this.searchText = "";
        this.logTag = "WatchFacesFragment";
        this.doneFlag = false;
        this.lastIntentId = "";
        this.selectedFlag = false;
        this.defaultColors = "-1;3584151";
        this.defaultEffects = "-1;0;1";
        // Read when the fragment is constructed; afterwards only toggleColumnCount changes it.
        this.columnCount = AppUtils.getInt("NbCol", 2);
        this.messageReceiver = new FacesMessageReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.grid_faces, container, false);
        activity = getActivity();
        phoneActivity = PhoneActivity.activityContext;
        initViews(this.rootView);
        // This two-column manager is replaced by setupFacesGrid, which uses columnCount.
        this.gridLayoutManager = new GridLayoutManager(activity, 2);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.logEvent(activity, this.logTag, "onActivityCreated", "onActivityCreated");
        // The list and grid exist before the receiver is registered, so a "refresh" arriving at
        // once has a refresh layout and recycler view to update.
        loadFaces();
        setupFacesGrid();
        // Registered under the "WatchFacesFragment" action and unregistered only in onDestroy.
        LocalBroadcastManager.getInstance(activity).registerReceiver(this.messageReceiver, new IntentFilter("WatchFacesFragment"));
    }

    public void loadFaces() {
        AppUtils.logMessage(this.logTag, "getFacesArray", "getFacesArray");
        // The type filter runs before the search filter, and each removes entries from this same
        // list.
        this.facesList = AppUtils.getFacesList();
        AppUtils.logValue(this.logTag, "getFacesArray facesArray.size()", this.facesList.size());
        applyFilterType();
        applySearchFilter();
        AppUtils.logValue(this.logTag, "getFacesArray facesArray.size() 2", this.facesList.size());
    }

    /**
     * Loops run from the end, so removing an entry does not shift the ones still to visit.
     * "onwatch" keeps a face only if its name, with ".xml" turned into ".jpg", is an entry of the
     * stored comma-separated "WatchFacesList"; "a.xml" stays if that list holds "a.jpg". "notonwatch"
     * keeps the rest. "smartfaces" keeps only faces AppUtils reports as smart. An empty type keeps
     * all.
     */
    public void applyFilterType() {
        String watchFacesList;
        AppUtils.logMessage(this.logTag, "removeFiltered filtertype", this.filterType);
        switch (this.filterType) {
            case "onwatch":
                // The stored comma-separated list is read once per call and tested for every face.
                watchFacesList = AppUtils.getStoredString("WatchFacesList");
                for (int i = this.facesList.size() - 1; i >= 0; i--) {
                    if (!FaceUtils.hasItem(watchFacesList, ",", this.facesList.get(i).replace(".xml", ".jpg"))) {
                        this.facesList.remove(i);
                    }
                }
                break;
            case "notonwatch":
                watchFacesList = AppUtils.getStoredString("WatchFacesList");
                for (int i = this.facesList.size() - 1; i >= 0; i--) {
                    if (FaceUtils.hasItem(watchFacesList, ",", this.facesList.get(i).replace(".xml", ".jpg"))) {
                        this.facesList.remove(i);
                    }
                }
                break;
            case "smartfaces":
                for (int i = this.facesList.size() - 1; i >= 0; i--) {
                    // The smart check gets the face name from the full entry, ".xml" included,
                    // unlike the search filter, which strips it first.
                    if (!AppUtils.isSmartFace(AppUtils.getFaceName(this.facesList.get(i)))) {
                        this.facesList.remove(i);
                    }
                }
                break;
            default:
        }
    }

    private void updateColumnIcon() {
        // Reads the stored value rather than columnCount, so it shows the new state only once
        // toggleColumnCount has written it.
        if (AppUtils.getInt("NbCol", 2) == 2) {
            this.columnsButton.setImageBitmap(AppUtils.getIconBitmap("gridapps3", Color.WHITE));
        } else {
            this.columnsButton.setImageBitmap(AppUtils.getIconBitmap("gridapps2", Color.WHITE));
        }
    }

    private void toggleColumnCount() {
        // Any stored value other than 2 becomes 2, so the pair stays between 2 and 3; the field
        // and the stored value are set together.
        if (AppUtils.getInt("NbCol", 2) == 2) {
            AppUtils.putInt("NbCol", 3);
            this.columnCount = 3;
            return;
        }
        AppUtils.putInt("NbCol", 2);
        this.columnCount = 2;
    }

    public void initViews(View rootView) {
        rootView.findViewById(R.id.line).setVisibility(View.GONE);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        this.searchView = (SearchView) rootView.findViewById(R.id.search);
        this.searchView.setOnQueryTextListener(this);
        this.columnsButton = (ImageView) rootView.findViewById(R.id.nbcol);
        this.columnsButton.setOnClickListener(new ColumnsClickListener());
        updateColumnIcon();
        this.fabToolbar = (FABToolbarLayout) rootView.findViewById(R.id.fabtoolbar);
        this.refreshLayout = (MaterialRefreshLayout) rootView.findViewById(R.id.refresh);
        this.refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Only requests the list from the watch; the refresh ends when the "refresh"
                // broadcast arrives.
                AppUtils.sendToWatch("RequestWatchFacesList");
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                AppUtils.logMessage(WatchFacesFragment.this.logTag, "onRefreshLoadMore", "onRefreshLoadMore");
            }
        });
        MaterialSpinner spinner = (MaterialSpinner) rootView.findViewById(R.id.spinner);
        // Item order must match the position cases in FilterSelectedListener.
        spinner.setItems(new String[]{activity.getString(R.string.allfaces), activity.getString(R.string.onwatch), activity.getString(R.string.notonwatch), activity.getString(R.string.smartfaces)});
        spinner.setOnItemSelectedListener(new FilterSelectedListener());
        this.filterButton = (ImageView) rootView.findViewById(R.id.filter);
        this.filterButton.setImageBitmap(AppUtils.loadIcon("filter", Color.WHITE));
        this.searchIconButton = (ImageView) rootView.findViewById(R.id.searchicone);
        this.searchIconButton.setImageBitmap(AppUtils.loadIcon("find", Color.WHITE));
    }

    /**
     * Cell width uses integer division: a 1080-pixel screen with 3 columns gives 360-pixel cells.
     * A new layout manager is needed because the column count may have changed.
     */
    public void setupFacesGrid() {
        this.facesAdapter = new WatchFaceAdapter(activity, this.facesList, R.layout.row_grid_watchfaces, AppUtils.getScreenWidth(activity) / this.columnCount);
        this.recyclerView.setAdapter(this.facesAdapter);
        this.gridLayoutManager = new GridLayoutManager(activity, this.columnCount);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
    }

    public void applySearchFilter() {
        AppUtils.logMessage(this.logTag, "FilterArray searchString", this.searchText);
        // Matching ignores case and looks for the text anywhere in the name. An empty search keeps
        // every entry.
        if (!this.searchText.equals("")) {
            for (int i = this.facesList.size() - 1; i >= 0; i--) {
                // The loop runs from the end so a removal does not shift entries not yet tested.
                if (!AppUtils.getFaceName(this.facesList.get(i).replace(".xml", "")).toUpperCase().contains(this.searchText.toUpperCase())) {
                    this.facesList.remove(i);
                }
            }
        }
        AppUtils.logMessage(this.logTag, "FilterArray searchString", "end");
    }

    /**
     * Rebuilds the list and the adapter but keeps the layout manager, since filter and search
     * changes leave the column count as it is.
     */
    private void reloadFaces() {
        this.facesList = new ArrayList();
        loadFaces();
        this.facesAdapter = new WatchFaceAdapter(activity, this.facesList, R.layout.row_grid_watchfaces, AppUtils.getScreenWidth(activity) / this.columnCount);
        this.recyclerView.setAdapter(this.facesAdapter);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Runs on every keystroke, so each character triggers a full reload and a new adapter.
        this.searchText = query;
        reloadFaces();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already follows each text change.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logEvent(activity, this.logTag, "SetPieFragment", "onResume");
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.messageReceiver);
    }
}
