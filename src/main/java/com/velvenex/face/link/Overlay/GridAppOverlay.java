/*
 * Shows the installed-app list as a grid in an overlay and rebuilds or restyles it on request.
 * onInflateView looks up the views, loads the stored ItemStyle and calls startGrid, which runs
 * refreshGrid: build the item list, apply columns and padding from the style, append filler cells,
 * then attach a new adapter and click listener. Views, items and style are static, so refreshGrid,
 * the receiver and the swipe handler all act on whatever the latest inflation stored. Local
 * broadcasts under "GridAppView" restyle or rebuild the grid, and a short horizontal swipe
 * dismisses the overlay and its service.
 */
package com.velvenex.face.link.Overlay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.velvenex.face.link.adapter.MainGridAdapter;
import com.velvenex.face.link.model.ItemStyle;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;
import com.velvenex.face.smartwearapp.WatchActivity;

import java.util.ArrayList;
import java.util.List;

public class GridAppOverlay extends OverlayBaseView {

    private static String logTag = "GridAppView";

    Boolean visible = false;

    /**
     * lastMessageId takes the id of every broadcast that gets past the id check, once its message
     * has been handled.
     */
    String lastMessageId = "", pendingData = "";
    private static GridView gridView;
    private static MainGridAdapter gridAdapter;
    private static RelativeLayout backgroundLayout;

    static Activity hostActivity;
    static ItemStyle layoutSettings;
    static List<TaskItem> gridItems;
    static Boolean withText;

    /**
     * Start of the current gesture in raw screen coordinates; touchDownX of 0 means no start is
     * recorded yet, and handleTouch sets both back to 0 on each ACTION_UP.
     */
    static float touchDownX, touchDownY;
    /**
     * gridPadding stays 0 unless onInflateView finds extra spacing in use; at 0, setupGridLayout
     * gives the grid no top padding at all.
     */
    static int rowLayoutId, columnCount, gridPadding;

    /**
     * currentAppsKey is the key of the list last loaded by getGridArray, which isActionChanged
     * compares. actionType starts as "all" and becomes "appsfrequent" when the "defgridisrecent"
     * preference is set.
     */
    static String currentAppsKey = "", actionType = "all";

    static String itemAppTypeName = "ItemApp";

    Boolean refreshing = false, ready = false;

    static Context appContext, myAppContext;

    Context overlayContext;

    static Boolean gridReady = false;

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("Message");
            Log.d("GridAppView", "Got message: " + message);

            FaceUtils.logDebug(logTag, "message", message);

            String messageId = intent.getStringExtra("id");

            // messages already handled carry this id
            if (messageId.equals("intentId")) {

                FaceUtils.logEvent(context, logTag, "SlideAppView ", "old intent");
                return;

            }

            // Unknown messages match no case, yet lastMessageId is still updated below.
            switch (message) {
                case "refresh":

                    String data = intent.getStringExtra("data");

                    // Stores the current action before the new style is applied.
                    FaceUtils.storeAction(context, actionType);

                    FaceUtils.logEvent(context, logTag, "refresh", data);

                    ItemStyle newLayoutSettings = new ItemStyle(data);

                    FaceUtils.logFlag(context, logTag, "equalsLayout", newLayoutSettings.sameLayout(layoutSettings));

                    // layoutSettings must hold the new style before setupGridLayout runs, because
                    // that method reads its column count and label flag. When the layout matches,
                    // columns and row layout stay as they are and only updateLayoutSettings() is
                    // needed.
                    if ( newLayoutSettings.sameLayout(layoutSettings) ) {

                        layoutSettings = newLayoutSettings;

                        updateLayoutSettings();
                    }
                    else {

                        layoutSettings = newLayoutSettings;

                        setupGridLayout();

                        updateLayoutSettings();
                    }

                    break;
                case "open":

                    handleOpen();

                    break;
                case "refreshlist":

                    refreshList();

                    break;
                case "action":

                    // Rebuilds only when the broadcast's "action" extra differs from actionType;
                    // actionType itself is not changed here.
                    if (!intent.getStringExtra("action").equals(actionType))
                        GridAppOverlay.refreshGrid();

                    break;
            }

            lastMessageId = messageId;
        }
    };

    /**
     * Each construction registers its own receiver under the "GridAppView" action and keeps it
     * registered until the overlay is removed, so every "GridAppView" broadcast in between
     * reaches it.
     */
    public GridAppOverlay(AppGridViewService service, Activity activity) {
        super(service, R.layout.grid_apps_wear, 1);
        appContext = AppGridViewService.context;

        hostActivity = activity;

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("GridAppView"));
    }

    /**
     * Anchors the overlay at the top right.
     */
    @Override
    public int getGravity() { return Gravity.RIGHT | Gravity.TOP; }

    public String getAction() { return actionType; }

    @Override
    protected void onInflateView() {

        // Contexts are read again on each inflation, so the static fields follow the service and
        // activity that exist now.
        appContext = AppGridViewService.context;
        overlayContext = WatchActivity.activity;
        myAppContext = MyApp.getAppContext();
        logTag= "GridAppView";

        gridReady = false;

        FaceUtils.logEvent(overlayContext, logTag, "onInflateView", "onInflateView");

        backgroundLayout = (RelativeLayout) findViewById(R.id.background);

        gridView = (GridView) findViewById(R.id.gridView);

        // gridPadding is only ever set here and is static, so once it is 25 it stays 25 for later
        // inflations too.
        if (FaceUtils.useExtraSpacing())
            gridPadding = 25;

        FaceUtils.setShowing(appContext, false);

        if ( FaceUtils.getPrefBoolean("defgridisrecent", false) ) {

            GridAppOverlay.actionType = "appsfrequent";
        }


        hostActivity = AppGridViewService.activity;

        // The style must be loaded before startGrid, because setupGridLayout and addSpaceItems
        // both read layoutSettings.
        layoutSettings = FaceUtils.loadItemStyle(GridAppOverlay.appContext);

        updateLayoutSettings();

        startGrid();

        FaceUtils.logEvent(appContext, logTag, "onInflateView2", "onInflateView2");

    }

    private void handleOpen() {

    }

    /**
     * Maps actionType to an item type name; refreshGrid only logs the result. "all", "recent",
     * "recentphone" and "appsfrequent" give itemAppTypeName, "ItemBundleNotif" gives "ItemBundle",
     * "ItemIcon" gives itemself, anything else gives an empty string.
     */
    private static String getType() {

        FaceUtils.logDebug(logTag,"action", actionType);

        String itemType = GridAppOverlay.itemAppTypeName;

        Boolean isAppAction = FaceUtils.matches(actionType, "recent")
                | FaceUtils.matches(actionType, "recentphone")
                | FaceUtils.matches(actionType, "appsfrequent");

        isAppAction = FaceUtils.matches(actionType, "all") | isAppAction ;

        if (isAppAction )
            itemType = GridAppOverlay.itemAppTypeName;
        else if (FaceUtils.matches(actionType, "ItemBundleNotif") )
                itemType = "ItemBundle";
        else if (FaceUtils.matches(actionType, "ItemIcon") )
                itemType = "ItemIcon";
        else
            itemType = "";

        return itemType;

    }

    public static void startGrid() {

            FaceUtils.logDebug(logTag, "postStart", "start");

            refreshGrid();

        MyApp.advanceFeatureStep();

            FaceUtils.logDebug(logTag, "postStart", "end");
    }

    /**
     * Order matters: getGridArray replaces gridItems, setupGridLayout sets columns from
     * layoutSettings, and addSpaceItems then pads the new list, all before the adapter is built
     * from it. Each call installs a new adapter and a new click listener.
     */
    public static void refreshGrid() {

        FaceUtils.logDebug(logTag, "setGrid getType()", getType());

        FaceUtils.logDebug(logTag, "setAsItemApp", "setAsItemApp");

        getGridArray();

        setupGridLayout();

        addSpaceItems();

        gridAdapter = new MainGridAdapter(hostActivity, gridItems);
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Positions index gridItems as built, filler cells included, since the adapter was
                // given that same list.
                TaskItem selectedItem = gridItems.get(position);

                // filler cells do nothing
                if ( selectedItem.getIcon().equals("space") ) return;

                selectedItem.launchTask(appContext);

                // The current activity is closed once the app has been launched.
                MyApp.closeCurrentActivity();

            }

        });

    }


    public void setPosition(int position) {

        gridView.setSelection(position);

    }

    /**
     * True when FaceUtils reports a list key other than the one saved by the last getGridArray.
     */
    public Boolean isActionChanged() {

        return ( ! FaceUtils.currentListKey().equals(currentAppsKey));

    }

    public void changeAction(String newaction) {

        FaceUtils.logDebug(logTag, "refreshlist newaction", newaction);
        FaceUtils.logDebug(logTag, "refreshlist action", actionType);

        // The new action is stored before the check, so a rebuild triggered here already uses it.
        actionType =  newaction;

        if ( isActionChanged() )
            GridAppOverlay.refreshGrid();

    }

    public void refreshList() {

        GridAppOverlay.refreshGrid();

    }

    /**
     * Sets columns, row layout and padding from layoutSettings and installs the swipe listener
     * again. Example with gridPadding 25: two columns give side padding 30 and top 1*(25+15)=40;
     * three columns give sides 10 and top 60; any other count gives sides 0 and top 60. With
     * gridPadding 0, every top padding is 0.
     */
    static private void setupGridLayout() {

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return handleTouch(event);

            }
        });

        int topPaddingFactor = 0;

        if (gridPadding != 0)
            topPaddingFactor = 1;

        FaceUtils.logDebug(GridAppOverlay.logTag, "setGridLayout action", GridAppOverlay.actionType);

        withText = layoutSettings.isShowLabel();

        if (withText)
            rowLayoutId = R.layout.row_grid_apps_wear_withtext;
        else
            rowLayoutId = R.layout.row_grid_apps_wear;

        if (layoutSettings.getColumnCount() == 2)
            gridView.setPadding(30, topPaddingFactor * (gridPadding+15), 30, 0);
        else if (layoutSettings.getColumnCount() == 3)
            gridView.setPadding(10, topPaddingFactor * (gridPadding+35), 10, 0);

        else gridView.setPadding(0, topPaddingFactor * (gridPadding+35), 0, 0);

        gridView.setNumColumns(layoutSettings.getColumnCount());
        columnCount = layoutSettings.getColumnCount();

    }

    /**
     * Replaces gridItems with one TaskItem per app string, passing the string as both arguments,
     * and saves the list key for isActionChanged.
     */
    static private void getGridArray() {

        FaceUtils.logDebug(logTag, "getGridArray action", actionType);

        gridItems = new ArrayList<TaskItem>();

        ArrayList<String> tasks = FaceUtils.getAppList();

        currentAppsKey = FaceUtils.listKey(tasks);

        for (String task : tasks) {

            gridItems.add ( new TaskItem(task, task) );

        }

        FaceUtils.logDebug(logTag, "getGridArray", "end");

    }


    /**
     * Runs only with extra spacing in use. The filler count comes from countFillerItems with the
     * item count, the column count and 1. Fillers carry the icon "space", so the click listener
     * ignores them.
     */
    static private void addSpaceItems() {

        if ( FaceUtils.useExtraSpacing() ) {

            int fillerCount = FaceUtils.countFillerItems( gridItems.size(),
                    layoutSettings.getColumnCount(), 1 );

            FaceUtils.logInt(logTag, "addLinesItemApp", fillerCount);
            FaceUtils.logInt(logTag, "addLinesItemApp itemGridApp.genbcolumnsInt()", layoutSettings.getColumnCount());

            for (int i = 0; i < fillerCount; i++) {

                gridItems.add(new TaskItem("space", "space"));
            }
        }
    }

    // a mostly horizontal swipe over the grid closes the overlay
    static private Boolean handleTouch(MotionEvent event) {

        // Returns true only for a swipe it acted on; other touches fall through to the grid for
        // scrolling and clicks.
        Boolean result = false;

        // The first MOVE records a start point when no DOWN was seen for this gesture.
        if (event.getAction() == MotionEvent.ACTION_MOVE & (touchDownX == 0) ) {
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN & (touchDownX == 0) ) {
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            float touchCurrentX = event.getRawX();
            float touchCurrentY = event.getRawY();

            float touchDiffX = Math.abs(touchCurrentX - touchDownX);
            float touchDiffY = Math.abs(touchCurrentY - touchDownY);

            touchDownX = 0; touchDownY = 0;

            // Both limits are strict. Example: from (100, 200) to (130, 220) gives diffX 30 > 20
            // and diffY 20 < 40, so the overlay is dismissed; diffX of exactly 20 is not.
            if ( (touchDiffX > 20) & (touchDiffY < 40) ) {

                result = true;

                FaceUtils.vibrate(appContext, 100);

                MyApp.dismissActivity();
                AppGridViewService.dismiss();

            }


        }

        return result;

    }

    /**
     * Writes the current style back to storage through ItemStyle.save.
     */
    private void updateLayoutSettings() {

           layoutSettings.save(appContext);

    }

    /**
     * The base touch callbacks do nothing; gestures are handled by the grid's own touch listener.
     */
    @Override
    protected void onTouchDown(MotionEvent event) {

    }

    @Override
    protected void onTouchMove(MotionEvent event) {

    }

    @Override
    protected void onTouchUp(MotionEvent event) {

    }

    @Override
    protected void onDismiss() {

        // Unregisters the receiver the constructor registered, so broadcasts stop reaching this
        // overlay once it is gone.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }

    @Override
    public boolean isInteractive() {

        return true;

    }
}
