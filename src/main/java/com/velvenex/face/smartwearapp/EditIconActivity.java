/*
 * Lets the user choose what one watch-face icon slot, named by the iconref extra, should do. The
 * grid first shows top-level categories from buildItems. Each tap goes to onItemSelected, which
 * does one of three things: it makes the tapped title the new selectedType and rebuilds the grid
 * and title, it saves an action at once through saveAction, or it hands iconref to a picker
 * activity and finishes. selectedType is the shared state that buildItems, updateTitle and
 * onItemSelected all branch on, so it must be set before the grid is rebuilt. While the activity
 * lives, a local broadcast receiver on the "EditIconActivity" action shows help dialogs for grid
 * entries.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.velvenex.face.link.adapter.EditIconAdapter;
import com.velvenex.face.link.model.ActionData;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.EditIconItem;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class EditIconActivity extends Activity{

    /**
     * Reference of the icon slot being edited, read from the iconref extra and passed to every
     * picker, save and authorization call.
     */
    String iconRef;
    /**
     * Launch mode from the action extra; onCreate calls equals on it, so the extra must be
     * present, and the value onetap sets oneTap.
     */
    String action;
    /**
     * Last type reported by a next broadcast.
     */
    String type;
    public Context baseContext;
    Context activityContext;
    MaterialDialog dialog;
    private GridView itemGrid;
    private EditIconAdapter itemAdapter;
    private TextView titleView;

    /**
     * Current grid contents. buildItems replaces the whole list on each category change, and both
     * the click listener and the showhelp broadcast index into it, so positions refer to the most
     * recently built list.
     */
    ArrayList<EditIconItem> items = new ArrayList<>();
    List<ConfItem> entries = new ArrayList<>();


    /**
     * Title of the watch or phone target picked in Action or App mode.
     */
    String selectedItem  = "";
    /**
     * An empty string means the top-level category screen; otherwise this holds the title of the
     * last tapped category or leaf, which buildItems, updateTitle and onItemSelected branch on.
     */
    String selectedType  = "";
    String savedLabel = "";
    private String tag = "EditIconActivity";
    String savedSetting = "";
    /**
     * Set while the help dialog is open and cleared by its OK button.
     */
    Boolean dialogShowing = false;
    /**
     * True in one-tap mode, which hides the Information and Weather entries from the top-level
     * list.
     */
    Boolean oneTap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        baseContext = getBaseContext();
        activityContext = EditIconActivity.this;
        setContentView(R.layout.editicon);
        // The launching intent must carry extras with iconref and action; getExtras returns null
        // otherwise and the next lines would throw.
        Bundle bundle = getIntent().getExtras();
        iconRef = bundle.getString("iconref");
        action = bundle.getString("action");

        if (action.equals("onetap")) {
            oneTap = true;
        }

        AppUtils.log(baseContext, tag, "iconref", iconRef);
        itemGrid = (GridView) findViewById(R.id.mGridView);
        AppUtils.log(baseContext, tag, "test", "test");
        // selectedType is still empty here, so this builds the top-level category list.
        items = buildItems();
        AppUtils.log(baseContext, tag, "test2", "test");
        titleView = (TextView) findViewById(R.id.titre);
        // Needs titleView bound on the line above; with the empty type it shows the select-type
        // title.
        updateTitle();
        AppUtils.log(baseContext, tag, "test3", "test");
        // The top level uses the grid row layout; category screens later switch to the
        // single-column list row layout.
        itemAdapter = new EditIconAdapter(EditIconActivity.this, R.layout.row_editicon, items);
        itemGrid.setAdapter(itemAdapter);
        AppUtils.log(baseContext, tag, "test4", "test");

        itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                onItemSelected(position);
            }
        });
        // LocalBroadcastManager resolves to one application-wide instance for any context, so
        // unregistering through the application context in onDestroy removes this registration.
        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver, new IntentFilter("EditIconActivity"));

    }

    /**
     * Handles messages sent to the EditIconActivity action. The Message extra must be non-null
     * because a switch on a String dereferences it; unknown messages fall through with no effect.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver EditIconActivity", "Got message: " + message);

            switch (message) {

                case "next":
                    type = intent.getStringExtra("type");
                    break;
                // Accepted but does nothing here.
                case "itemiconupdated":
                    break;

                case "showhelp":

                    // The Help extra is a decimal index into the current items list. A non-numeric
                    // value throws NumberFormatException, and an index past the end throws
                    // IndexOutOfBoundsException, e.g. Help "3" while the two-entry watch/phone
                    // list is shown.
                    int clickedPosition = Integer.parseInt(intent.getStringExtra("Help"));

                    EditIconItem item = items.get(clickedPosition);
                    String title = item.getIcon();
                    String helpText = item.getHelp(context);

                    dialogShowing = true;

                    // Built on the activity context rather than the base context, because a dialog
                    // needs an Activity window to attach to.
                    dialog = new MaterialDialog(activityContext)
                            .setTitle(title)
                            .setMessage(helpText)
                            .setPositiveButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dialogShowing = false;
                                    dialog.dismiss();
                                }
                            });
                    // Any exception from show is logged and swallowed so the receiver returns
                    // normally; dialogShowing then stays true.
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Log.e("mMaterialDialog.show", "error info", e);
                    }
                    break;
            }
        }
    };


    /**
     * Two modes, chosen by selectedType. After Action or App, a tap picks a target (watch or
     * phone), opens the action list for it (Action) and closes. Otherwise the tapped title becomes
     * the new selectedType: leaf types open their picker where there is one and close the
     * activity, and category types rebuild the grid with their entries.
     */
    private void onItemSelected(int position) {

        // Reached only after an earlier tap set Action or App, whose grid lists the watch and
        // phone targets.
        if (selectedType.equals("Action") | selectedType.equals("App")) {
            selectedItem = items.get(position).getTitle();

            if (selectedType.equals("Action")) {
                // Passes the chosen target along with the type; for App nothing is launched and
                // the activity just closes.
                AppUtils.startActivity(baseContext, SelectActionActivity.class, "iconref", iconRef, "type", selectedType, "target", selectedItem);
                finish();
            } else if (selectedType.equals("App")) {
                finish();
            }
        } else {

            // The tapped title becomes the new mode before any branch runs, so a category tap
            // leaves selectedType set for the rebuilt grid.
            selectedType = items.get(position).getTitle();
            if (selectedType.equals("Sos")) {

                finish();

            } else if (selectedType.equals("CustomWebPage")) {

                saveAction("anywebpage");
                finish();
            } else if (selectedType.equals("twitter")) {

                // Twitter and Facebook save the action only when the matching permission flag is
                // stored as true; otherwise an authorization request starts for this icon slot,
                // and the activity closes in both cases.
                if (AppUtils.getPrefBoolean(baseContext, "twitterisallowed", false)) {
                    saveAction("tweet");
                    finish();
                } else {
                    AppUtils.requestServiceAuthorization(baseContext, "twitter", iconRef);
                    finish();
                }

            } else if (selectedType.equals("facebookstatus")) {

                if (AppUtils.getPrefBoolean(baseContext, "facebookisallowed", false)) {
                    saveAction("facebookstatus");
                    finish();
                } else {
                    AppUtils.requestServiceAuthorization(baseContext, "facebook", iconRef);
                    finish();
                }
            } else if (selectedType.equals("replytonotif")) {
                saveAction("replytonotif");
                finish();
            } else if (selectedType.equals("Tasker")) {
                // Pickers receive iconref so they can save their result for the same slot after
                // this activity has finished.
                AppUtils.startActivityWithExtras(baseContext, SelectTaskerActivity.class, "iconref", iconRef);
                finish();
            } else if (selectedType.equals("WebPage")) {
                finish();
            } else if (selectedType.equals("Ifttt")) {
                finish();
            } else if (selectedType.equals("Url")) {
                finish();
            } else if (selectedType.equals("WidgetGroup")) {
                // WidgetGroup passes the lowercase type widgetgroup, while the other pickers pass
                // selectedType as it is.
                AppUtils.startActivityWithExtras(baseContext, SelectWidgetGroupActivity.class, "iconref", iconRef, "type", "widgetgroup");
                finish();
            } else if (selectedType.equals("facegroup")) {
                AppUtils.startActivityWithExtras(baseContext, SelectSmartGroupActivity.class, "iconref", iconRef, "type", selectedType);
                finish();
            }  else if (selectedType.equals("Weather")) {
                finish();
            } else if (selectedType.equals("stopwatch") | selectedType.equals("timer")) {
                // stopwatch and timer keep the activity open
            } else if (selectedType.equals("Face")) {
                // The parent extra names this activity as the caller.
                AppUtils.startActivityWithExtras(baseContext, SelectFaceShortcutActivity.class, "iconref", iconRef, "parent", "EditIconActivity");
                finish();
            } else if (selectedType.equals("Grid")) {
                AppUtils.startActivityWithExtras(baseContext, SelectActionActivity.class, "iconref", iconRef, "type", selectedType);
                finish();
            } else if (selectedType.equals("Contact")) {
                // contact selection keeps the activity open
            } else if (selectedType.equals("Information")) {
                AppUtils.startActivityWithExtras(baseContext, SelectActionActivity.class, "iconref", iconRef, "type", selectedType);
                finish();

            } else if (selectedType.equals("Player")) {

                AppUtils.startActivityWithExtras(baseContext, SelectActionActivity.class, "iconref", iconRef, "type", selectedType);
                finish();
            } else if (selectedType.equals("notifications")) {

                AppUtils.startActivityWithExtras(baseContext, SelectActionActivity.class, "iconref", iconRef, "type", selectedType);
                finish();

            } else if (selectedType.equals("Action") | selectedType.equals("App")) {
                // Category branch: it switches to one column, rebuilds items for the new
                // selectedType and updates the title. It then installs a new adapter built on the
                // new list with the list row layout, because items now refers to a different list
                // object.
                itemGrid.setNumColumns(1);
                items = buildItems();
                itemAdapter.notifyDataSetChanged();
                updateTitle();
                itemAdapter = new EditIconAdapter(activityContext, R.layout.row_list_editicon, items);
                itemGrid.setAdapter(itemAdapter);
            } else if (selectedType.equals("SubPanel")) {

                finish();

            } else if (selectedType.equals("WebFeatures")) {
                // Same rebuild as the Action/App branch, here showing the web sub-entries.
                itemGrid.setNumColumns(1);
                items = buildItems();
                itemAdapter.notifyDataSetChanged();
                updateTitle();
                itemAdapter = new EditIconAdapter(activityContext, R.layout.row_list_editicon, items);
                itemGrid.setAdapter(itemAdapter);
            } else if (selectedType.equals("Messaging")) {
                itemGrid.setNumColumns(1);
                items = buildItems();
                itemAdapter.notifyDataSetChanged();
                updateTitle();
                itemAdapter = new EditIconAdapter(activityContext, R.layout.row_list_editicon, items);
                itemGrid.setAdapter(itemAdapter);
            } else if (selectedType.equals("SmartGroups")) {
                itemGrid.setNumColumns(1);
                items = buildItems();
                itemAdapter.notifyDataSetChanged();
                updateTitle();
                itemAdapter = new EditIconAdapter(activityContext, R.layout.row_list_editicon, items);
                itemGrid.setAdapter(itemAdapter);
            } else if (selectedType.equals("multimedia")) {
                itemGrid.setNumColumns(1);
                items = buildItems();
                itemAdapter.notifyDataSetChanged();
                updateTitle();
                itemAdapter = new EditIconAdapter(activityContext, R.layout.row_list_editicon, items);
                itemGrid.setAdapter(itemAdapter);
            } else if (selectedType.equals("Time")) {
                itemGrid.setNumColumns(1);
                items = buildItems();
                itemAdapter.notifyDataSetChanged();
                updateTitle();
                itemAdapter = new EditIconAdapter(activityContext, R.layout.row_list_editicon, items);
                itemGrid.setAdapter(itemAdapter);
            }
        }
    }

    /**
     * Returns a fresh list for the current selectedType. That is the full category list at top
     * level, the watch/phone targets for Action and App, or a category's sub-entries; any other
     * type, including multimedia and the leaf types, gives an empty list.
     */
    private ArrayList<EditIconItem> buildItems() {

        AppUtils.log(baseContext, tag, "test000", "test");
        ArrayList<EditIconItem> items = new ArrayList<>();
        if (selectedType.equals("")) {
            AppUtils.log(baseContext, tag, "test000", "test1");

            AppUtils.isSubPanelAllowed(iconRef);

            items.add(new EditIconItem("Time", getString(R.string.timewidgets), "time2"));
            items.add(new EditIconItem("Grid", getString(R.string.appsgrid), "apps"));

            String parent = AppUtils.getPrefString(baseContext, "parentgroupref", "");

            AppUtils.log(baseContext, tag, "parentgroupref", parent);

            Boolean groupEmpty = true;

            // WidgetGroup is offered only when at least one widget group other than the current
            // parent group exists.
            if (!isGroupListEmpty()) {
                groupEmpty = false;
            }

            if (!groupEmpty) {
                AppUtils.log(baseContext, tag, "WidgetGroup", "WidgetGroup");
                items.add(new EditIconItem("WidgetGroup", getString(R.string.widgetgrouptext), "roundlayout"));
            }
            items.add(new EditIconItem("SmartGroups", getString(R.string.smartgroups), "smartgroup"));
            items.add(new EditIconItem("Player", getString(R.string.musicremotecontrol), "play"));
            items.add(new EditIconItem("Action", getString(R.string.actions), "action"));
            EditIconItem informationItem = new EditIconItem("Information", getString(R.string.information), "information");

            // One-tap mode leaves out Information here and Weather below. Without the optional
            // WidgetGroup and SubPanel entries the top level therefore has 16 entries, or 14 in
            // one-tap mode.
            if (!oneTap) {
                items.add(informationItem);
            }
            items.add(new EditIconItem("notifications", getString(R.string.notifs), "notifications"));
            items.add(new EditIconItem("App", getString(R.string.oneapp), "iconsize2"));

            items.add(new EditIconItem("Contact", getString(R.string.contacts), "avatar"));

            EditIconItem weatherItem = new EditIconItem("Weather", getString(R.string.weather), "weather");

            if (!oneTap) {
                items.add(weatherItem);
            }
            items.add(new EditIconItem("Harmony", getString(R.string.harmonyhub), "harmonyhub"));
            items.add(new EditIconItem("WebFeatures", getString(R.string.webfeatures), "webpage"));
            items.add(new EditIconItem("Messaging", getString(R.string.messaging), "writemessage"));
            items.add(new EditIconItem("Tasker", getString(R.string.tasks), "tasker"));
            items.add(new EditIconItem("Sos", getString(R.string.sendsos), "sosnb"));

            AppUtils.log(baseContext, tag, "test000", "test4");

            // SubPanel is added only when the slot allows it, just before the final Face entry.
            if (AppUtils.isSubPanelAllowed(iconRef)) {
                items.add(new EditIconItem("SubPanel", getString(R.string.subpanel), "folder"));
            }

            items.add(new EditIconItem("Face", getString(R.string.setface), "clockface"));

        } else if (selectedType.equals("Action") | selectedType.equals("App")) {

            // The titles watch and phone become selectedItem, the target passed to
            // SelectActionActivity.
            items.add(new EditIconItem("watch", getString(R.string.watch), "watch"));
            items.add(new EditIconItem("phone", getString(R.string.phone), "phone"));


        } else if (selectedType.equals("WebFeatures")) {

            // Sub-entries use the four-argument constructor; their titles are the exact strings
            // onItemSelected tests, so renaming one here means changing the matching branch.
            items.add(new EditIconItem("CustomWebPage", getString(R.string.anywebpage), "anywebpage", "anywebpage"));
            items.add(new EditIconItem("WebPage", getString(R.string.monitorwebpage), "watchwebpage", "webfeatures"));
            items.add(new EditIconItem("Ifttt", getString(R.string.ifttttrigger), "ifttt", "ifttt"));
            items.add(new EditIconItem("Url", getString(R.string.httpurl), "weburl", "httpurl"));


        } else if (selectedType.equals("Messaging")) {
            items.add(new EditIconItem("twitter", getString(R.string.posttwitter), "tweet", "tweet"));
            items.add(new EditIconItem("facebookstatus", getString(R.string.facebookstatus), "facebookstatus", "facebookstatus"));
            items.add(new EditIconItem("replytonotif", getString(R.string.replytonotif), "replytonotif", "replytonotif"));
        } else if (selectedType.equals("SmartGroups")) {
            items.add(new EditIconItem("facegroup", getString(R.string.facegroup), "smartgroupsface", "facegroup"));
        } else if (selectedType.equals("multimedia")) {

        } else if (selectedType.equals("Time")) {
            items.add(new EditIconItem("timer", getString(R.string.countdown), "timer", "countdown"));
            items.add(new EditIconItem("stopwatch", getString(R.string.stopwatch), "stopwatch2", "stopwatch"));


        }

        AppUtils.log(baseContext, tag, "test000", "test5");
        return items;
    }
    /**
     * Sets the heading from selectedType; any type without its own title, such as Action, App or
     * Messaging, shows the select-target text.
     */
    private void updateTitle() {

        if (selectedType.equals("")) {
            titleView.setText(R.string.selecttype);
        } else if (selectedType.equals("WebFeatures")) {
            titleView.setText(R.string.webfeatures);
        } else if (selectedType.equals("multimedia")) {
            titleView.setText(R.string.multimedia);
        } else if (selectedType.equals("SmartGroups")) {
            titleView.setText(R.string.selectsmartgrouptype);
        } else if (selectedType.equals("Time")) {
            titleView.setText(R.string.timewidgets);
        } else {

            titleView.setText(R.string.selecttarget);

        }
    }



    /**
     * Wraps the named action for this icon slot and saves it at once, without going through the
     * setup screen.
     */
    private void saveAction(String action) {

        ActionData actionData = new ActionData(action, baseContext);
        AutoSizeHelper autoSizeHelper = new AutoSizeHelper(iconRef, actionData);
        AppUtils.saveIconSetting(baseContext, autoSizeHelper);

    }

    @Override
    public void onResume() {

        super.onResume();
        AppUtils.log(baseContext, tag, "EditIconActivity", "onResume");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        AppUtils.log(baseContext, tag, "EditIconActivity", "onDestroy");
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    /**
     * Reports whether the stored widgetgroup list is empty once the current parent group reference
     * is removed. Example: stored a, b with parent a leaves one entry, so false; stored a alone
     * gives true.
     */
    public Boolean isGroupListEmpty() {


        Boolean groupEmpty = false;

        String ref = AppUtils.getPrefString(baseContext, "parentgroupref", "");

        AppUtils.log(baseContext, tag, "parentgroupref", ref);

        List<String> refs = AppUtils.getStringList(baseContext, "widgetgroup");
        int position = -1;
        int i = 0;
        // If the parent reference appears more than once, position ends on the last match and only
        // that copy is removed; e.g. a, a with parent a leaves one entry.
        for (String item : refs) {

            if (item.equals(ref)) {
                position = i;


            }
            i++;

        }
        // the parent group itself does not count
        if (position > -1) {

            // position is an int, so this calls remove by index, not remove by value.
            refs.remove(position);

        }

        AppUtils.logNumber(baseContext, tag, "isGoupListEmpty", refs.size());

        if (refs.size() == 0) {

            groupEmpty = true;
        }

        return groupEmpty;
    }
}
