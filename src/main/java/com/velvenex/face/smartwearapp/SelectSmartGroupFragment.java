/*
 * Shows every smart group (Connector.getSmartGroups with "all") in a RecyclerView and listens for
 * local broadcasts with the action "SelectSmartGroupFragment". The floating button asks
 * PhoneActivity, by message, for SetSmartGroupFragment with ref "editicon". A "removewidgetgroup"
 * broadcast deletes one group from both the list and storage. The receiver is registered in
 * onCreateView and unregistered in onDestroy, both through the static activityContext.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvenex.face.link.adapter.SmartGroupsRecyclerAdapter;
import com.velvenex.face.link.model.SmartGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the smart groups (collections). A row tap opens the group in SetSmartGroupFragment
 * (through SmartGroupsRecyclerAdapter), the button opens it on a new group; "removewidgetgroup"
 * with "position" deletes that group.
 * The list is read again each time the fragment is created.
 */
public class SelectSmartGroupFragment extends Fragment {

    /**
     * Static, so every instance shares it and it holds the activity of the instance created last;
     * onDestroy unregisters through it.
     */
    static Context activityContext;
    List<SmartGroup> smartGroups = new ArrayList<SmartGroup>();
    SmartGroupsRecyclerAdapter groupAdapter;
    RecyclerView recyclerView;
    /**
     * Id of the last handled broadcast; an intent repeating it is ignored, so one delivered twice
     * does not delete two groups.
     */
    String lastIntentId = "";
    private String logTag = "SelectSmartGroupFragment";

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logEvent(context, logTag, "mMessageReceiver", message);
            String id = bundle.getString("id");
            if (id != null && !id.equals(lastIntentId)) {
                lastIntentId = id;
                if (message.equals("removewidgetgroup")) {
                    // "position" arrives as a string, e.g. "2" removes the third row; the entry
                    // leaves smartGroups, the list object the adapter was built with, before
                    // notifyItemRemoved reports that same index.
                    int position = Integer.parseInt(bundle.getString("position"));
                    SmartGroup group = smartGroups.remove(position);
                    // The removed entry's ref deletes the stored group too, so it stays gone when
                    // the list is read again.
                    AppUtils.removeGroup(context, group.getRef());
                    groupAdapter.notifyItemRemoved(position);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setwidgetgroupsfragment, container, false);
        activityContext = getActivity();

        rootView.findViewById(R.id.line).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendMessage(activityContext, "PhoneActivity", "Message", "SetSmartGroupFragment", "ref", "editicon");
            }
        });

        smartGroups = Connector.getSmartGroups(activityContext, "all");
        groupAdapter = new SmartGroupsRecyclerAdapter(activityContext, smartGroups, R.layout.row_list_smartgroups, "SelectSmartGroupFragment");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.TouchrecyclerView);
        recyclerView.setAdapter(groupAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Only intents whose action is "SelectSmartGroupFragment" reach messageReceiver.
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(messageReceiver, new IntentFilter("SelectSmartGroupFragment"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(messageReceiver);
    }
}
