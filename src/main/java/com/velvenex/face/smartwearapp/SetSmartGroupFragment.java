/*
 * Edits one face group. Once the activity is created, it loads or creates the group named by the
 * "currentSmartGroup" preference and shows its icons in a three-column grid. It reacts to local
 * broadcasts that add icons, refresh the grid or return to the group list. Every add or remove
 * goes through itemList, saves the group, re-reads items and rebuilds the adapter. onCreateView
 * must run before onActivityCreated, because the views and layout manager it binds are used by
 * loadGroup and setupGrid.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.datetimepicker.time.RadialPickerLayout;
import android.datetimepicker.time.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.velvenex.face.link.adapter.SmartFacesGridAdapter;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.IconList;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.link.model.TaskItem;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

public class SetSmartGroupFragment extends Fragment {

    /**
     * Set in onCreateView from getActivity and used as the context for nearly every Utils call;
     * being static, it is shared by all instances.
     */
    static Context activityContext;
    /**
     * Taken from PhoneActivity; used to build the remove-confirmation dialog.
     */
    static Context phoneContext;
    /**
     * Static so the button listeners created inside confirmRemove can dismiss the dialog they
     * belong to.
     */
    static MaterialDialog confirmDialog;
    static Boolean enabled = false;
    static Boolean isEditIcon = false;
    static Boolean initialized = false;

    private TextView delayText;
    private String logTag = "SetSmartGroupFragment";
    private View rootView;

    AutoSizeHelper currentItem;
    SmartGroup smartGroup;
    String groupType;
    String currentGroupRef;
    FABToolbarLayout toolbar;
    IconList itemList;
    List<AutoSizeHelper> items;
    ImageView setButton;
    ImageView addButton;

    RecyclerView recyclerView;
    SmartFacesGridAdapter adapter;


    GridLayoutManager gridLayoutManager;
    String backgroundKey = "background";
    Boolean firstLoad = true;
    Boolean autoRefresh = true;
    Boolean editing = false;
    Boolean isActivityCreated = false;
    int columns = 4;
    Boolean pending = false;
    int counter = 0;
    String selectedRef = "";
    Boolean hidden = false;
    Boolean visible = false;
    String intentId = "";
    Boolean changed = false;
    String defaultColorRef = "-1;3584151";
    String defaultPanelRef = "-1;0;1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setsmartgroup_layout, container, false);
        activityContext = getActivity();
        phoneContext = PhoneActivity.activityContext;
        // Span count 3 matches setupGrid, which sizes each icon to a third of the screen width
        // (for example, 1080 px gives 360.0F per icon).
        gridLayoutManager = new GridLayoutManager(activityContext, 3);
        // Read here so that bindViews, through updateDelayText, can show the delay for this group
        // before loadGroup reads the preference again.
        currentGroupRef = Utils.getPref(activityContext, "currentSmartGroup", "");
        bindViews(rootView);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Utils.log(activityContext, logTag, "onActivityCreated", "onActivityCreated");

        // loadGroup must come first: it sets items, which setupGrid passes to the adapter.
        loadGroup();
        refresh();

        Utils.log(activityContext, logTag, "onActivityCreated", "onActivityCreated2");
        isActivityCreated = true;

        // register broadcast receiver
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(messageReceiver, new IntentFilter("SetSmartGroupFragment"));
    }


    public void refresh() {
        setupGrid();
    }

    /**
     * Rebuilds the adapter from the current items, then calls the empty reserved hook.
     */
    public void refreshAfterUpdate() {
        setupGrid();
        reserved();
    }

    /**
     * Each broadcast carries a "Message" and an "id". An id equal to the last one handled is
     * logged as an old intent and ignored, so two deliveries with id "a" act only once. Intents
     * with no id are logged and nothing else.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            Utils.log(context, logTag, "SetSmartGroupFragment mMessageReceiver", message);
            String id = bundle.getString("id");
            if (id != null) {
                Utils.log(context, logTag, "id", id);
                Utils.log(context, logTag, "intentId", intentId);
                if (!id.equals(intentId)) {
                    intentId = id;
                    if (message.equals("selectionempty")) {
                        Utils.showInfo(context, R.string.allfaceshavebeenadded);

                    } else if (message.equals("selection")) {
                        addSelectedIcons();
                    } else if (message.equals("updateref")) {
                        refreshAfterUpdate();
                    } else if (message.equals("addwidget")) {
                        addNewIcon();
                    } else if (message.equals("backkey")) {
                        // Asks PhoneActivity to switch back to SelectSmartGroupFragment.
                        Utils.sendMessage(context, "PhoneActivity", "Message", "SelectSmartGroupFragment");
                    }
                } else {
                    Utils.log(context, logTag, "ref", "old intent");
                }
            }
        }
    };


    /**
     * Builds one icon per name in MyApp.faceNames, using the name as both TaskItem arguments and
     * as its icon. Each gets a fresh ref and is marked active, unlinked and timestamped. Every
     * name triggers its own addItem, so the group is saved and the grid rebuilt once per name.
     */
    private void addSelectedIcons() {
        List<String> liste = MyApp.faceNames;
        Utils.logInt(logTag, "liste.size()", liste.size());
        for (String name : liste) {
            TaskItem taskItem = new TaskItem(name, name);
            currentItem = new AutoSizeHelper(newIconRef(), taskItem);
            Utils.logDebug(logTag, "iconname", name);
            taskItem.setIcon(name);
            currentItem.setTask(taskItem);
            currentItem.setActive(true);
            currentItem.setTime(Utils.now());
            currentItem.setLinked(false);
            addItem(false);
        }
    }


    /**
     * Stores this group's ref as "parentgroupref" for whichever screen picks faces. Only the
     * "facegroup" type opens a picker; any other type just sets the preference.
     */
    private void openNewWidgetDialog() {
        Utils.logDebug(logTag, "openNewWidgetDialog", "openNewWidgetDialog");

        Utils.logDebug(logTag, "parentgroupref", smartGroup.getRef());
        Utils.setPref(activityContext, "parentgroupref", smartGroup.getRef());
        Utils.logDebug(logTag, "openNewWidgetDialog type", groupType);

        switch (groupType) {
            case "facegroup":
                // Shares the current icons through a static field so the picker activity can see
                // them.
                MyApp.widgetItems = items;
                String ref = newIconRef();
                Utils.openActivity(activityContext, SelectFacesforSmartGroupActivity.class, "iconref", ref, "parent", "SetSmartGroupFragment");
                break;
        }
    }


    public void bindViews(View view) {
        toolbar = (FABToolbarLayout) view.findViewById(R.id.fabtoolbar);

        setButton = (ImageView) view.findViewById(R.id.set);
        addButton = (ImageView) view.findViewById(R.id.add);

        setButton.setImageBitmap(Utils.getIcon(activityContext, "check", Color.WHITE));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues a pending "refresh" for SelectSmartGroupFragment, then tells
                // PhoneActivity to show it.
                toolbar.hide();
                Utils.setPendingMessage("SelectSmartGroupFragment", "refresh");
                Utils.sendMessage(activityContext, "PhoneActivity", "Message", "SelectSmartGroupFragment");
            }
        });


        addButton.setVisibility(View.VISIBLE);

        addButton.setImageBitmap(Utils.getIcon(activityContext, "addsmall", Color.WHITE));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewWidgetDialog();
                toolbar.hide();

            }
        });


        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        delayText = (TextView) view.findViewById(R.id.delai);
        delayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the picked time into milliseconds and stores it as this group's delay.
                TimePickerDialog.OnTimeSetListener tpd = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                        Utils.logInt(logTag, "hourOfDay", hourOfDay);
                        Utils.logInt(logTag, "minute", minute);
                        Utils.logInt(logTag, "second", second);
                        // For example, 1 h 2 min 3 s gives ((60 + 2) * 60 + 3) * 1000 = 3723000
                        // ms.
                        int delay = (((hourOfDay * 60) + minute) * 60 + second) * 1000;
                        // A zero delay is rejected with an error and the stored delay stays
                        // unchanged.
                        if (delay == 0) {
                            Utils.showError(activityContext, R.string.delaicantbenull);
                        } else {
                            Utils.setDelay(currentGroupRef, delay);
                            updateDelayText();
                        }
                    }
                };

                // The picker opens on the group's current delay and is shown through
                // PhoneActivity's fragment manager.
                TimePickerDialog tpg = TimePickerDialog.newInstance(tpd, Utils.getDelay(currentGroupRef), true, R.string.delay, "");
                tpg.show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
            }
        });

        updateDelayText();
    }

    /**
     * Splits the stored milliseconds into hours, minutes and seconds and leaves out any zero part.
     * For example, 3723000 gives 3723 s and 62 min, so 1 h, 2 min and 3 s, shown as "1 h. 2 min. 3
     * sec.". A delay under one second shows an empty text.
     */
    private void updateDelayText() {
        int delay = Utils.getDelay(currentGroupRef) / 1000;
        int minutes = delay / 60;
        int heures = minutes / 60;
        minutes = minutes - (heures * 60);
        delay = delay % 60;

        String delai = "";
        if (heures > 0) {
            delai = String.valueOf(heures) + " h. ";
        }
        if (minutes > 0) {
            delai += String.valueOf(minutes) + " min. ";
        }
        if (delay > 0) {
            delai += String.valueOf(delay) + " sec.";
        }
        delayText.setText(delai);
    }


    private void reserved() {

    }

    /**
     * Makes a new adapter on every call, so the grid always reflects the current items list. The
     * adapter is handed this fragment as well.
     */
    public void setupGrid() {
        float iconwidth = Utils.getScreenWidth(activityContext) / 3.0F;
        adapter = new SmartFacesGridAdapter(activityContext, items, R.layout.row_grid_facegroup, iconwidth, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(gridLayoutManager);

    }


    public void saveGroup() {
        smartGroup.save(activityContext);
    }

    public void saveItems() {
        // Attaches the edited list to the group before saving it, so the saved data includes the
        // latest icons.
        smartGroup.setIconList(itemList);
        saveGroup();
        // Listed once it has faces: the list shows a group by its first face.
        AppUtils.saveGroup(activityContext, smartGroup, !itemList.getItems().isEmpty());
    }


    /**
     * currentItem must already be set. After saving, items is re-read from itemList, so the
     * adapter built next sees the change.
     */
    public void addItem(Boolean isFromLink) {

        itemList.add(activityContext, currentItem, isFromLink);
        saveItems();
        items = itemList.getItems();
        refreshAfterUpdate();
    }

    /**
     * The icon's ref is looked up from items by its grid position before the list is replaced.
     */
    public void removeItem(int position) {

        // position must be a valid index into items as the adapter last showed it.
        itemList.remove(items.get(position).getRef());
        saveItems();
        items = itemList.getItems();
        refreshAfterUpdate();
    }

    /**
     * Utils.newItem supplies the new icon, which is marked unlinked and then saved and shown
     * through addItem.
     */
    public void addNewIcon() {
        currentItem = Utils.newItem(activityContext);
        currentItem.setLinked(false);
        addItem(false);

    }

    /**
     * OK removes the icon at the captured position and closes the dialog; Cancel only closes it.
     */
    public void confirmRemove(final int position) {
        confirmDialog = new MaterialDialog(phoneContext)
                .setTitle(R.string.removeface)
                .setMessage(R.string.removefacetip)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeItem(position);
                        confirmDialog.dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });

        confirmDialog.show();
    }

    /**
     * The special ref "editicon" sets isEditIcon and is treated as an empty ref. An empty ref
     * creates a new group and applies the stored type. A ref starting with "-2;" loads an existing
     * group.
     */
    public void loadGroup() {
        currentGroupRef = Utils.getPref(activityContext, "currentSmartGroup", "");
        Utils.logDebug(logTag, "getIconList currentSmartGroup", currentGroupRef);

        groupType = Utils.getPref(activityContext, "currentSmartGroupType", "");
        isEditIcon = false;

        if (currentGroupRef.equals("editicon")) {
            isEditIcon = true;
            currentGroupRef = "";
        }
        Utils.logDebug(logTag, "getIconList currentSmartGroup", currentGroupRef);
        if (currentGroupRef.equals("")) {
            createNewGroup();
            applyGroupType(groupType);

            itemList = smartGroup.getIconList();
            items = itemList.getItems();
        } else {
            if (currentGroupRef.startsWith("-2;")) {
                smartGroup = Utils.loadSmartGroup(activityContext, currentGroupRef, true);
                itemList = smartGroup.getIconList();
                items = itemList.getItems();
            }
        }

        // A group with no icons opens the face picker straight away.
        if (items.size() == 0) {
            openNewWidgetDialog();
        }
    }

    /**
     * Only "facegroup" sets values: its type, automatic delay and random order. Any other type
     * keeps the template defaults.
     */
    private void applyGroupType(String groupType) {
        switch (groupType) {
            case "facegroup":
                smartGroup.setValue("smarttype", "facegroup");
                smartGroup.setValue("autodelay", "1");
                smartGroup.setValue("israndom", "1");
                break;
        }
    }


    /**
     * Joins the group ref and the current time; with group ref "-2;T1" at time T2 this gives
     * "-2;T1;T2".
     */
    public String newIconRef() {
        String ref = smartGroup.getRef() + ";" + Utils.now();
        Utils.log(activityContext, logTag, "getNewIconRef", ref);
        return ref;
    }


    /**
     * Creates a group with ref "-2;" plus the current time and stores that ref in
     * "currentSmartGroup", so later loads find it.
     */
    public void createNewGroup() {
        currentGroupRef = "-2;" + Utils.now();
        Utils.setPref(activityContext, "currentSmartGroup", currentGroupRef);
        Utils.log(activityContext, logTag, "newItemPanelSet newPanelref", currentGroupRef);

        // The data template lists the group's own ref in panelsRefList; every other field starts
        // empty except alphabackground, which is 100.
        String groupData = "::ref::1::ref::::alphabackground::100::alphabackground::\n" +
                "::face::::face::\n::starred::::starred::\n::firstsave::::firstsave::\n" +
                "::lastsave::::lastsave::\n::currentfilterslist::::currentfilterslist::\n" +
                "::background::::background::::panelsRefList::" + currentGroupRef + "::panelsRefList::\n" +
                "::panellistdata::::panellistdata::\n" +
                "::subpanellistdata::::subpanellistdata::";

        smartGroup = new SmartGroup(activityContext, currentGroupRef, groupData, true);

        // The new group starts with an empty icon list and is saved at once.
        IconList iconList = new IconList(true, currentGroupRef);
        smartGroup.setIconList(iconList);

        smartGroup.save(activityContext);
        // The saved data is read back only to be logged.
        String wigetGroupData = smartGroup.getData(activityContext);
        Utils.log(activityContext, logTag, "newItemPanelSet getWigetGroupData", wigetGroupData);


    }


    @Override
    public void onResume() {
        super.onResume();
        Utils.log(activityContext, logTag, "SetPieFragment", "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.log(activityContext, logTag, "SetWidgetsFragment", "onDestroy");
        // Matches the registration in onActivityCreated, so the receiver stops getting messages
        // once the fragment is destroyed.
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.log(activityContext, logTag, "SetWidgetsFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.log(activityContext, logTag, "SetWidgetsFragment", "onStop");
    }

}
