/*
 * Hosts the phone-side screen: a toolbar, a navigation drawer and one content container whose
 * fragment is swapped by name through showFragment. Other components control it with local
 * broadcasts whose action equals TAG. messageReceiver handles them in two ways: a "Message" string
 * that carries an "id", which is deduplicated against lastIntentId, or an integer "action" code.
 * Static fields such as appContext, activityContext, toolbar, currentFragment and selectedIcon let
 * static helpers reach the live activity, so those helpers need onCreate to have run first. The
 * current fragment name also decides what the back key does.
 */
package com.velvenex.face.smartwearapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.velvenex.face.link.Receivers.SendMessageService;
import com.velvenex.face.link.dialog.FaceColorScanDialog;
import com.velvenex.face.link.dialog.MagicColorGridDialog;
import com.velvenex.face.link.dialog.PresetDialog;
import com.velvenex.face.link.dialog.SmartFaceProgressDialog;
import com.velvenex.face.link.dialog.WelcomeDialog;
import com.velvenex.face.link.model.AutoSizeHelper;
import me.drakeet.materialdialog.MaterialDialog;

import heinrichreimersoftware.material_drawer.DrawerView;
import heinrichreimersoftware.material_drawer.structure.DrawerItem;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PhoneActivity extends AppCompatActivity {

    /**
     * Read once, when the activity is constructed. It chooses what the Cloud menu item does: open
     * the file picker, or go through the colour-analysis and cloud dialogs.
     */
    Boolean useFilePicker = FaceUtils.pickerEnabled;
    public static Application application;
    static Toolbar toolbar;

    Boolean wifiReady= true;
    Boolean sendEnabled = true;
    /**
     * showFragment appends the resolved name on every call, including repeats of the same screen,
     * so the list grows with each navigation.
     */
    List<String>  fragmentHistory = new ArrayList<String>();
    Boolean feedbackPending = false;
    Boolean   notifyEnabled = false;
    String      pageTag = "PhoneActivity";
    Boolean receiverRegistered = false;
    Boolean isLoading = false;
    String deviceType = "0";
    Boolean dirty = false;
    Boolean refreshRequested = false;
    int retryCount = 0;

    /**
     * Id of the last id-carrying message broadcast. Only this one value is kept, so the sequence
     * "a7", "b2", "a7" runs all three, while "a7", "a7" runs only the first.
     */
    String lastIntentId;
    Boolean keepAlive = false;

    private static String TAG = "PhoneActivity";

    public static Context appContext;
    public static Context activityContext;

    MaterialDialog homeDialog;

    int selectedNavItem;

    /**
     * A broadcast with a non-null "Message" extra goes down the named-command path. Any other
     * broadcast falls to the integer "action" codes in the else branch.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  message;
            Bundle bundle = intent.getExtras();
            message = bundle.getString("Message");

            FaceUtils.log(context, TAG, "mMessageReceiver", message);

            if (message!=null) {
                String id = bundle.getString("id");
                if (id!=null) {
                    // ignore a broadcast that was already handled
                    if (!id.equals(lastIntentId)) {
                        // "showtimepicker" is handled by this switch, and the if chain below is
                        // then tested as well. None of its branches match that text, so only
                        // showTimePicker runs.
                        switch (message) {
                            case "showtimepicker":
                                showTimePicker();
                                break;
                        }
                        if (message.equals("ishomeSet")) {
                            showHomeSelectionHint();
                        } else if (message.equals("closeSWS")) {
                            finish();
                        } else if (message.equals("refreshfragment")) {
                            reloadFragment();
                        } else if (message.equals("refreshfragmenttype")) {
                            String data = bundle.getString("data");
                            FaceUtils.logValue(TAG,"refreshfragmenttype data",data);
                            refreshFragment(data);
                        } else if (message.equals("goback")) {
                            // "goback" does not pop anything. It rebuilds the current screen with
                            // a fresh fragment instance.
                            showFragment(currentFragment);
                        } else if (message.equals("finish")) {
                            finish();
                        } else if (message.equals("showsetwidgetgroups")) {
                            showFragment("SetWidgetGroupsFragment");
                        } else if (message.equals("editwidgetgroup")) {
                            // The reference is written to preferences before showFragment, so the
                            // value is in place by the time the new SetWidgetsFragment is created.
                            // "newwidgetgroup" below follows the same steps.
                            String ref = bundle.getString("ref");
                            FaceUtils.putString(context, "currentWidgetGroup", ref);
                            showFragment("SetWidgetsFragment");
                        } else if (message.equals("editwebpage")) {
                            String ref = bundle.getString("ref");
                            FaceUtils.putString(context, "currentwebpage", ref);
                            showFragment("SetWebPageFragment");

                        } else if (message.equals("newwidgetgroup")) {
                            String ref = bundle.getString("ref");
                            FaceUtils.putString(context, "currentWidgetGroup", ref);
                            showFragment("SetWidgetsFragment");
                        } else if (message.equals("SetSmartGroupFragment")) {
                            String ref = bundle.getString("ref");
                            FaceUtils.logValue(TAG,"SetSmartGroupFragment ref",ref);
                            FaceUtils.putString(context, "currentSmartGroup", ref);
                            showFragment("SetSmartGroupFragment");
                        } else if (message.equals("SelectSmartGroupFragment")) {
                            showFragment("SelectSmartGroupFragment");
                        } else if (message.equals("newwebpage")) {
                            // An empty "currentwebpage" marks a new page rather than an edit. In
                            // showFragment, "SetWebPageFragment" only sets the toolbar title and
                            // leaves the fragment null, so the content area is not replaced.
                            FaceUtils.putString(context, "currentwebpage", "");
                            showFragment("SetWebPageFragment");
                        } else if (message.equals("StopSOS")) {
                        } else if (message.equals("startActivity")) {
                            // "classe" picks the target activity. The two EditIconActivity entries
                            // differ only in the "action" extra they pass: "itempanel" or
                            // "addwidget".
                            String classe = bundle.getString("classe");
                            FaceUtils.logValue(TAG, "startActivity classe", classe);
                            if (classe.equals("SelectDefTouchAreaType")) {
                                FaceUtils.startActivity(context, SelectDefTouchAreaType.class, "action", "init");
                            } else if (classe.equals("SetWidgetBehaviourActivityNew")) {
                                String isnew = bundle.getString("isnew");
                            } else if (classe.equals("EditIconActivity")) {
                                FaceUtils.startActivity(context, EditIconActivity.class, "iconref", bundle.getString("iconref"), "action", "itempanel");
                            } else if (classe.equals("EditIconActivityaddwidget")) {
                                FaceUtils.startActivity(context, EditIconActivity.class, "iconref", bundle.getString("iconref"), "action", "addwidget");
                            }
                        } else if (message.equals("olddirmoved")) {
                        } else if (message.equals("olddirmoved")) {
                        }
                    }
                    // The id is recorded even when the broadcast was skipped as a repeat, which
                    // leaves the stored value unchanged.
                    lastIntentId = id;
                }  else  {
                    // A message without an id is only logged and is never acted on.
                    FaceUtils.log(context,TAG,"SetPieFragment ref","old intent");
                }
            }
            else  {


                // Bundle.getInt returns 0 when "action" is absent. No case matches 0, so such a
                // broadcast does nothing. Code 2 forwards the "info" text to the watch, code 12
                // only raises refreshRequested, and code 1 closes the activity.
                int action = bundle.getInt("action");
                Log.d(logTag, "onReceive: " + String.valueOf(action));
                switch (action) {
                    case 4:
                        refreshMenu();
                        break;
                    case 12:
                        refreshRequested =  true;
                        break;
                    case 8:
                        String fragmentName = bundle.getString("Data");
                        break;
                    case 2:
                        String info = bundle.getString("info");
                        Log.d(logTag, "SEND_MESSAGE: " + info);
                        if (info!=null) {
                            FaceUtils.log(context, TAG, "SEND_MESSAGE", info);
                            AppUtils.sendToWatch(info);
                        }
                        break;
                    case 1:
                        finish();
                        break;
                }
            }
        }
    };




    /**
     * Tag used for the android.util.Log calls. FaceUtils logging uses TAG instead.
     */
    static String logTag = "PhoneActivity";
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this,new Crashlytics());
        // The static contexts are set before showWelcomeIfNeeded, which casts activityContext to
        // Activity to reach its fragment manager.
        appContext = getBaseContext();
        activityContext = this;
        application = getApplication();
        MyApp.setCurrentActivity(this);
        showWelcomeIfNeeded();
        // The reset runs only when the first colour analysis has already been marked done in
        // preferences.
        if (FaceUtils.getBoolean("FirstFaceColorAnalysedone",false)) {
            FaceUtils.resetColorAnalysis();
        }
        FaceUtils.putString(appContext, "devicetype", "0");
        // The check uses a stored "buildversion" preference, not the running SDK level. When
        // nothing is stored it defaults to 17, which skips the block. setStatusBarColor needs API
        // 21, which is why onCreate carries the NewApi suppression.
        int buildversion = FaceUtils.getInt(appContext,"buildversion",17);
        if (buildversion>20) {
            FaceUtils.logInt(appContext,TAG,"buildversion",buildversion);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.braundark));
            FaceUtils.logInt(appContext,TAG,"buildversion2",buildversion);
        }
        setContentView(R.layout.phone_layout);
        final View activityRootView = findViewById(R.id.fragment_content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


            }
        });

        // The shorter screen side is cached once and recomputed only while the stored value is 0.
        // For example, 1080x1920 stores 1080, and a landscape 1920x1080 also stores 1080.
        int widthdisplay = FaceUtils.getInt(appContext,"widthdisplay",0);
        if (widthdisplay==0) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            widthdisplay = width;
            if (height<width){
                widthdisplay = height;
            }
            FaceUtils.putInt(appContext,"widthdisplay",widthdisplay);
        }



        // finish only schedules the close. The rest of onCreate still runs, including the receiver
        // and listener registration below.
        if(!FaceUtils.isSupported(appContext)){
            finish();
        }
        // The listener is removed in onDestroy by listening again with LISTEN_NONE.
        signalListener = new SignalStrengthListener();
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Kept in a static field so that setTitleRes and the drawer callbacks can retitle the
        // screen.
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar);
        // The three drawer items read indexes 0 to 2, so this array needs at least three entries.
        navItemTitles = getResources().getStringArray(R.array.navigation_drawer_items_array);

        // Set an OnMenuItemClickListener to handle menu item clicks
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return true;
                    }
                });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);


        // Tapping either the avatar or the title opens the watch-faces screen, the same as the
        // first drawer item.
        final DrawerView drawer = (DrawerView) findViewById(R.id.drawer);
        ImageView img = (ImageView) drawer.findViewById(R.id.mdAvatarProfile);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment("WatchFacesFragment");
            }});
        TextView titre = (TextView) drawer.findViewById(R.id.titre);
        titre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment("WatchFacesFragment");
            }});

        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.braun));
        // Each drawer item shows its fragment, sets the toolbar title from navItemTitles and
        // records selectedNavItem. showFragment also closes the drawer when a fragment was built.
        drawer.addItem(new DrawerItem()
                .setImage(getResources().getDrawable(R.drawable.clockface))
                .setTextPrimary(navItemTitles[0])
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem body, int position) {

                        selectedNavItem = 0;
                        showFragment("WatchFacesFragment");

                        toolbar.setTitle(navItemTitles[0]);

                    }
                })
        );

        drawer.addDivider();

        drawer.addItem(new DrawerItem()
                .setImage(getResources().getDrawable(R.drawable.collection))
                .setTextPrimary(navItemTitles[1])
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem body, int position) {
                        showFragment("SelectSmartGroupFragment");

                        toolbar.setTitle(navItemTitles[1]);
                        selectedNavItem = 1;
                    }
                })
        );
        drawer.addDivider();

        drawer.addItem(new DrawerItem()
                .setImage(getResources().getDrawable(R.drawable.settings))
                .setTextPrimary(navItemTitles[2])
                .setOnItemClickListener(new DrawerItem.OnItemClickListener() {
                    @Override
                    public void onClick(DrawerItem body, int position) {
                        showFragment("SettingsFragment");

                        toolbar.setTitle(navItemTitles[2]);
                        selectedNavItem = 2;


                    }
                })
        );
        drawer.addDivider();


        // The first screen is always the watch-faces list, with nav item 0 selected to match.
        showFragment("WatchFacesFragment");

        selectedNavItem = 0;
        toolbar.setTitle(navItemTitles[0]);

        mode = 0;

        FaceUtils.putString(appContext, "devicetype", "0");


        setupDrawerToggle();
        // receiverRegistered starts false for each instance, so each activity registers once.
        // Senders must use the action "PhoneActivity", the value of TAG, for messageReceiver to
        // hear them.
        if (!receiverRegistered) {
            FaceUtils.log(appContext, TAG, "DataLayerListenerService", "registerReceiver");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver,
                    new IntentFilter(TAG));
            receiverRegistered = true;
        } else
        {
            FaceUtils.log(appContext, TAG, "DataLayerListenerService", "already registerReceiver");

        }


        // The banner appears only when feedbackPending is set by the time onCreate reaches this
        // point.
        if (feedbackPending) {

            showFeedbackBanner();
        }
        // In debug mode the .watch file picker opens straight away at startup.
        if (FaceUtils.debugMode) {
            openFilePicker();
        }


    }

    /**
     * Static, so it depends on activityContext already holding this activity. It uses the
     * framework fragment manager, not the support one. The flag is written right after show(), so
     * the dialog appears on one launch only.
     */
    public static void showWelcomeIfNeeded() {
        if (!FaceUtils.getBoolean("ShowWelcomeisShown",false)) {
            WelcomeDialog dialog=WelcomeDialog.newInstance();
            dialog.show(((Activity) activityContext).getFragmentManager(), "");
            FaceUtils.putBoolean("ShowWelcomeisShown",true);
        }
    }

    private String[] navItemTitles;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * This must run after toolbar and drawerLayout are assigned. onPostCreate later calls
     * syncState so the toolbar's drawer indicator matches the drawer's real state.
     */
    private void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout.setDrawerListener(drawerToggle);
    }


    /**
     * Static, so its value outlives this activity instance within the process. Static helpers use
     * it as the broadcast action that targets the visible fragment, and onKeyDown uses it to pick
     * the back behaviour.
     */
    static String currentFragment = "SetPieFragment";


    private void reloadFragment() {

        showFragment(currentFragment);

    }

    /**
     * The screen is rebuilt only if the named fragment is the one showing. With
     * "SetWidgetsFragment" current, a refresh for "SettingsFragment" does nothing.
     */
    private void refreshFragment(String fragmentname) {
        FaceUtils.log(appContext,TAG,"refreshFragment name",fragmentname);
        FaceUtils.log(appContext,TAG,"refreshFragment fragmentname",currentFragment);
        if (currentFragment.equals(fragmentname)) {
            showFragment(currentFragment);
        }

    }



    /**
     * currentFragment is set before the switch, so it keeps the requested name even when no
     * fragment gets built. Any unknown name falls to SetPieFragment and is rewritten to match.
     * Each call creates a new instance and replaces the container without adding to the back
     * stack. Back navigation is handled in onKeyDown instead.
     */
    private void showFragment(String fragmentname) {
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        currentFragment = fragmentname;
        switch (fragmentname) {
            case "WatchFacesFragment":
                fragment = new WatchFacesFragment();
                break;

            case "SettingsFragment":

                fragment = new SettingsFragment();
                break;
            case "SetWidgetGroupsFragment":
                fragment = new WidgetGroupsFragment();
                break;
            case "SetSwipeAreaFragment":
                fragment = new SetSwipeAreaFragment();
                break;
            case "SetAppGridFragment":
                fragment = new SetAppGridFragment();

                break;
            case "SetWebPagesFragment":
                break;
            case "notifications":
                fragment = SettingsListFragment.newInstance("notifications");
                break;
            case "settings":
                fragment = SettingsListFragment.newInstance("settings");
                break;
            case "SetWidgetsFragment":
                fragment = new SetWidgetsFragment();
                toolbar.setTitle(R.string.widgetgrouptitle);

                break;
            case "SetWebPageFragment":
                toolbar.setTitle(R.string.setwebview);

                break;
            case "SetSmartGroupFragment":
                fragment = new SetSmartGroupFragment();
                toolbar.setTitle(R.string.setcollection);

                break;
            case "SelectSmartGroupFragment":
                fragment = new SelectSmartGroupFragment();
                toolbar.setTitle(R.string.collections);

                break;
            default:
                fragment = new SetPieFragment();
                currentFragment = "SetPieFragment";
                break;
        }


        // The name is appended even when the fragment is null and nothing is shown.
        fragmentHistory.add(currentFragment);

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The previous fragment is dropped, not stacked, so any state it held is lost.
            fragmentTransaction.replace(R.id.fragment_content, fragment).commit();

            drawerLayout.closeDrawers();
        } else {
            // error in creating fragment
            Log.e("MainActivity", "Error in creating fragment");
        }


    }
    /**
     * Static, and it relies on the toolbar set in onCreate.
     */
    public static void setTitleRes(int title) {
        toolbar.setTitle(title);
    }


    public static AutoSizeHelper selectedIcon;


    /**
     * When storing, it writes the GSM strength, which Android reports as 0 to 31 or 99 for
     * unknown, under "SignalStrength". It then resets the "SignalStrengthupdate" timestamp so the
     * next store has to wait again.
     */
    private class SignalStrengthListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            // store the signal strength at most every 5 seconds
            if  ((FaceUtils.getLong(appContext,"SignalStrengthupdate")>5000)) {
                int signalStrengthValue;

                signalStrengthValue = signalStrength.getGsmSignalStrength();

                FaceUtils.putInt(appContext, "SignalStrength", signalStrengthValue);
                FaceUtils.resetTimestamp(appContext,"SignalStrengthupdate");
            }
            super.onSignalStrengthsChanged(signalStrength);

        }
    }
    SignalStrengthListener signalListener ;

    /**
     * The clicked item goes into the static selectedIcon before the broadcast. The broadcast's
     * action is currentFragment, so only a receiver registered under the visible fragment's name
     * gets "clickicon" and can then read selectedIcon.
     */
    public static void onIconClicked(AutoSizeHelper autoSizedItem) {

        FaceUtils.log(appContext, TAG, "clickIcon", autoSizedItem.getIconName());
        selectedIcon = autoSizedItem;
        FaceUtils.sendBroadcast(appContext,currentFragment,"Message","clickicon");


    }

    /**
     * Uses the same routing as onIconClicked, addressed to the current fragment's name, with the
     * file name passed in a "filename" extra.
     */
    public static void updateBackground(String filename) {

        FaceUtils.log(appContext, TAG, "UpdateBackground", filename);
        FaceUtils.sendBroadcastExtra(appContext,currentFragment,"Message","updatebackground","filename",filename);


    }

    /**
     * Syncing after the saved state is restored keeps the toolbar indicator consistent with an
     * open or closed drawer.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }


    /**
     * An open drawer takes the back press and closes without leaving the screen. This only happens
     * once drawerToggle exists; before that, the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (drawerToggle != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawers();
            else
                super.onBackPressed();
        }
    }

    MenuItem cloudMenuItem ;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Add menu items to the ActionBar



        cloudMenuItem =  menu.add("Cloud");
        // The listener returns false, so the click is not consumed and onOptionsItemSelected also
        // runs afterwards. Tapping Cloud therefore also shows the "Selected Item: Cloud" toast.
        cloudMenuItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (useFilePicker) {
                            openFilePicker();
                        } else {
                            showCloudOrAnalysis();
                        }
                        return false;
                    }
                });

        MenuItemCompat.setShowAsAction(cloudMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        cloudMenuItem.setIcon(R.drawable.wandwhie);


        return true;

    }

    /**
     * Every selected item produces a toast. Only an item titled "Action Button" sends a command:
     * "undark" when the remote device is stored as dark, otherwise "dark".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        Toast.makeText(this, "Selected Item: " +item.getTitle(), Toast.LENGTH_SHORT).show();
        if  (item.getTitle().equals("Action Button")) {
            if (FaceUtils.getBoolean(appContext,"remotedeviceisdark",false)) {
                AppUtils.sendToWatch("undark");
            } else { AppUtils.sendToWatch("dark"); }
        }
        return true;
    }

    /**
     * On first use it counts the watch faces and runs the colour-scan dialog. Only a result of 2
     * marks the analysis done and opens the colour grid. Any other result leaves the flag false,
     * so the next tap scans again.
     */
    private void showCloudOrAnalysis() {


        if (!FaceUtils.getBoolean("FirstFaceColorAnalysedone",false)) {
            int faceCount = FaceUtils.getWatchFaceCount();
            FaceUtils.logInt(TAG,"getWatchFacesnb",faceCount);
            FaceColorScanDialog dialog=FaceColorScanDialog.newInstance(new FaceColorScanDialog.ScanListener() {
                @Override
                public void onFinished(int result) {
                    FaceUtils.logInt(TAG,"result",result);
                    if (result==2) {
                        FaceUtils.putBoolean("FirstFaceColorAnalysedone",true);
                        showCloudDialog();
                    }
                }});
            dialog.show(((Activity) activityContext).getFragmentManager(), "");

        } else {
            showCloudDialog();
        }
    }

    private void showCloudDialog() {
        MagicColorGridDialog dialog=MagicColorGridDialog.newInstance();
        dialog.show(((Activity) activityContext).getFragmentManager(), "");
    }

    /**
     * Static, and it shows the preset dialog through the activity held in activityContext.
     */
    public static void showLinkDialog(String reference) {
        PresetDialog dialog=PresetDialog.newInstance(reference);
        dialog.show(((Activity) activityContext).getFragmentManager(), "");

    }

    /**
     * The face is applied only when the dialog reports 0. The same message text is both shown in
     * the dialog and passed to applyFace.
     */
    public static void showConfirmDialog(String message) {
        SmartFaceProgressDialog dialog=SmartFaceProgressDialog.newInstance(new SmartFaceProgressDialog.FaceDialogListener() {
            @Override
            public void onFinished(int result) {
                if (result==0) {
                    FaceUtils.applyFace(message);
                }
            }},message);
        dialog.show(((Activity) activityContext).getFragmentManager(), "");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FaceUtils.logInt(TAG,"onActivityResult requestCode",requestCode);
        // 666 is the request code openFilePicker uses. The chosen path arrives in the
        // "result_file_path" extra and is only logged here.
        if (requestCode == 666 && resultCode == RESULT_OK && data != null) {
            String filePath = data.getStringExtra("result_file_path");
            FaceUtils.logValue(TAG,"filePath",filePath);
        }
    }


    private void openFilePicker() {
        FaceUtils.log(appContext, TAG, "test", "test");

        // The filter keeps only names ending in ".watch". "night.watch" is listed, while
        // "night.watch.bak" is not.
        new MaterialFilePicker().withActivity(this)
                .withRequestCode(666)
                .withFilter(Pattern.compile(".*\\.watch$")) // extension filter
                .start();
    }


    private void refreshMenu() {
    }



    static int debugLevel= 0;


    static int debugFlags = 0;

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        FaceUtils.log(appContext,TAG,"phoneactivity","onStart");
    }
    @Override
    public void onResume() {
        super.onResume();
        FaceUtils.log(appContext,TAG,"phoneactivity","onResume0");
        // cloudMenuItem is set in onCreateOptionsMenu, so this skips the menu refresh until the
        // options menu has been built.
        if (cloudMenuItem!=null) {
            refreshMenu();
        }
        if (FaceUtils.getBoolean(this,"firstlaunchdone",false)) {

        }

    }

    /**
     * The hint appears only when "NonApplicationHistory" is non-empty, no launcher home package is
     * stored, and the hint has never been shown. The flag is written before the dialog is shown,
     * so the hint appears once even if the user never taps OK.
     */
    private void showHomeSelectionHint() {
        String historystring = FaceUtils.getString(appContext,"NonApplicationHistory","");
        if (!historystring.equals("")) {
            String launcher = FaceUtils.getString("LauncherHomePkg","");
            FaceUtils.log(appContext,TAG,"launcher",launcher);
            if (launcher.equals("")) {
                if (!FaceUtils.getStoredBoolean(appContext,"isHomeSetlaunched",false)) {
                    FaceUtils.putBoolean(appContext, "isHomeSetlaunched", true);
                    homeDialog = new MaterialDialog(activityContext)
                            .setTitle(R.string.selecthome)
                            .setMessage(R.string.selecthometip)
                            .setPositiveButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    homeDialog.dismiss();
                                }
                            });
                    homeDialog.show();
                }
            }
        }
    }

    /**
     * The text goes out as it is, through SendMessageService, which numbers the path, drops a
     * repeat of the last text sent and records a text once the watch has it.
     */
    public void sendMessage(final String message) {
        SendMessageService.sendMessage(message);
    }

    /**
     * This undoes the two registrations made in onCreate: the local broadcast receiver and the
     * signal-strength listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);

    }

    private void showFeedbackBanner() {
        // The stored flag is set only when the user taps the exit icon. Until then, the banner
        // reappears each time showFeedbackBanner runs.
        if (!FaceUtils.getStoredBoolean(appContext, "sendfeedbackshown", false)) {
            final RelativeLayout feedbackLayout = (RelativeLayout) findViewById(R.id.feedback);
            feedbackLayout.setVisibility(View.VISIBLE);
            ImageView exitButton = (ImageView) findViewById(R.id.exit);
            exitButton.setImageBitmap(FaceUtils.loadBitmap(appContext, "check"));
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackLayout.setVisibility(View.GONE);
                    FaceUtils.putBoolean(appContext, "sendfeedbackshown", true);
                }
            });
        }
    }

    int mode;

    private void showTimePicker() {

    }




    /**
     * For back, screens with their own back handling get a "backkey" broadcast under their name,
     * and the activity stays open. The music-player screens return to the settings list. The
     * web-page editor goes to "SetWebPagesFragment", which builds no fragment. Any other screen
     * closes the activity. For example, with "SetWidgetsFragment" showing, back only sends the
     * broadcast. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        boolean result = true;
        FaceUtils.logInt(appContext,TAG,"KEYCODE",keyCode);

        switch (keyCode) {
            case   KeyEvent.KEYCODE_BACK:
                FaceUtils.log(appContext,TAG,"KEYCODE_BACK fragmentname",currentFragment);

                switch (currentFragment) {
                    case  "SetPieFragment":
                        FaceUtils.sendBroadcast(appContext, "SetPieFragment", "Message", "backkey");
                        break;
                    case  "SetWidgetsFragment":
                        FaceUtils.sendBroadcast(appContext, "SetWidgetsFragment", "Message", "backkey");
                        break;
                    case  "SetSmartGroupFragment":
                        FaceUtils.logValue(TAG,"onKeyDown currentSmartGroup",FaceUtils.getString(appContext,"currentSmartGroup",""));
                        FaceUtils.sendBroadcast(appContext, "SetSmartGroupFragment", "Message", "backkey");

                        break;
                    case  "SetSwipeAreaFragment":
                        FaceUtils.sendBroadcast(appContext, "SetSwipeAreaFragment", "Message", "backkey");
                        break;
                    case  "SetMusicPlayerFragment":
                        showFragment( "settings");
                        break;
                    case  "SetMusicPlayerFragmentOff":
                        showFragment( "settings");
                        break;
                    case  "SetWebPageFragment":
                        showFragment( "SetWebPagesFragment");
                        break;

                    default:
                        finish();
                }
                // Back is always answered with false after handling; only non-back keys take their
                // result from super.onKeyDown.
                result = false;

                break;
            default:
                result = super.onKeyDown(keyCode, event);

        }
        return result;
    }

}
