/*
 * Hosts a full-screen, two-page swipe pager. Page 0 shows a face collection filtered by the saved
 * "CurrentFaceCollection" preference, and page 1 shows a white color picker. onCreate builds both
 * page objects, attaches the adapter and registers a local broadcast receiver that can close the
 * activity or rebuild the collection page with a new filter. Because the adapter reports every
 * page as changed, notifying it makes the pager recreate its pages from the current fields.
 * Lifecycle events and compass readings are written to shared preferences through AppHelper.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.velvenex.face.link.Views.CollectionView;
import com.velvenex.face.link.Views.ColorPickerView;

public class SelectFaceActivity extends FragmentActivity implements SensorEventListener {

    CollectionView collectionView;
    ColorPickerView defaultView;
    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Live page views keyed by pager position: filled in instantiateItem and cleared in
     * destroyItem, so it holds only the pages the pager currently has attached.
     */
    SparseArray<View> pageViews;
    static int pageCount;
    /**
     * Last position reported by onPageSelected; being static, it is shared by every instance of
     * this activity.
     */
    private static int currentPage;
    private int selectedIndex = 0;
    int retryCount = 0;
    Boolean playServiceOutOfDate = false;
    /**
     * Both are set in onCreate and are static, so they refer to the most recently created
     * instance; the receiver casts activity back to Activity when it rebuilds the collection view.
     */
    public static Context appContext;
    public static Context activity;
    String logTag = "WearActivity";
    private String tagName = "WearActivity";

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("Message");
            AppHelper.logEvent(context, tagName, "BroadcastReceiver", command);
            if (command != null) {
                switch (command) {
                    case "close":
                        finish();
                        break;
                    case "showcollection":
                        String filterName = intent.getStringExtra("ref");
                        // Only the field is replaced here; the screen changes because
                        // getItemPosition returns POSITION_NONE, which makes the pager rebuild
                        // page 0 from this new object on the next line.
                        collectionView = new CollectionView(context, (Activity) activity, filterName);
                        pagerAdapter.notifyDataSetChanged();
                        // Returns to the collection page so the rebuilt list is shown even if the
                        // color picker page was open.
                        pager.setCurrentItem(0);
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getBaseContext();
        activity = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.selectfaceactivity_layout);

        RelativeLayout content = (RelativeLayout) findViewById(R.id.content);
        // Makes the content area a square whose side is AppHelper.getScreenSize() truncated to
        // int; for example, a size of 320.0 gives a 320 by 320 layout.
        content.getLayoutParams().height = (int) AppHelper.getScreenSize();
        content.getLayoutParams().width = (int) AppHelper.getScreenSize();

        String filterName = AppHelper.getStringPref("CurrentFaceCollection", "all");
        collectionView = new CollectionView(appContext, this, filterName);
        defaultView = new ColorPickerView(appContext, android.graphics.Color.WHITE, null);

        pageViews = new SparseArray<View>();

        // Set before the adapter is attached so that getCount already returns 2 when the pager
        // first populates.
        pageCount = 2;
        pagerAdapter = new SelectFaceActivity.FacePagerAdapter();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        String message = "LaunchServicesActivity";
        AppHelper.logEvent(appContext, tagName, "start", message);

        // This takes local broadcasts with the action "SelectFaceActivity" and reads the "Message"
        // extra. "close" finishes the activity; "showcollection" rebuilds the collection page
        // using the filter in the "ref" extra. onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("SelectFaceActivity"));

        // Report once if Google Play services were flagged as out of date
        boolean storedOutOfDate = AppHelper.getBooleanPref(appContext, "playserviceoutofdate", false);
        // playServiceOutOfDate is false on a fresh instance, so this branch runs on every create
        // where the stored flag is true; setting the field afterwards only prevents repeats within
        // this instance.
        if ((!playServiceOutOfDate) & storedOutOfDate) {
            message = "playserviceoutofdate";
            AppHelper.logEvent(appContext, tagName, message, "playserviceoutofdate");
            playServiceOutOfDate = true;
        } else if (AppHelper.getBooleanPref(appContext, "doshowpanels", true)) {
            AppHelper.logDebug(tagName, "test", "test");
        } else {
            AppHelper.setBooleanPref(appContext, "doshowpanels", true);
        }

        message = "WearActivity";
        AppHelper.logDebug(tagName, message, message + "3");

        // Reset to false each time the activity is created, whatever value an earlier run left
        // stored.
        AppHelper.setBooleanPref(appContext, "mustexit", false);

        AppHelper.logDebug(tagName, message, message + "4");
    }

    private View collectionPageView() {
        return collectionView.getView(appContext);
    }

    private View defaultPageView() {
        return defaultView.getView(appContext);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHelper.logEvent(appContext, tagName, "WearActvity", "onResume");
        // The "wearactivityshown" preference is true only between onResume and onPause, which
        // keeps a stored record of whether this screen is in the foreground.
        AppHelper.setBooleanPref(appContext, "wearactivityshown", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppHelper.setBooleanPref(appContext, "wearactivityshown", false);
        AppHelper.logEvent(appContext, tagName, "WearActvity", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHelper.logEvent(appContext, tagName, "WearActvity", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the local broadcast manager would
        // keep holding the destroyed activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first value of the event is used, and the cast truncates toward zero, so 123.7
        // is stored as 123 under "compassvalue".
        int newCompassValue = (int) event.values[0];
        Log.d("Compass", "Got sensor event: " + event.values[0]);
        AppHelper.setIntPref(appContext, "compassvalue", newCompassValue);
    }
    /**
     * Builds pages on demand from the activity's page objects and records them in pageViews; each
     * notifyDataSetChanged discards and recreates all of them.
     */
    public class FacePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View container, int position) {
            View v = null;
            // Only positions 0 and 1 are mapped, which matches pageCount; each call asks the page
            // object for its view using appContext.
            switch (position) {
                case 0:
                    v = collectionPageView();
                    break;
                case 1:
                    v = defaultPageView();
                    break;
            }
            ((ViewPager) container).addView(v);
            pageViews.put(position, v);
            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View v = (View) object;
            ((ViewPager) container).removeView(v);
            pageViews.remove(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its place, so after
            // notifyDataSetChanged it calls destroyItem and instantiateItem again for each page.
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            for (int i = 0; i < pageViews.size(); i++) {
                int key = pageViews.keyAt(i);
                View page = pageViews.get(key);
            }

            super.notifyDataSetChanged();
        }
    }
}
