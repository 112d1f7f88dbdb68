/*
 * Edits the watch's page set, held in pageSet and identified by pageSetRef. onCreateView reads the
 * ref from preferences, loads the set and draws each panel's view into a vertical layout inside a
 * ScrollView. messageReceiver, registered under the action "SetPieFragment", either changes and
 * saves pageSet and then redraws, or reloads it from storage through loadPageSet. Every redraw
 * goes through showPanels, which needs panelsLayout and pageSet to be set first.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velvenex.face.link.model.IconList;
import com.velvenex.face.link.model.SmartGroup;

/**
 * The panels of the watch's page set (pref "lastItemPagesetref", default "1"), one under the
 * other. A tapped icon ("clickicon") opens the icon editor; "loadfile" replaces the page set with a
 * saved one; the colour, background and face screens send their updates here; "backkey" closes
 * the screen.
 */
public class SetPieFragment extends Fragment {

    static Context activityContext;
    LinearLayout panelsLayout;
    SmartGroup pageSet;
    /**
     * Set once per view creation; every load and save targets this ref, so a loaded file replaces
     * the current set instead of adding another.
     */
    String pageSetRef;
    String lastIntentId = "";
    private String logTag = "SetPieFragment";

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logEvent(context, logTag, "mMessageReceiver", message);
            String id = bundle.getString("id");
            // A missing id, or the id just handled, ends the call, so a broadcast delivered twice
            // acts only once.
            if (id == null || id.equals(lastIntentId)) return;
            lastIntentId = id;

            switch (message) {
                case "clickicon":
                    // The icon ref comes from the static PhoneActivity.selectedIcon, not from the
                    // broadcast.
                    AppUtils.startActivityWithExtras(context, EditIconActivity.class, "iconref",
                            PhoneActivity.selectedIcon.getRef(), "action", "itempanel");
                    break;
                case "loadfile":
                    // With fileref "x" the folder is the panelsetsavespath string followed by
                    // "x/", and pagesetdata.txt is read from there.
                    String folder = context.getString(R.string.panelsetsavespath) + bundle.getString("fileref") + "/";
                    // Built under pageSetRef and saved before showPanels, so the file's contents
                    // overwrite the stored current set.
                    pageSet = new SmartGroup(context, pageSetRef, AppUtils.readFile(context, folder, "pagesetdata.txt"));
                    pageSet.save(context);
                    showPanels();
                    break;
                case "updatebackground":
                    String filename = bundle.getString("filename");
                    if (filename != null) {
                        setBackgroundFile(filename);
                    }
                    // Reloads even when no filename came; setBackgroundFile has already saved
                    // pageSet, and the redraw reads what was stored.
                    loadPageSet();
                    break;
                case "updateface":
                    // Only a face update for this very set reloads and saves it; either way the
                    // set is then reloaded from storage.
                    if (bundle.getString("reftoupdate").equals(pageSet.getRef())) {
                        pageSet.reloadFace(context);
                        pageSet.save(context);
                    }
                    loadPageSet();
                    break;
                case "backfromlabelcolor":
                case "backfromiconcolor":
                    loadPageSet();
                    break;
                case "backkey":
                    AppUtils.sendMessage(context, "PhoneActivity", "Message", "finish");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityContext = getActivity();
        panelsLayout = new LinearLayout(activityContext);
        panelsLayout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(activityContext);
        scrollView.addView(panelsLayout);

        // "1" is used when no page set was chosen before.
        pageSetRef = AppUtils.getPreference(activityContext, "lastItemPagesetref", "1");
        loadPageSet();

        LocalBroadcastManager.getInstance(activityContext).registerReceiver(messageReceiver, new IntentFilter("SetPieFragment"));
        return scrollView;
    }

    private void loadPageSet() {
        // Replaces the in-memory set with the stored one, dropping any unsaved change.
        pageSet = FaceUtils.loadSmartGroup(activityContext, pageSetRef);
        showPanels();
    }

    private void showPanels() {
        // Cleared first, so a redraw does not append panels to the previous ones.
        panelsLayout.removeAllViews();
        for (IconList panel : pageSet.getPanels()) {
            panelsLayout.addView(panel.createView(activityContext));
        }
    }

    /**
     * Names starting with "userbgd" are user backgrounds; any other name is a bundled one under
     * "backgrounds/".
     */
    private void setBackgroundFile(String filename) {
        // E.g. "userbgd2.png" is formatted into the userbackgroundspath string, while "sky.png"
        // becomes the asset path for "backgrounds/sky.png"; both are normalized before being
        // stored.
        String filepath;
        if (filename.startsWith("userbgd")) {
            filepath = AppUtils.formatString(activityContext, R.string.userbackgroundspath, filename);
        } else {
            filepath = AppUtils.resolveAssetPath(activityContext, "backgrounds/" + filename);
        }
        pageSet.setBackgroundFile(AppUtils.normalizeBackgroundName(filepath));
        pageSet.save(activityContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(messageReceiver);
    }
}
