/*
 * Shows the stored widget groups in a two-column grid and lets the floating button swap the same
 * recycler view to a list of presets. Both modes load into the shared widgetGroups field before
 * their adapter is built. Scrolling down hides the floating button and scrolling up shows it
 * again, judged by the first visible position. A local broadcast receiver on the
 * "SetWidgetGroupsFragment" action skips any intent id it has already handled.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.adapter.WidgetGroupsAdapter;
import com.velvenex.face.link.adapter.WidgetPresetsAdapter;

import java.util.ArrayList;
import java.util.List;

public class WidgetGroupsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Shared by all instances and set in onCreateView; adapters, stored-list reads and broadcast
     * registration use it.
     */
    static Context activity;
    static Context phoneActivity;
    RecyclerView recyclerView;
    WidgetGroupsAdapter groupsAdapter;
    WidgetPresetsAdapter presetsAdapter;
    FloatingActionButton fab;
    GridLayoutManager gridLayoutManager;
    /**
     * Holds either the stored groups or the presets, whichever was loaded last; each adapter is
     * given this list when it is built.
     */
    List<String> widgetGroups;
    Boolean editedFlag;
    String listMode;
    String selectedGroup;
    Boolean loadedFlag;
    Boolean refreshFlag;
    Boolean fabHidden;
    /**
     * First visible position from the previous scroll callback, used to tell the scroll direction.
     */
    int lastScrollPosition;
    String lastMessage;
    private String logTag;
    private BroadcastReceiver messageReceiver;
    Boolean changedFlag;
    String lastIntentId;
    Boolean busyFlag;
    static Boolean enabledFlag;
    static Boolean visibleFlag;
    static Boolean pendingFlag;
    String defaultColors;
    String defaultEffects;

    private View rootView;

    public WidgetGroupsFragment() {
        this.widgetGroups = new ArrayList();
        this.editedFlag = false;
        this.listMode = "list";
        this.selectedGroup = "";
        this.loadedFlag = false;
        this.refreshFlag = false;
        this.fabHidden = false;
        this.lastScrollPosition = 0;
        this.lastMessage = "";
        this.logTag = "WidgetGroupsFragmentAdapter";
        this.changedFlag = false;
        this.lastIntentId = "";
        this.busyFlag = false;
        this.defaultColors = "-1;3584151";
        this.defaultEffects = "-1;0;1";
        // Intents without an "id" are skipped, and a repeat of the last id is only logged. The new
        // id is stored before the message is examined.
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String message = bundle.getString("Message");
                AppUtils.logEvent(context, WidgetGroupsFragment.this.logTag, "mMessageReceiver", message);
                String newId = bundle.getString("id");
                if (newId != null) {
                    if (newId.equals(WidgetGroupsFragment.this.lastIntentId)) {
                        AppUtils.logEvent(context, WidgetGroupsFragment.this.logTag, "ref", "old intent");
                        return;
                    }
                    WidgetGroupsFragment.this.lastIntentId = newId;
                    if (message.equals("removewidgetgroup")) {
                        bundle.getString("ref");
                    }
                }
            }
        };
    }

    static {
        enabledFlag = false;
        visibleFlag = false;
        pendingFlag = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.setwidgetgroupsfragment, container, false);
        activity = getActivity();
        phoneActivity = PhoneActivity.activityContext;
        initViews(this.rootView);
        // Two columns; this one manager is reused by both setupGroupsList and setupPresetsList.
        this.gridLayoutManager = new GridLayoutManager(activity, 2);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.logEvent(activity, this.logTag, "onActivityCreated", "onActivityCreated");
        // Groups are loaded and shown before the receiver is registered; it stays registered until
        // onDestroy.
        loadWidgetGroups();
        setupGroupsList();
        LocalBroadcastManager.getInstance(activity).registerReceiver(this.messageReceiver, new IntentFilter("SetWidgetGroupsFragment"));
    }

    public void loadWidgetGroups() {
        // Reads the list stored under "widgetgroup", the same key the groups adapter is given.
        this.widgetGroups = AppUtils.getStoredList(activity, "widgetgroup");
    }

    public void loadDefaultGroups() {
        // Replaces the stored groups in the field, so showing the stored groups again needs
        // loadWidgetGroups.
        this.widgetGroups = AppUtils.getWidgetPresets();
    }

    public void initViews(View rootView) {
        rootView.findViewById(R.id.line).setVisibility(View.GONE);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.TouchrecyclerView);
        this.fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WidgetGroupsFragment.this.showPresetPicker();
            }
        });
    }

    /**
     * Builds the groups adapter over the current widgetGroups, so loadWidgetGroups must run first.
     */
    public void setupGroupsList() {
        this.groupsAdapter = new WidgetGroupsAdapter(activity, this.widgetGroups, R.layout.row_grid_widgetgroups, "widgetgroup");
        this.recyclerView.setAdapter(this.groupsAdapter);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The cast works because GridLayoutManager extends LinearLayoutManager. Example: a
                // first visible position going from 4 to 6 hides the button, from 6 to 5 shows it,
                // and an unchanged position leaves it as it is.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > WidgetGroupsFragment.this.lastScrollPosition) {
                    WidgetGroupsFragment.this.fab.hide();
                    WidgetGroupsFragment.this.fabHidden = true;
                } else if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() < WidgetGroupsFragment.this.lastScrollPosition) {
                    WidgetGroupsFragment.this.fab.show();
                    WidgetGroupsFragment.this.fabHidden = false;
                }
                // Updated on every scroll event, so each comparison is against the previous
                // callback only.
                WidgetGroupsFragment.this.lastScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
        });
    }

    private void showPresetPicker() {
        // The button is hidden while presets are shown; the flag keeps the scroll logic's record
        // in step.
        this.fab.hide();
        this.fabHidden = true;
        PhoneActivity.setTitleRes(R.string.selectpreset);
        // Must come before setupPresetsList, which builds its adapter from widgetGroups.
        loadDefaultGroups();
        setupPresetsList();
    }

    public void setupPresetsList() {
        this.presetsAdapter = new WidgetPresetsAdapter(activity, this.widgetGroups, R.layout.row_grid_widgetpresets, "widgetgroup");
        // The scroll listener from setupGroupsList stays attached, so scrolling the presets still
        // hides and shows the button.
        this.recyclerView.setAdapter(this.presetsAdapter);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logEvent(activity, this.logTag, "SetPieFragment", "onResume");
        // Writes false under "ShowSavePanelSetOn" on every resume.
        AppUtils.putBoolean(activity, "ShowSavePanelSetOn", false);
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
        // Matches the registration made in onActivityCreated.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this.messageReceiver);
    }
}
