/*
 * Lists every smart group from Connector.getSmartGroups with "all" in a RecyclerView. When a
 * "select" broadcast arrives with a row position, it applies that group's name as a "smartgroup"
 * label to the icon from the "iconref" extra through an AutoSizeHelper, then closes. The adapter
 * is built with the string "SelectSmartGroupActivity", the same action the receiver listens on.
 * The FAB stores the group type and icon ref, then sends PhoneActivity a local broadcast with the
 * message "SetSmartGroupFragment". Back reopens EditIconActivity. The FAB hides when the list
 * scrolls forward and reappears when it scrolls back.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.LabelSetting;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.link.model.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class SelectSmartGroupActivity extends Activity {

    List<SmartGroup> smartGroups = new ArrayList<SmartGroup>();
    ThemeSettings appConfig = null;
    String settingsTag = "Conf";
    ArrayList<String> groupNames = new ArrayList<String>();

    private String logTag = "SelectSmartGroupActivity";

    /**
     * The static fields are shared by every instance and are overwritten by each onCreate.
     */
    static String iconRef;
    static String groupType;
    /**
     * Read from the "parentgroupref" preference, with "" when it is not set.
     */
    static String parentGroupRef;

    static Boolean loadingFlag = false;

    ImageView lineIcon;

    static Context baseContext;
    static Context activityContext;

    private static com.velvenex.face.link.adapter.SmartGroupsRecyclerAdapter groupAdapter;
    RecyclerView recyclerView;

    LinearLayoutManager layoutManager;

    FloatingActionButton fab;

    /**
     * Records whether hide() or show() ran last in the scroll listener.
     */
    Boolean fabHidden = false;

    /**
     * First visible row index seen at the previous scroll event; it starts at 0.
     */
    int lastScrollPosition = 0;

    // onCreate Android system method
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        baseContext = getBaseContext();
        appConfig = Connector.getThemeSettings(baseContext);
        activityContext = SelectSmartGroupActivity.this;

        setContentView(R.layout.setwidgetgroupsfragment);

        Bundle extras = getIntent().getExtras();
        iconRef = extras.getString("iconref");
        // getExtras returns null without extras, so the starting intent must carry "iconref" and
        // "type".
        groupType = extras.getString("type");
        parentGroupRef = Connector.getStringPref(baseContext, "parentgroupref", "");

        Connector.logEvent(baseContext, logTag, "type", groupType);

        // Views must be bound before the adapter is set, because recyclerView is assigned in
        // bindViews.
        bindViews();

        initHeader();

        // Loads the groups before the adapter is built, so the adapter and the "select" handler
        // index the same list.
        loadSmartGroups();

        groupAdapter = new com.velvenex.face.link.adapter.SmartGroupsRecyclerAdapter(SelectSmartGroupActivity.this, smartGroups, R.layout.row_list_smartgroups, "SelectSmartGroupActivity");
        recyclerView.setAdapter(groupAdapter);

        // The scroll listener casts the layout manager to LinearLayoutManager, so it must stay
        // that type.
        layoutManager = new LinearLayoutManager(baseContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Compares the layout manager's findFirstVisibleItemPosition() with the value from the previous
        // scroll event. hide() runs when it grows and show() when it shrinks. fabHidden records which one ran last.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() > lastScrollPosition) {
                    fab.hide();
                    fabHidden = true;

                } else if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() < lastScrollPosition) {
                    fab.show();
                    fabHidden = false;
                }
                // For example, moving the first visible row from 3 to 5 hides the FAB, and going
                // back to 4 shows it; an unchanged index leaves it as it is.
                lastScrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            }
        });

        // onDestroy removes this registration.
        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver, new IntentFilter("SelectSmartGroupActivity"));

    } // end onCreate


    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = intent.getStringExtra("Message");
            Log.d("BroadcastReceiver ClockSetupActivity", "Got message: " + message);

            // Only "select" is acted on; a broadcast without "Message" makes message null, and
            // equals throws.
            if (message.equals("select")) {

                // The position arrives as a string. A non-numeric value throws
                // NumberFormatException, and one outside smartGroups throws when indexed.
                final int pos = Integer.parseInt(bundle.getString("position"));

                String groupName = smartGroups.get(pos).getName();
                // The selected group's name becomes a label of type "smartgroup" for the icon in
                // iconRef.
                LabelSetting labelSettings = new LabelSetting(groupName, "smartgroup");
                AutoSizeHelper autoSizingController = new AutoSizeHelper(iconRef, labelSettings);
                // Applied with the receiver's context, just before the screen closes.
                Connector.applyAutoSize(context, autoSizingController);

                finish();

            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        Connector.logInt(baseContext, logTag, "KEYCODE", keyCode);

        switch (keyCode) {


            case KeyEvent.KEYCODE_BACK:

                // Back always reopens EditIconActivity on its "itempanel" view for the same icon
                // and consumes the key.
                Connector.startActivityWithExtras(baseContext, EditIconActivity.class, "iconref", iconRef, "action", "itempanel");
                finish();

                handled = true;


                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    public void bindViews() {

        recyclerView = (RecyclerView) findViewById(R.id.TouchrecyclerView);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Connector.logDebug(logTag, "currentSmartGroupType type", groupType);
                // save the current selected smartgroup
                Connector.setStringPref(baseContext, "currentSmartGroupType", groupType);
                Connector.setCurrentIconRef(iconRef);
                Connector.sendLocalBroadcast(baseContext, "PhoneActivity", "Message", "SetSmartGroupFragment", "ref", "editicon");
                finish();
            }
        });

    } // end bindViews


    public void loadSmartGroups() {

        // Rebinds smartGroups to a new list; an adapter built earlier keeps the list it was given.
        smartGroups = Connector.getSmartGroups(baseContext, "all");

    } // end loadSmartGroups


    private void initHeader() {

        lineIcon = (ImageView) findViewById(R.id.lineicon);
        lineIcon.setImageBitmap(Connector.getIconBitmap(baseContext, "smartgroupsface"));

        TextView titleView = (TextView) findViewById(R.id.titre);
        // Sets the header title, after the header icon has been set.
        titleView.setText(R.string.selectsmartfacegroup);
    }

    @Override
    public void onPause() {
        super.onPause();
        Connector.logDebug(logTag, "onPause", "onPause");

    }

    @Override
    public void onResume() {
        super.onResume();
        Connector.logDebug(logTag, "onResume", "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(messageReceiver);
    }

}
