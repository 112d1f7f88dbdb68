/*
 * Previews one saved panel set and lets the user star, load or delete it. On create it builds the
 * save folder path from the "fileref" extra and parses that folder's pagesetdata.txt into a
 * SmartGroup. It then loads each panel and sub-panel, draws the face and background, fills in the
 * save dates and buttons, and shows the panels in a ViewPager. Starring rewrites the same data
 * file, while loading and deleting go through a confirm dialog and then notify other screens by
 * local broadcast. While the screen is alive, the "ShowSavePanelSetOn" preference stays true and
 * broadcasts can swap the pager for a sub-panel view and back.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvenex.face.link.model.IconList;
import com.velvenex.face.link.model.SmartGroup;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

public class ShowSavePanelSet extends Activity {

    Context baseContext;
    Context activityContext;

    ImageView backgroundImage;
    ImageView faceImage;

    TextView firstSaveText;
    TextView lastSaveText;

    ImageView confirmButton;
    ImageView deleteButton;
    ImageView clearButton;
    ImageView starredIcon;
    ImageView openFileIcon;

    MaterialDialog dialog;

    /**
     * Panels shown as pager pages, in the set's order; the adapter reads this list directly, so it
     * must be filled before the adapter is attached.
     */
    private List<IconList> panelList;
    /**
     * Views currently attached to the pager, keyed by page position; instantiateItem adds entries
     * and destroyItem removes them.
     */
    SparseArray<View> viewsByPosition;
    ViewPager pager;
    PagerAdapter pagerAdapter;

    int pageCount;

    String fileRef;
    String savesPath;

    /**
     * Id of the last broadcast handled; it starts empty, so the first message carrying any other
     * id gets handled.
     */
    String currentId = "";
    String panelSetPath;

    SmartGroup panelSet;

    /**
     * Ref of the sub-panel last requested, or empty after closeSubPanel.
     */
    String openSubPanelRef = "";

    private RelativeLayout subPanel;
    private List<com.velvenex.face.link.model.IconList> subPanelList;

    private String tag = "ShowSavePanelSet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        baseContext = getBaseContext();
        activityContext = this;

        setContentView(R.layout.showpageset_layout);

        backgroundImage = (ImageView)findViewById(R.id.backgroundimage);
        faceImage = (ImageView)findViewById(R.id.faceimage);
        subPanel = (RelativeLayout) findViewById(R.id.subpanel);

        ImageView title = (ImageView)findViewById(R.id.lineicon);
        title.setImageBitmap(AppUtils.getIconBitmap(baseContext, "load"));

        Bundle bundle = getIntent().getExtras();
        // Requires the "fileref" extra: it names the save's folder, and every read, write and
        // delete below goes through panelSetPath.
        fileRef = bundle.getString("fileref");

        savesPath = getString(R.string.panelsetsavespath);
        // The folder path is savesPath with fileRef and a slash appended; for example, "saves/"
        // and "set1" would give "saves/set1/".
        panelSetPath = savesPath + fileRef + "/";

        String pageData = AppUtils.readFile(ShowSavePanelSet.this, panelSetPath, "pagesetdata.txt");
        // Parses the file's text into the SmartGroup that supplies panels, images, dates and the
        // star state to the rest of the screen.
        panelSet = new SmartGroup(baseContext, "", pageData);

        panelList = panelSet.getPanels();

        // Each panel and sub-panel is loaded once, before the pager or openSubPanel creates any
        // view from it.
        for (IconList panel : panelList) {
            panel.load(baseContext);
        }

        subPanelList = panelSet.getSubPanels();

        for (IconList panel : subPanelList) {
            panel.load(baseContext);
        }


        updateImages();
        setupViews();

        // Created before the adapter is attached, because instantiateItem writes into it as soon
        // as the pager builds pages.
        viewsByPosition = new SparseArray<View>();
        pageCount = panelList.size();

        pagerAdapter = new PanelPagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Opens on index 1, the second panel; ViewPager clamps the index to the last page when the
        // set has only one panel.
        pager.setCurrentItem(1);

        // True only between this onCreate and onDestroy, which sets it back to false.
        AppUtils.setBooleanPref(baseContext, "ShowSavePanelSetOn", true);

        LocalBroadcastManager.getInstance(baseContext).registerReceiver(messageReceiver,
                new IntentFilter("ShowSavePanelSet"));

    }

    private void updateImages() {
        faceImage.setImageBitmap(panelSet.getFaceBitmap(baseContext));
        backgroundImage.setImageBitmap(panelSet.getBackgroundBitmap(baseContext));

        Float alphaPercent = panelSet.getBackgroundAlpha();
        // Converts a 0–100 percentage to a 0–255 alpha, and intValue truncates: 50 gives 127.5 and
        // then 127, while 100 gives 255.
        Float alphaFloat = 255f * (alphaPercent / 100);
        int alphaInt = alphaFloat.intValue();

        backgroundImage.setImageAlpha(alphaInt);

    }

    private void setupViews() {

        firstSaveText = (TextView)findViewById(R.id.firstsave);

        // When the first-save value is empty, this text view's text is left unset.
        if (!panelSet.getFirstSave().equals("")) {

            String firstSaveLabel = getString(R.string.firstsave);

            firstSaveLabel = firstSaveLabel + " " + AppUtils.formatDate(panelSet.getFirstSave(), "MMM dd HH:mm");

            firstSaveText.setText(firstSaveLabel);
        }

        lastSaveText = (TextView)findViewById(R.id.lastsave);

        // The last-save line is hidden when there is no last save or it equals the first save, so
        // a set saved only once shows a single date.
        if (panelSet.getLastSave().equals("") | panelSet.getLastSave().equals(panelSet.getFirstSave())) {
            lastSaveText.setVisibility(View.GONE);
        }
        else {
            String lastSaveLabel = getString(R.string.lastsave);

            lastSaveLabel = lastSaveLabel + " " + AppUtils.formatDate(panelSet.getLastSave(), "MMM dd HH:mm");

            lastSaveText.setText(lastSaveLabel);
        }

        // lineicon is the same view that onCreate set to the "load" bitmap, so this "openfile"
        // bitmap is what it finally shows.
        openFileIcon = (ImageView)findViewById(R.id.lineicon);
        openFileIcon.setImageBitmap(AppUtils.getIconBitmap(baseContext, "openfile"));

        starredIcon = (ImageView) findViewById(R.id.starred);

        if (panelSet.isStarred()) {
            starredIcon.setImageBitmap(AppUtils.getIconBitmap(baseContext, "starred"));
        }
        else {
            starredIcon.setImageBitmap(AppUtils.getIconBitmap(baseContext, "unstarred"));
        }


        starredIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the flag in memory, redraws the star from the new state, and then writes
                // the whole set back to pagesetdata.txt so the change persists.
                panelSet.toggleStarred();

                updateStarredIcon();
                saveSettings();

            }
        });

        confirmButton = (ImageView) findViewById(R.id.open);
        confirmButton.setImageBitmap(AppUtils.getIconBitmap(baseContext, "check"));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadDialog();
            }
        });

        deleteButton = (ImageView) findViewById(R.id.delete);
        deleteButton.setImageBitmap(AppUtils.getIconBitmap(baseContext, "delete"));

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        clearButton = (ImageView) findViewById(R.id.clear);
        clearButton.setImageBitmap(AppUtils.getIconBitmap(baseContext, "clear"));

        // Closes the preview without loading, saving or deleting anything.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowSavePanelSet.this.finish();

            }
        });

    }

    private void updateStarredIcon() {

        String starredIconName = (panelSet.isStarred())? "starred":"unstarred";
        Bitmap icon = AppUtils.getIconBitmap(baseContext, starredIconName);
        starredIcon.setImageBitmap(icon);
    }

    public void saveSettings() {
        // Serialises the entire set, not only the star flag, and overwrites the data file in the
        // save folder.
        AppUtils.writeFile(baseContext, panelSet.toData(baseContext), "pagesetdata.txt", panelSetPath);
    }

    private void showLoadDialog() {

        String message = getString(R.string.areyousure);

        dialog = new MaterialDialog(activityContext)
                .setTitle(R.string.loadconfiguration)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The load request goes to SetPieFragment first. SelectSaveActivity is
                        // then told to exit under a new message id, since a receiver that skips
                        // repeated ids, like this activity's, would otherwise drop it. Finally
                        // this screen finishes.
                        AppUtils.sendBroadcast(baseContext, "SetPieFragment", "Message", "loadfile", "fileref", fileRef);

                        dialog.dismiss();

                        AppUtils.sendBroadcast(baseContext, "SelectSaveActivity", "Message", "exit", "id",
                                AppUtils.newMessageId());

                        finish();

                    }
                })
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                    }
                });

        dialog.show();
    }

    private void showDeleteDialog() {

        String message = getString(R.string.deletesaveconfirm);

        dialog = new MaterialDialog(activityContext)
                .setTitle(R.string.deletesave)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The folder is deleted before SelectSaveActivity is sent "delete", so
                        // that message only goes out once the files are gone.
                        AppUtils.deleteFolder(baseContext, panelSetPath);
                        AppUtils.sendBroadcast(baseContext, "SelectSaveActivity", "Message", "delete", "id",
                                AppUtils.newMessageId());

                        dialog.dismiss();

                        finish();

                    }
                })
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Unlike cancel in the load dialog, this relaunches SelectSaveActivity and
                        // leaves this screen open.
                        AppUtils.launchActivity(baseContext, SelectSaveActivity.class);

                        dialog.dismiss();

                    }
                });


        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtils.setBooleanPref(baseContext, "ShowSavePanelSetOn", false);

        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(baseContext).unregisterReceiver(messageReceiver);
    }

    /**
     * Expects extras containing "Message". Each id is handled once: a message whose id equals the
     * last handled one is skipped, and a message with no id is only logged. For example, two
     * broadcasts in a row with id "7" open a sub-panel once. currentId is updated even when the
     * message is neither of the two acted on.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            String message = bundle.getString("Message");
            AppUtils.logString(context, tag, "ShowSavePanelSet", message);

            String id = bundle.getString("id");

            if (id != null) {

                if (!id.equals(currentId)) {

                    if (message.equals("opensupbanel")) {

                        String subPanelRef = intent.getStringExtra("subpanelref");
                        openSubPanel(subPanelRef);

                    }
                    else if (message.equals("closeSubPanel")) {
                        closeSubPanel();
                    }

                }
                currentId = id;
            }
            else {
                AppUtils.logString(context, tag, "SetPieFragment ref", "old intent");
            }
        }
    };

    /**
     * Cleans the ref, then checks every sub-panel, and the last one whose ref matches is shown. A
     * fresh view is built from it each time and replaces whatever the sub-panel area held, while
     * the pager is hidden. If nothing matches, the screen stays as it was, but openSubPanelRef
     * still records the cleaned ref.
     */
    public void openSubPanel(String subpanelRef) {

        subpanelRef = AppUtils.cleanRef(subpanelRef);

        AppUtils.logString(baseContext, tag, "newpanelref", subpanelRef);

        IconList openPanel = null;

        for (IconList panel : subPanelList)  {
            if (panel.getRef().equals(subpanelRef)) {
                openPanel = panel;
            }
        }

        if (openPanel != null) {
            subPanel.removeAllViews();
            subPanel.addView(openPanel.createView(baseContext));
            subPanel.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
        }

        openSubPanelRef = subpanelRef;

    }

    /**
     * Reverses openSubPanel whether or not a sub-panel is open: the area is emptied and hidden,
     * and the pager is shown again.
     */
    public void closeSubPanel() {

        subPanel.removeAllViews();
        subPanel.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
        openSubPanelRef = "";
    }

    /**
     * Builds one page per panel, creating that panel's view on demand; the view itself is the key
     * object returned to the pager.
     */
    public class PanelPagerAdapter extends PagerAdapter {

        public PanelPagerAdapter() {
            super();
        }

        @Override
        public Object instantiateItem(View container, int position) {

            IconList panel = panelList.get(position);
            View view = panel.createView(baseContext);

            ((ViewPager) container).addView(view);

            // Tracked by position so the adapter can find the views currently attached.
            viewsByPosition.put(position, view);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View)object;
            ((ViewPager) container).removeView(view);
            // Removing the entry keeps viewsByPosition limited to pages the pager still holds.
            viewsByPosition.remove(position);
        }

        @Override
        public int getCount() {
            return panelList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The identity check works because instantiateItem returns the page view as its key.
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages instead of
            // keeping existing ones.
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            for (int i = 0; i < viewsByPosition.size(); i++)         {
                int key = viewsByPosition.keyAt(i);
                View view = viewsByPosition.get(key);
            }
            super.notifyDataSetChanged();
        }
    }

}
