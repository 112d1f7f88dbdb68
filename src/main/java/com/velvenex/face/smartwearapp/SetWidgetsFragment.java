/*
 * Hosts the phone-side editor for one widget group: a preview of its icons over a background and
 * face image, plus panels for background, behaviour and per-widget settings. onActivityCreated
 * loads the group named by the "currentWidgetGroup" preference, builds the preview and then
 * listens for local broadcasts that drive most edits. Each change updates the SmartGroup and its
 * IconList, saves the group and schedules a delayed screenshot of the preview. That screenshot is
 * written to disk with the group when the fragment is destroyed. The fields widgetGroup,
 * widgetPanel, widgetList and currentWidget are shared by nearly every method and are replaced
 * whenever the group is reloaded.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.datetimepicker.time.RadialNumberPickerLayout;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.melnykov.fab.FloatingActionButton;
import com.velvenex.face.link.model.AutoSizeHelper;
import com.velvenex.face.link.model.IconList;
import com.velvenex.face.link.model.SmartGroup;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

public class SetWidgetsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Holds whichever MaterialDialog was shown last; each dialog's buttons dismiss the dialog
     * stored here, so it is reassigned just before every show().
     */
    static MaterialDialog activeDialog;
    static Boolean swapPending = false;
    static Boolean exportPending = false;
    static Boolean reloadPending = false;
    /**
     * Set from getActivity() in onCreateView and used as the Context for preferences, bitmaps and
     * activity launches; being static, it is shared by all instances of this fragment.
     */
    static Context appContext;
    /**
     * Taken from PhoneActivity.activityContext and used only to build the MaterialDialog
     * confirmations and tips.
     */
    static Context dialogContext;
    String defaultRef = "-1;0;1";
    String iconRefPrefix = "-1;3584151";
    String currentGroupRef;
    IconList widgetPanel;
    FloatingActionButton fab;
    private TextView xText;
    private TextView yText;
    private TextView sizeText;
    private TextView delayOnText;
    private TextView delayOffText;
    private ListView widgetListView;
    private View rootView;
    RelativeLayout moveLayout;
    RelativeLayout widgetLabelPanel;
    /**
     * Names the visible panel: "background", "behaviour" or "widgetsettinglayout". The "backkey"
     * broadcast switches on it to decide where the back key leads.
     */
    String panelState = "background";
    AutoSizeHelper currentWidget;
    Bitmap screenshot;
    RelativeLayout widgetSettingContainer;
    LinearLayout widgetSettingLayout;
    /**
     * Starts true so that the first refreshPreview, run from onActivityCreated, does not schedule
     * a screenshot; every later refresh does.
     */
    Boolean skipSave = true;
    List<AutoSizeHelper> widgetList;
    ImageView faceImage;
    RelativeLayout photoLayout;
    RelativeLayout blockLayout;
    int defaultSize = 4;
    Boolean suppressHide = false;
    int offset = 0;
    /**
     * Remembers which snackbar was shown last, so handleUndo knows what the undo button should
     * restore.
     */
    String pendingAction = "";
    /**
     * Measured height of the preview layout in pixels, used to map touch coordinates to widget
     * positions; it stays 0 until the first pre-draw pass has run.
     */
    int screenHeight;
    private String logTag = "SetWidgetsFragment";
    Boolean pendingUpdate = false;
    /**
     * Set by deleteGroup so that onDestroy does not write a screenshot or save a group that has
     * just been removed.
     */
    Boolean deferSave = false;
    /**
     * True only while the widget settings panel is open; the preview's touch listener moves the
     * current widget only in that state.
     */
    Boolean editingWidget = false;
    /**
     * Id of the last broadcast that was handled; a broadcast carrying the same id again is skipped
     * as already processed.
     */
    String lastIntentId = "";

    private ImageView backgroundImage;
    RelativeLayout backgroundSetLayout;
    RelativeLayout backgroundSettingsLayout;
    RelativeLayout behaviourLayout;
     private SwitchButton backgroundSwitch;
    private SwitchButton layoutSwitch;
     private SwitchButton stayOnSwitch;
     private SwitchButton autoOnSwitch;
     private SwitchButton autoOnAmbientSwitch;
    private SwitchButton timeoutOnSwitch;
     private SwitchButton cycleSwitch;
    private SwitchButton timeoutSwitch;
    SeekBar alphaSeekBar;
    /**
     * Last seek bar progress from 0 to 100, kept so onStopTrackingTouch can persist the value the
     * user settled on.
     */
    int alphaValue;

    ImageView roundButton;
    ImageView squareButton;

    ImageView groupSizeUpButton;
    ImageView groupSizeDownButton;
    ImageView settingsButton;

    private TextView cycleOnText;
    private TextView cycleOffText;
    LinearLayout layoutsPanel;


    /**
     * Snapshot of the group's serialized data taken by saveGroupData before an edit; createGroup
     * rebuilds the group from it when the user taps undo.
     */
    String groupData;
    SmartGroup widgetGroup;
    Boolean widgetOption;
    Boolean firstBackgroundSet = true;
    /**
     * True from the moment a screenshot is scheduled until captureScreenshot runs, so
     * saveScreenshotToDisk can capture right away when a delayed capture has not happened yet.
     */
    Boolean screenshotPending = false;
    /**
     * Stays false until onActivityCreated has loaded the group, so seek bar callbacks caused by
     * setting the initial progress do not change the image or the saved alpha.
     */
    Boolean ready = false;

    /**
     * Dispatches the "Message" action of local broadcasts sent to "SetWidgetsFragment". Only
     * broadcasts that carry an "id" extra are acted on, and an id equal to the previous one is
     * ignored, so a delivery that repeats the last id has no effect.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String action = extras.getString("Message");
            AppUtils.logDebug(context, logTag, "SetWidgetsFragment mMessageReceiver", action);

            String id = extras.getString("id");
            if (id != null) {
                AppUtils.logDebug(context, logTag, "id", id);
                AppUtils.logDebug(context, logTag, "intentId", lastIntentId);

                // The id is recorded before the action runs, so a second broadcast with the same
                // id is dropped even while the first is still being handled.
                if (!id.equals(lastIntentId)) {
                    lastIntentId = id;
                    // The actions below route work to the fragment's methods; several of them
                    // first re-read the current widget with AppUtils.loadCurrentWidget, because
                    // the sending screen may have changed it.
                    if (action.equals("updateref")) {
                        reloadGroup();
                    } else if (action.equals("itemiconupdated")) {
                        // The icon was changed elsewhere: it is saved into the panel without
                        // forcing an update, the group is reloaded, and the settings panel is
                        // rebuilt for the changed icon.
                        saveGroupRef(false);
                        showWidgetSettings();
                    } else if (action.equals("setIconColor")) {
                        pickWidgetColor();

                    } else if (action.equals("itemicontodelete")) {
                        deleteCurrentWidget();
                    } else if (action.equals("addwidget")) {
                        onWidgetAdded();
                    } else if (action.equals("editwidget")) {
                        currentWidget = AppUtils.loadCurrentWidget(context);
                        AppUtils.logValue(context, logTag, "editwidget getx", currentWidget.getX());

                        showWidgetSettingPanel();
                    } else if (action.equals("behaviourset")) {
                        currentWidget = AppUtils.loadCurrentWidget(context);
                        // Only the panel's copy of the icon is updated here; the group itself is
                        // not saved in this branch.
                        widgetPanel.saveIcon(context, currentWidget);

                    } else if (action.equals("setvisibility")) {
                        String visibility = extras.getString("visibility");
                        currentWidget = AppUtils.loadCurrentWidget(context);
                        // The sender passes visibility as a string, and only the value "1" makes
                        // the widget visible.
                        setWidgetVisibility(currentWidget, visibility.equals("1"));
                    } else if (action.equals("deletewidget")) {
                        AppUtils.logDebug(context, logTag, "deletewidget", "deletewidget");

                        currentWidget = AppUtils.loadCurrentWidget(context);
                        confirmDeleteWidget();
                    } else if (action.equals("backfromiconcolor")) {
                        currentWidget = AppUtils.loadCurrentWidget(context);
                        reloadGroup();
                    } else if (action.equals("backkey")) {

                        AppUtils.logMessage(logTag, "backkey state", panelState);
                        // Back navigation goes one level up: from behaviour or widget settings to
                        // the background panel, and from the background panel out to the group
                        // list in PhoneActivity.
                        switch (panelState) {
                            case "behaviour":
                                // show background settings
                                showBackgroundPanel();
                                break;
                            case "widgetsettinglayout":
                                // show background settings
                                showBackgroundPanel();
                                // Leaving widget settings offers undo through the snackbar, which
                                // restores the groupData snapshot taken when showWidgetSettings
                                // opened the panel.
                                showGroupSnackbar();
                                break;
                            default:
                                AppUtils.sendMessage(context, "PhoneActivity", "Message", "showsetwidgetgroups");
                                break;
                        }
                    } else if (action.equals("clickicon")) {
                        editWidget();
                    } else if (action.equals("updatebackground")) {
                        String filename = extras.getString("filename");
                        setBackgroundFile(filename);
                    } else if (action.equals("updateIconApp")) {
                        String appName = intent.getStringExtra("Apptoupdate");
                        widgetPanel.updateAppIcon(context, appName);

                    } else if (action.equals("updateIconWeather")) {
                        String data = intent.getStringExtra("data");
                        widgetPanel.updateWeatherIcon(context, data);
                    } else if (action.equals("updateface")) {
                        String reftoupdate = extras.getString("reftoupdate");

                        // The face image is reloaded only when the broadcast names this group's
                        // ref, but the group is saved in either case.
                        if (reftoupdate.equals(widgetGroup.getRef())) {
                            widgetGroup.reloadFace(context);
                            updateBackgroundImage();
                        }

                        widgetGroup.save(context);

                    }
                } else {
                    AppUtils.logDebug(context, logTag, "ref", "old intent");

                }
            }
        }
    };

    /**
     * Builds the view tree and wires every control. appContext must be set before the init methods
     * run, because each of them loads bitmaps through it. bindViews runs first because later code
     * hides and shows the fab it finds, and initBackgroundViews creates the undoListener that the
     * snackbars use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setwidgetsfragment, container, false);

        appContext = getActivity();
        dialogContext = PhoneActivity.activityContext;

        bindViews(rootView);
        initBackgroundViews();
        initSettingViews();
        initMoveButtons();

        initButtons();
        initBackgroundSettings();
        initBehaviourSettings();

        return rootView;
    }

    /**
     * Loads the group before anything that reads widgetGroup or widgetList, then draws the
     * background and preview and opens the background panel. ready is set only after
     * updateBackgroundImage has set the seek bar, and the receiver is registered last, so
     * broadcasts only arrive once the fields they use are filled.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        AppUtils.logDebug(appContext, logTag, "onActivityCreated", "onActivityCreated");

        loadCurrentGroup();
        updateBackgroundImage();

        refreshView();
        showBackgroundPanel();
        AppUtils.logDebug(appContext, logTag, "onActivityCreated", "onActivityCreated2");
        ready = true;

        LocalBroadcastManager.getInstance(appContext).registerReceiver(messageReceiver, new IntentFilter("SetWidgetsFragment"));

    }

    public void refreshView() {

        refreshPreview();
    }

    /**
     * Re-reads the group named by the preference, which replaces widgetGroup, widgetPanel and
     * widgetList with fresh objects, and then rebuilds the preview from them.
     */
    public void reloadGroup() {
        loadCurrentGroup();
        refreshPreview();
    }

    /**
     * Opens the tapped icon, taken from PhoneActivity.selectedIcon. An icon that already has a
     * picture opens the settings panel. An empty slot starts EditIconActivity with action
     * "addwidget", whose result comes back through the "addwidget" broadcast.
     */
    private void editWidget() {
        currentWidget = PhoneActivity.selectedIcon;
        if (currentWidget.hasIcon()) {
            showWidgetSettingPanel();
        } else {
            AppUtils.startActivityWithExtras(appContext, EditIconActivity.class, "iconref", currentWidget.getRef(), "action", "addwidget");
        }
    }

    /**
     * Names starting with "userbgd" are resolved inside the user backgrounds folder given by a
     * string resource; any other name is treated as an asset under "backgrounds/". The path is
     * normalized before it is stored in the group, which is then saved and redrawn.
     */
    private void setBackgroundFile(String filename) {
        String filepath = "";
        if (filename.startsWith("userbgd")) {
            filepath = AppUtils.formatString(appContext, R.string.userbackgroundspath, filename);
        } else {
            String backgroundlocalPath = "backgrounds/" + filename;
            filepath = AppUtils.resolveAssetPath(appContext, backgroundlocalPath);
        }

        filepath = AppUtils.normalizeBackgroundName(filepath);
        widgetGroup.setBackgroundFile(filepath);

        saveGroup();
        updateBackgroundImage();
    }

    /**
     * The new path is derived from the group's current background image combined with the chosen
     * color, so the color is applied to whatever background is already set.
     */
    private void setBackgroundColor(String color) {
        String filepath = AppUtils.toBackgroundPath(AppUtils.encodePath(widgetGroup.getBackgroundImage(appContext), color));
        widgetGroup.setBackgroundFile(filepath);

        saveGroup();
        updateBackgroundImage();
    }

    /**
     * Moves the current widget by a step, clamps each axis to -100..100 and then rounds to a
     * multiple of 10. For example, x = 95 moved by +10 gives 105, clamped to 100; x = -4 moved by
     * +10 gives 6, rounded to 10. Math.round rounds halves up, so -45 becomes -4.5, which rounds
     * to -4, giving -40.
     */
    public void moveWidgetBy(int x, int y) {
        int maxxy = 100;
        int minxy = -100;

        int newx = currentWidget.getX() + x;
        if (newx > maxxy) newx = maxxy;
        if (newx < minxy) newx = minxy;

        int newy = currentWidget.getY() + y;
        if (newy > maxxy) newy = maxxy;
        if (newy < minxy) newy = minxy;

        // round to nice value
        newx = Math.round(newx / 10f) * 10;

        newy = Math.round(newy / 10f) * 10;

        currentWidget.setPosition(newx, newy);
        updateLocationLabels();

        // After the model and labels are updated, the panel is moved too and the list is saved, so
        // the preview, the stored group and the screenshot all agree.
        widgetPanel.moveIcon(appContext, currentWidget.getRef(), newx, newy);
        saveWidgetList();
        scheduleScreenshot();
    }

    /**
     * Used by the touch handler with coordinates that have already been mapped to -100..100. The
     * widget model stores the values rounded to tens, for example 37 to 40 and -45 to -40, while
     * moveIcon receives the coordinates as passed in.
     */
    public void setWidgetPosition(int newx, int newy) {
        AppUtils.logValue(appContext, logTag, "x", newx);

        int roundedx = Math.round(newx / 10f) * 10;
        int roundedy = Math.round(newy / 10f) * 10;

        AppUtils.logValue(appContext, logTag, "xx", roundedx);


        currentWidget.setPosition(roundedx, roundedy);
        updateLocationLabels();

        widgetPanel.moveIcon(appContext, currentWidget.getRef(), newx, newy);

        saveWidgetList();
        scheduleScreenshot();
    }

    /**
     * Scales the whole group through the panel. It is offered only when no predefined layout is
     * enabled, since updateBackgroundVisibility hides the group size buttons otherwise.
     */
    public void resizeGroup(int value) {
        widgetPanel.resizeGroup(appContext, value);
        saveWidgetList();
        scheduleScreenshot();

    }

    /**
     * Changes the widget size by value, with a floor of 10, and stores it rounded to a step of 10.
     * For example, size 25 with -20 gives 5, raised to 10; size 35 with +20 gives 55, which rounds
     * to 60. The panel's resizeIcon receives the unrounded size together with the measured
     * screenHeight.
     */
    public void resizeWidget(int value) {
        int newsize = (int) currentWidget.getSize() + value;

        if (newsize < 10) newsize = 10;
        // round to steps of 10
        int roundedsize = Math.round(newsize / 10f) * 10;
        currentWidget.setSize(roundedsize);
        updateLocationLabels();

        widgetPanel.resizeIcon(appContext, currentWidget.getRef(), screenHeight, newsize);
        saveWidgetList();
        scheduleScreenshot();
    }

    /**
     * Wires the preview area: it measures its height once, maps touches to widget positions while
     * a widget is being edited, creates the snackbar undo listener, and shows the round mask only
     * on round watches.
     */
    public void initBackgroundViews() {


        moveLayout = (RelativeLayout) rootView.findViewById(R.id.background);
        ViewTreeObserver vto = moveLayout.getViewTreeObserver();
        // The listener removes itself on the first pre-draw, so screenHeight is measured once,
        // when the layout first has a size.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                moveLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                screenHeight = moveLayout.getMeasuredHeight();
                return true;
            }
        });


        // The touch listener returns false, so touches still reach the views below it; it only
        // reads positions.
        moveLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editingWidget) {
                    // map the touch position to the -100..100 widget coordinate range
                    int x = (int) ((event.getX() / screenHeight) * 200) - 100;
                    int y = (int) ((event.getY() / screenHeight) * 200) - 100;
                    AppUtils.logValue(appContext, logTag, "x", x);
                    AppUtils.logValue(appContext, logTag, "y", y);
                    AppUtils.logValue(appContext, logTag, "event.getY()", event.getY());

                    // Only points strictly inside -100..100 are accepted. If screenHeight is still
                    // 0, the division gives NaN or infinity, the check fails, and the else branch
                    // schedules a new measurement.
                    if ((y < 100) &  (y > -100) & (x > -100) & (x < 100)) {
                        // With a predefined layout enabled, positions are fixed by the layout, so
                        // touches do not move the widget.
                        if (!widgetGroup.isLayoutEnabled(appContext)) {
                            setWidgetPosition(x, y);
                            AppUtils.logValue(appContext, logTag, "setWidgetPosition getx", currentWidget.getX());

                        }
                    } else {
                        AppUtils.logDebug(appContext, logTag, "setWidgetPosition", "error");
                        // A position outside the range suggests the stored height is out of date,
                        // so the layout is measured again on its next draw.
                        ViewTreeObserver vto = moveLayout.getViewTreeObserver();
                        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                moveLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                                screenHeight = moveLayout.getMeasuredHeight();
                                int width = moveLayout.getMeasuredWidth();
                                AppUtils.logValue(appContext, logTag, "screenheight", screenHeight);
                                AppUtils.logValue(appContext, logTag, "screenwidth", width);

                                return true;
                            }
                        });
                    }
                    Log.i("height", String.valueOf(screenHeight));
                }
                return false;
            }
        });

        undoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logDebug(appContext, logTag, "onClick", "onClick");

                handleUndo();
            }
        };

        backgroundImage = (ImageView) rootView.findViewById(R.id.backgroundimage);
        photoLayout = (RelativeLayout) rootView.findViewById(R.id.photo);
           blockLayout = (RelativeLayout) rootView.findViewById(R.id.block);

        faceImage= (ImageView) rootView.findViewById(R.id.faceimage);
       ImageView masqueRound = (ImageView) rootView.findViewById(R.id.masquerond);
        // Large round watches get the "masquerond360" mask bitmap and other round watches get
        // "masquerond"; square watches hide the mask view.
        if (AppUtils.isRoundWatch(appContext)) {
            masqueRound.setVisibility(View.VISIBLE);
            if (AppUtils.isLargeRoundWatch(appContext)) {
                masqueRound.setImageBitmap(AppUtils.loadBitmap(appContext, "masquerond360"));
            } else {
                masqueRound.setImageBitmap(AppUtils.loadBitmap(appContext, "masquerond"));
            }

        } else {
            masqueRound.setVisibility(View.GONE);
        }
    }


    /**
     * Binds the size and position labels and the arrow buttons. Each arrow moves the widget 10
     * units and the size buttons change it by 20; both go through the rounding in moveWidgetBy and
     * resizeWidget.
     */
    public void initMoveButtons() {
        widgetLabelPanel = (RelativeLayout) rootView.findViewById(R.id.iconemove);
        sizeText = (TextView) rootView.findViewById(R.id.tsize);
        xText = (TextView) rootView.findViewById(R.id.tx);
        yText = (TextView) rootView.findViewById(R.id.ty);

        ImageView imageUp = (ImageView) rootView.findViewById(R.id.moveup);
        imageUp.setImageBitmap(AppUtils.loadBitmap(appContext, "moveup"));

        imageUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveWidgetBy(0,-10);
            }
        });

        ImageView imageDown = (ImageView) rootView.findViewById(R.id.movedown);
        imageDown.setImageBitmap(AppUtils.loadBitmap(appContext, "movedown"));

        imageDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveWidgetBy(0,10);
            }
        });

        ImageView imageRight = (ImageView) rootView.findViewById(R.id.moveright);
        imageRight.setImageBitmap(AppUtils.loadBitmap(appContext, "moveright"));

        imageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveWidgetBy(10,0);
            }
        });

        ImageView imageLeft = (ImageView) rootView.findViewById(R.id.moveleft);
        imageLeft.setImageBitmap(AppUtils.loadBitmap(appContext, "moveleft"));

        imageLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveWidgetBy(-10,0);
            }
        });



        ImageView sizedown = (ImageView) rootView.findViewById(R.id.sizedown);
        sizedown.setImageBitmap(AppUtils.loadBitmap(appContext, "sizedown"));

        sizedown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resizeWidget already schedules a screenshot; refreshPreview is also called here
                // to rebuild the preview views with the new size.
                resizeWidget(-20);

                refreshPreview();
            }
        });
        ImageView sizeup = (ImageView) rootView.findViewById(R.id.sizeup);
        sizeup.setImageBitmap(AppUtils.loadBitmap(appContext, "sizeup"));

        sizeup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeWidget(20);
                refreshPreview();
            }
        });
    }

    private void initSettingViews() {
        widgetSettingLayout = (LinearLayout) rootView.findViewById(R.id.widgetsetting);

        widgetSettingContainer = (RelativeLayout) rootView.findViewById(R.id.widgetsettinglayout);
    }

    /**
     * Replaces whatever is in the settings container with a settings view built by the current
     * widget itself, passing this fragment's broadcast name, "SetWidgetsFragment", as the second
     * argument.
     */
    public void inflateWidgetSettings() {
        // Add item specific setting panel to the item setting panel
        widgetSettingContainer.removeAllViews();

        View widgetSettingsView = currentWidget.createView(appContext, "SetWidgetsFragment");
        widgetSettingContainer.addView(widgetSettingsView);
    }


    /**
     * Wires the delete button, which asks for confirmation before removing the group, and the
     * settings button, which opens the behaviour panel.
     */
    private void initButtons() {

        ImageView deleteItem = (ImageView) rootView.findViewById(R.id.button1);
        deleteItem.setImageBitmap(AppUtils.loadBitmap(appContext, "delete"));
        deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteGroup();
            }
        });



        settingsButton = (ImageView) rootView.findViewById(R.id.button2);
        settingsButton.setImageBitmap(AppUtils.loadBitmap(appContext, "stayononsetting"));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBehaviourPanel();
            }
        });
    }


    /**
     * Wires the background panel. The background and layout switches take an undo snapshot with
     * saveGroupData(true) before changing the group, so the snackbar's undo returns to the state
     * before the toggle.
     */
    private void initBackgroundSettings() {
        backgroundSetLayout = (RelativeLayout) rootView.findViewById(R.id.backgroundset);
        backgroundSettingsLayout = (RelativeLayout) rootView.findViewById(R.id.backgroundsettings);

        AppUtils.logValue(logTag, "setBackgroundSetting panelsetting == null", backgroundSettingsLayout == null);
        backgroundSwitch = (SwitchButton) rootView.findViewById(R.id.enablebackground);
        backgroundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroupData(true);
                widgetGroup.setBackgroundEnabled(backgroundSwitch.isChecked());
                saveGroup();
                updateBackgroundImage();
                updateBackgroundVisibility();
                updateSettingTexts();
            }
        });

        layoutSwitch = (SwitchButton) rootView.findViewById(R.id.enablelayout);
        layoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroupData(true);
                // Toggling the layout reloads the whole group instead of only redrawing the
                // background, because the active layout changes where the icons are placed.
                widgetGroup.setLayoutEnabled(appContext,layoutSwitch.isChecked());
                saveGroup();
                reloadGroup();
                updateBackgroundVisibility();
                updateSettingTexts();
            }
        });

        layoutsPanel = (LinearLayout) rootView.findViewById(R.id.setlayouts);

        alphaSeekBar = (SeekBar) rootView.findViewById(R.id.alphavalue);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        ImageView swapPNG = (ImageView) rootView.findViewById(R.id.swapppng);
        swapPNG.setImageBitmap(AppUtils.loadBitmap(appContext, "swapppng"));

        swapPNG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapPending = false;

                chooseBackgroundSource();

            }
        });

        ImageView pickColor = (ImageView) rootView.findViewById(R.id.colorpng);
        pickColor.setImageBitmap(AppUtils.loadBitmap(appContext, "colorpng"));

        pickColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackgroundColor();
            }
        });

        ImageView faceIcon = (ImageView) rootView.findViewById(R.id.clockface);
        // The face picker icon is shown when at least one of the two face asset folders exists;
        // chooseFaceSource then decides which source or sources to offer.
        if (AppUtils.hasAsset(appContext, "BeautifulWatches/preview") | AppUtils.hasAsset(appContext, "Facer")) {
            faceIcon.setVisibility(View.VISIBLE);
            faceIcon.setImageBitmap(AppUtils.loadBitmap(appContext, "clockface"));

            faceIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseFaceSource();
                }
            });
        } else {
            faceIcon.setVisibility(View.GONE);
        }

        roundButton = (ImageView) rootView.findViewById(R.id.roundlayout);
        roundButton.setImageBitmap(AppUtils.loadBitmap(appContext, "roundlayout"));

        roundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutType("round");

            }
        });

        squareButton = (ImageView) rootView.findViewById(R.id.squarelayout);
        squareButton.setImageBitmap(AppUtils.loadBitmap(appContext, "squarelayout"));

        squareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLayoutType("square");

            }
        });

        groupSizeUpButton = (ImageView) rootView.findViewById(R.id.groupsizeup);
        groupSizeUpButton.setImageBitmap( AppUtils.loadBitmap(appContext, "sizeup"));

        groupSizeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeGroup(10);
            }
        });

        groupSizeDownButton = (ImageView)rootView.findViewById(R.id.groupsizedown);
        groupSizeDownButton.setImageBitmap( AppUtils.loadBitmap(appContext, "sizedown"));

        groupSizeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resizeGroup(-10);
            }
        });
    }

    /**
     * Wires the behaviour panel. Each switch writes its state to the group and saves it
     * immediately. Each delay or cycle label opens a number picker limited to 0..60, shown on
     * PhoneActivity's fragment manager, whose result is saved and shown again through
     * updateSettingTexts.
     */
    private void initBehaviourSettings() {
        AppUtils.logMessage(logTag, "setBehaviourSetting", "setBehaviourSetting");
        behaviourLayout = (RelativeLayout) rootView.findViewById(R.id.behavioursettings);

        ImageView helpStayOn = (ImageView) rootView.findViewById(R.id.helpbehaviour);
        helpStayOn.setImageBitmap( AppUtils.loadBitmap(appContext, "help"));

        helpStayOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBehaviourHelp();
            }
        });

        delayOnText = (TextView) rootView.findViewById(R.id.delayonvalue);
        delayOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.datetimepicker.time.NumberPickerDialog.newInstance(new android.datetimepicker.time.NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(RadialNumberPickerLayout view, int value) {
                        widgetGroup.setDelayOn(value);
                        saveGroup();
                        updateSettingTexts();
                    }
                }, widgetGroup.getDelayOn(), 0, 60)
                        .show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
            }


        });

        delayOffText = (TextView) rootView.findViewById(R.id.delayoffvalue);
        delayOffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.datetimepicker.time.NumberPickerDialog.newInstance(new android.datetimepicker.time.NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(RadialNumberPickerLayout view, int value) {
                        widgetGroup.setDelayOff(value);
                        saveGroup();
                        updateSettingTexts();
                    }
                } , widgetGroup.getDelayOff(), 0, 60)
                        .show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
            }

        });



        stayOnSwitch = (SwitchButton)rootView.findViewById(R.id.stayon);
        stayOnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setStayOn(stayOnSwitch.isChecked());
                saveGroup();
            }
        });

        autoOnSwitch = (SwitchButton)rootView.findViewById(R.id.autoon);
        autoOnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setAutoOn(autoOnSwitch.isChecked());
                saveGroup();
            }
        });

        timeoutOnSwitch = (SwitchButton)rootView.findViewById(R.id.timeoutenabledon);
        timeoutOnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setTimeoutOn(timeoutOnSwitch.isChecked());
                saveGroup();
            }
        });


        autoOnAmbientSwitch = (SwitchButton)rootView.findViewById(R.id.autoonambient);
        autoOnAmbientSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setAutoOnAmbient(autoOnAmbientSwitch.isChecked());
                saveGroup();
            }
        });

        timeoutSwitch = (SwitchButton)rootView.findViewById(R.id.timeoutenabled);
        timeoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setTimeoutEnabled(timeoutSwitch.isChecked());
                saveGroup();
            }
        });

        cycleSwitch = (SwitchButton)rootView.findViewById(R.id.cycleonoffenabled);
        cycleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetGroup.setCycleEnabled(cycleSwitch.isChecked());
                saveGroup();
            }
        });

        cycleOnText = (TextView) rootView.findViewById(R.id.cycleon);
        cycleOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.datetimepicker.time.NumberPickerDialog.newInstance(new android.datetimepicker.time.NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(RadialNumberPickerLayout view, int value) {
                        widgetGroup.setCycleOn(value);
                        saveGroup();
                        updateSettingTexts();
                    }
                },  widgetGroup.getCycleOn(), 0, 60)
                        .show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
            }

        });

        cycleOffText = (TextView) rootView.findViewById(R.id.cycleoff);


        cycleOffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.datetimepicker.time.NumberPickerDialog.newInstance(new android.datetimepicker.time.NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(RadialNumberPickerLayout view, int value) {
                        widgetGroup.setCycleOff(value);
                        saveGroup();
                        updateSettingTexts();
                    }
                }, widgetGroup.getCycleOff() , 0, 60)
                        .show(((Activity) PhoneActivity.activityContext).getFragmentManager(), "");
            }

        });
    }



    /**
     * Copies the group's delay and cycle values and its switch states into the behaviour panel, so
     * the panel always shows what is stored and not just what was last clicked.
     */
    private void updateSettingTexts() {
        String s = String.valueOf(widgetGroup.getDelayOn()) + " " + getString(R.string.second);
        delayOnText.setText(s);

        s = String.valueOf(widgetGroup.getDelayOff()) + " " + getString(R.string.second);
        delayOffText.setText(s);

        Boolean b = widgetGroup.isAutoOnAmbient();
        autoOnAmbientSwitch.setChecked(b);

        b = widgetGroup.isTimeoutEnabled();
        timeoutSwitch.setChecked(b);

        b = widgetGroup.isStayOn();
        stayOnSwitch.setChecked(b);

        b = widgetGroup.isAutoOn();
        autoOnSwitch.setChecked(b);

        b = widgetGroup.isTimeoutOn();
        timeoutOnSwitch.setChecked(b);

        b = widgetGroup.isCycleEnabled();
        cycleSwitch.setChecked(b);

        int n = widgetGroup.getCycleOn();

        s = getString(R.string.onon) + ": " + String.valueOf(n) + " " + getString(R.string.second);
        cycleOnText.setText(s);

        n = widgetGroup.getCycleOff();

        s = getString(R.string.offoff) + ": " + String.valueOf(n) + " " + getString(R.string.second);
        cycleOffText.setText(s);

    }



    /**
     * Removes the stored group and returns to the group list. deferSave keeps onDestroy from
     * writing a screenshot and saving the group again after it has been deleted.
     */
    public void deleteGroup() {
        AppUtils.removeGroup(appContext, widgetGroup.getRef());
        deferSave = true;

        AppUtils.sendMessage(appContext, "PhoneActivity", "Message", "showsetwidgetgroups");
    }


    public void confirmDeleteGroup() {

        activeDialog = new MaterialDialog(dialogContext)
                .setTitle(R.string.deletewidgetgroup)
                .setMessage(R.string.deletewidgetgrouptip)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteGroup();
                        activeDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activeDialog.dismiss();
                    }
                });
        activeDialog.show();

    }

    /**
     * The type, "round" or "square", only takes effect when the panel has not been initialized
     * yet; in that case the layout's items are loaded and the first one becomes the current
     * widget. In every case, the group is snapshotted for undo, saved and reloaded.
     */
    private void setLayoutType(String type) {

        saveGroupData(true);
        saveGroupData(true);
        if (!widgetPanel.isInitialized()) {
            widgetPanel.loadItems(appContext, type);

            widgetList =  widgetPanel.getItems();
            currentWidget = widgetList.get(0);
        }
        saveGroup();
        reloadGroup();
    }

    /**
     * Captures the group's serialized data as the undo point for the next edit, and shows the undo
     * snackbar when displayTab is true.
     */
    private void saveGroupData(Boolean displayTab) {

        groupData = widgetGroup.getData(appContext);
        if (displayTab) showGroupSnackbar();

    }

    private void showGroupSnackbar() {


        showSnackbar("itempageset", rootView);
    }

    /**
     * Undo path: rebuilds the group from the groupData snapshot, saves it, and refreshes every
     * view that shows group state.
     */
    private void createGroup() {

        widgetGroup = new SmartGroup(appContext, "", groupData, true);
        saveGroup();
        reloadGroup();
        updateBackgroundVisibility();
        updateSettingTexts();
        updateBackgroundImage();
    }

    /**
     * Previews the alpha while dragging without saving it; progress 0..100 maps to 0..255, so 50
     * gives 127.5, which is set as 127.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (ready) {
            alphaValue = progress;
            float alpha = (float) progress / 100 * 255;
            backgroundImage.setImageAlpha((int) alpha);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Persists the alpha only when the drag ends, so a single save and a single screenshot follow
     * each gesture.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (ready) {
            float alpha = (float) alphaValue / 100 * 255;
            widgetGroup.setAlpha(alphaValue);
            widgetGroup.save(appContext);
            backgroundImage.setImageAlpha((int) alpha);
            scheduleScreenshot();
        }
    }

    /**
     * Removes the current widget from the panel, saves, reloads, and goes back to the background
     * panel with an undo snackbar.
     */
    public void deleteCurrentWidget() {
        AppUtils.logDebug(PhoneActivity.appContext, logTag, "deleteWidget ref", currentWidget.getRef());
        widgetPanel.removeIcon(appContext, currentWidget.getRef(), true);
        saveWidgetList();
        widgetList =  widgetPanel.getItems();
        reloadGroup();

        showBackgroundPanel();
        showGroupSnackbar();
    }


    /**
     * The color picker starts from the widget's current color. Only the positive button applies a
     * color: it is converted with AppUtils.toColor, saved through saveGroupRef, and the settings
     * panel is rebuilt so it shows the new color.
     */
    public void pickWidgetColor() {

        int initialColor = currentWidget.getColor();

        String colorTitle = getString(R.string.widgetcolor);

        com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(appContext)
                .setTitle(colorTitle)
                .initialColor(initialColor)
                .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                        currentWidget.setColor(AppUtils.toColor(selectedColor));
                        saveGroupRef(false);
                        inflateWidgetSettings();

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    /**
     * Unlike the widget color picker, this dialog always starts from white; the chosen color is
     * passed to setBackgroundColor, which combines it with the current background.
     */
    public void pickBackgroundColor() {
        String title = getString(R.string.backgroundcolor);

        com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(appContext)
                .setTitle(title)
                .initialColor(Color.WHITE)
                .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        setBackgroundColor(AppUtils.toColor(selectedColor));
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }


    /**
     * When the list holds exactly 25 items a toast is shown instead. Otherwise the group's ref is
     * stored as "parentgroupref" and the icon editor is opened with a freshly generated icon ref.
     */
    private void addWidget() {
             if (widgetList.size() == 25) {
                AppUtils.showToast(appContext, R.string.toomanywidgets);
            } else {
                AppUtils.setPreference(appContext, "parentgroupref", widgetGroup.getRef());
               AppUtils.startActivityWithExtras(appContext, EditIconActivity.class, "iconref", newIconRef(), "action", "addwidget");
            }

    }

    /**
     * Binds the add button and the list. The fab is bound here because showSnackbar and the panel
     * switches hide and show it.
     */
    public void bindViews(View view) {

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWidget();
            }
        });

        widgetListView = (ListView) view.findViewById(R.id.widgetlist);

        ImageView bitmapImage = (ImageView) view.findViewById(R.id.lineicon);
        bitmapImage.setImageBitmap(AppUtils.loadBitmap(appContext, "icone"));
    }

    private void showBehaviourHelp() {
        activeDialog = new MaterialDialog(dialogContext)
                .setTitle(R.string.behaviour)
                .setMessage(R.string.behaviourtip)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activeDialog.dismiss();
                    }
                });
        activeDialog.show();
    }

    View.OnClickListener undoListener;

    /**
     * Only the "itempageset" action has a restore step: the group is recreated from the groupData
     * snapshot taken before the edit.
     */
    public void handleUndo() {


        if (pendingAction.equals("itempageset")) {
            createGroup();
        } else if (pendingAction.equals("deleteSwipe")) {

        }
    }

    /**
     * Records the action for handleUndo and shows a long snackbar with an undo button. The fab is
     * hidden so it does not overlap the snackbar and comes back after 3 seconds unless
     * suppressHide is set.
     */
    public void showSnackbar(String action, View view) {
        Snackbar snackbar;
        String message = "";
        pendingAction = action;
        // The group snackbar has an empty message, so only the undo action is shown.
        if (pendingAction.equals("itempageset")) {

            message = "";
        } else if (pendingAction.equals("deleteSwipe")) {
            message = appContext.getString(R.string.swipedeleted);
        }

        snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, undoListener);
        snackbar.getView();

        snackbar.show();

        fab.hide();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!suppressHide) {
                    fab.show();
                }
            }
        }, 3000);
    }

    /**
     * Opens the settings panel for currentWidget and keeps its option flag in widgetOption.
     */
    public void showWidgetSettingPanel() {

        showWidgetSettings();

        widgetOption = currentWidget.getOption();

    }


    /**
     * Visibility is changed on the panel's copy of the icon, matched by ref, and the preview is
     * then rebuilt.
     */
    public void setWidgetVisibility(AutoSizeHelper item, Boolean visible) {
        AppUtils.logDebug(appContext, logTag, "setWidgetVisibility", item.getRef());

        widgetPanel.setIconVisibility(appContext, item.getRef(), visible);
        refreshPreview();
    }

    /**
     * Each show method makes exactly one of the three settings panels visible, sets editingWidget,
     * and records the new panelState for the back key.
     */
    public void showBackgroundPanel() {
        backgroundSettingsLayout.setVisibility(View.VISIBLE);
        behaviourLayout.setVisibility(View.GONE);
        widgetSettingLayout.setVisibility(View.GONE);

        editingWidget = false;
        updateBackgroundVisibility();

        fab.show();
        panelState = "background";
    }

    public void showBehaviourPanel() {
        fab.hide();
        backgroundSettingsLayout.setVisibility(View.GONE);
        behaviourLayout.setVisibility(View.VISIBLE);
        widgetSettingLayout.setVisibility(View.GONE);

        editingWidget = false;

        updateSettingTexts();
        panelState = "behaviour";
    }


    /**
     * Takes an undo snapshot without showing a snackbar, then builds the widget-specific settings
     * and enables touch positioning through editingWidget.
     */
    public void showWidgetSettings() {
        AppUtils.logMessage(logTag, "showwidgetsetting", "showwidgetsetting");
        fab.hide();
        saveGroupData(false);
        inflateWidgetSettings();

        widgetSettingLayout.setVisibility(View.VISIBLE);
        backgroundSettingsLayout.setVisibility(View.GONE);
        behaviourLayout.setVisibility(View.GONE);

        editingWidget = true;

        // the move controls are only offered when no predefined layout is active
        if (!widgetGroup.isLayoutEnabled(appContext)) {
            widgetLabelPanel.setVisibility(View.VISIBLE);
        } else {
            widgetLabelPanel.setVisibility(View.GONE);
        }
        updateLocationLabels();
        panelState = "widgetsettinglayout";
    }

    /**
     * Keeps the two switches in sync with the group. A predefined layout enabled offers the round
     * and square choices and hides the group size buttons; with no layout, the opposite buttons
     * are shown.
     */
    private void updateBackgroundVisibility() {

        backgroundSwitch.setChecked(widgetGroup.isBackgroundEnabled());

        if (widgetGroup.isBackgroundEnabled()) {
            backgroundSetLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundSetLayout.setVisibility(View.GONE);
        }

        layoutSwitch.setChecked(widgetGroup.isLayoutEnabled(appContext));

        if (widgetGroup.isLayoutEnabled(appContext)) {
            roundButton.setVisibility(View.VISIBLE);
            squareButton.setVisibility(View.VISIBLE);
            groupSizeUpButton.setVisibility(View.GONE);
            groupSizeDownButton.setVisibility(View.GONE);
        } else {
            roundButton.setVisibility(View.GONE);
            squareButton.setVisibility(View.GONE);
            groupSizeUpButton.setVisibility(View.VISIBLE);
            groupSizeDownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The size is cast to int, so a fractional size is shown truncated.
     */
    private void updateLocationLabels() {
        AppUtils.logValue(appContext, logTag, "updateLocationInfo", currentWidget.getX());

        String s = getString(R.string.size) + " : " + String.valueOf((int)currentWidget.getSize());
        sizeText.setText(s);

        s = "X : " +  String.valueOf(currentWidget.getX());
        xText.setText(s);

        s = "Y : " + String.valueOf(currentWidget.getY());
        yText.setText(s);
    }

    /**
     * Rebuilds the preview from the panel and adds the view only when the list has items. The
     * drawing cache is switched on here so the later screenshot can read the layout.
     */
    public void refreshPreview() {

        moveLayout.removeAllViews();
        photoLayout.setDrawingCacheEnabled(true);

        if (!widgetList.isEmpty()) {

            moveLayout.addView(widgetPanel.createView(appContext));
        }

        if (skipSave) {
           skipSave = false;
        } else {
            scheduleScreenshot();
        }
    }

    /**
     * Debounces screenshots. Each call stores a new ref in "lastSaveScreenshot", and after 1500 ms
     * a capture happens only if that ref is still the latest. For example, calls at 0 ms and 500
     * ms lead to a single capture at 2000 ms, since the first run finds a newer ref.
     */
    private void scheduleScreenshot() {
        AppUtils.logDebug(appContext, logTag, "saveScreenShot", "saveScreenShot");

        final String ref = AppUtils.generateRef();
        AppUtils.setPreference(appContext, "lastSaveScreenshot", ref);
        screenshotPending = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if ((ref.equals(AppUtils.getPreference(appContext, "lastSaveScreenshot", ""))) & screenshotPending) {
                    captureScreenshot();
                }
            }
        }, 1500);
    }

    /**
     * Any exception during the capture is printed and the previous screenshot is kept;
     * screenshotPending is cleared either way, so the next save does not retry it.
     */
    private void captureScreenshot() {

        try {

            // The cache is turned on for each capture, as an edit without a refreshPreview finds
            // it off. The cached view is scaled to 256x256, then the cache is turned off.
            photoLayout.setDrawingCacheEnabled(true);
            screenshot = photoLayout.getDrawingCache();
            screenshot = AppUtils.resizeBitmap(appContext, screenshot, 256, 256);

            photoLayout.setDrawingCacheEnabled(false);

            AppUtils.logDebug(appContext, logTag, "saveScreenShot4", "saveScreenShot");
        } catch (Exception e) {
            e.printStackTrace();
        }
        screenshotPending = false;
    }

    /**
     * Captures at once if a delayed capture is still pending, so the file reflects the latest
     * edit. It then writes the PNG named after currentGroupRef, stores the bitmap in the group and
     * saves it; nothing is written while screenshot is still null.
     */
    private void saveScreenshotToDisk() {
        AppUtils.logDebug(appContext, logTag, "SavescreenshottoDisk", "SavescreenshottoDisk");
        if (screenshotPending) {
            captureScreenshot();
        }
        if (screenshot != null) {

            String filepath = getString(R.string.widgetgroupspath) + appContext.getString(R.string.widgetgroup) + currentGroupRef + ".png";

            AppUtils.saveBitmap(screenshot, filepath);

            widgetGroup.saveScreenshot(screenshot);

            saveGroup();
        }
        AppUtils.logDebug(appContext, logTag, "SavescreenshottoDisk2", "SavescreenshottoDisk");
    }


    public void saveGroup() {

        widgetGroup.save(appContext);
    }



    /**
     * The group stores the panel's icon list, so it must be refreshed with setIconList before
     * every save that follows an icon change.
     */
    public void saveWidgetList() {
        widgetGroup.setIconList(widgetPanel);
        saveGroup();
    }

    /**
     * Loads the widget the editor produced. If it has the same ref as the current widget, the
     * current widget's settings are carried over to it, so editing the icon keeps them. The panel
     * is then saved with a forced update and the settings view is rebuilt.
     */
    public void onWidgetAdded() {
        AutoSizeHelper newWidget = AppUtils.loadCurrentWidget(appContext);

        Boolean newItem = true;
        if (currentWidget != null) {
            if (newWidget.getRef().equals(currentWidget.getRef())) {
                newItem = false;

                newWidget.setSettings(currentWidget.getSettings());
            }
        }

        currentWidget = newWidget;

        saveGroupRef(true);

        inflateWidgetSettings();
    }


    /**
     * Saves the current widget into the panel and then into the group. The list is refreshed and
     * the group reloaded, which replaces the panel object with the one read back from storage.
     */
    public void saveGroupRef(Boolean forceUpdate) {
        widgetPanel.saveIcon(appContext, currentWidget, forceUpdate);
        saveWidgetList();
        widgetList =  widgetPanel.getItems();
        reloadGroup();

    }

    /**
     * Reads the "currentWidgetGroup" preference. A value starting with "-1;" is a saved group ref
     * and is loaded directly. Otherwise only the part before the first comma is used: "emptygroup"
     * creates a new group, and any other value is loaded as a preset.
     */
    public void loadCurrentGroup() {
        currentGroupRef = AppUtils.getPreference(appContext, "currentWidgetGroup", "");
        AppUtils.logMessage(logTag, "getIconList currentWidgetGroup", currentGroupRef);

        if (currentGroupRef.startsWith("-1;")) {
            widgetGroup = AppUtils.loadSmartGroup(appContext, currentGroupRef, true);

            widgetPanel = widgetGroup.getIconList();

            widgetList =  widgetPanel.getItems();
            if (!widgetList.isEmpty()) {
                widgetPanel.refreshIcons(appContext);
            }

        } else {
            currentGroupRef = currentGroupRef.split(",")[0];
            if (currentGroupRef.equals("emptygroup")) {
                // createEmptyGroup stores a "-1;" ref in the preference, so later reloads of this
                // group take the first branch.
                createEmptyGroup();


                widgetPanel = widgetGroup.getIconList();
                widgetList =  widgetPanel.getItems();
                if (!widgetList.isEmpty()) {
                    widgetPanel.refreshIcons(appContext);
                }

            } else {
                loadGroupPreset(currentGroupRef);
            }
        }
    }

    /**
     * Icon refs are the fixed iconRefPrefix followed by ";" and a generated ref, giving three or
     * more ";"-separated parts.
     */
    public String newIconRef() {
        String ref = iconRefPrefix + ";" + AppUtils.generateRef();
        AppUtils.logDebug(appContext, logTag, "getNewIconRef", ref);

        return ref;
    }


    /**
     * A stored alpha of 0 or below hides the background image and sets the seek bar to the negated
     * value; for example, -60 gives a hidden image with the bar at 60. Setting the progress before
     * ready is true does not trigger the preview or a save.
     */
    private void updateBackgroundImage() {

        faceImage.setImageBitmap(widgetGroup.getFaceImage(appContext));

        backgroundImage.setImageBitmap(widgetGroup.getBackgroundImage(appContext));
        float alpha = ((float) widgetGroup.getAlpha() / 100) * 255;

        if (alpha > 0) {
            backgroundImage.setImageAlpha((int) alpha);
            alphaSeekBar.setProgress(widgetGroup.getAlpha());
        } else {
            backgroundImage.setImageAlpha(0);
            alphaSeekBar.setProgress(-widgetGroup.getAlpha());
        }
        AppUtils.logValue(appContext, logTag, "firstBgdSet", firstBackgroundSet);

        scheduleScreenshot();


    }

    /**
     * This path removes the widget through AppUtils.deleteWidget instead of through the panel,
     * then reloads the group from storage so the preview reflects the deletion.
     */
    public void confirmDeleteWidget() {

        activeDialog = new MaterialDialog(dialogContext)
                .setTitle(R.string.deletewidget)
                .setMessage(R.string.deletewidgettip)
                .setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.deleteWidget(appContext, currentWidget);
                        reloadGroup();

                        activeDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activeDialog.dismiss();
                    }
                });
        activeDialog.show();
    }

    @Override
    public boolean onLongClick(View v) {

        return false;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Creates a new group with a generated "-1;" ref and makes it current through the preference.
     * The initial data uses "::key::value::key::" fields, leaves most values empty, and lists the
     * group's own ref in panelsRefList. An empty IconList is attached before the first save, and
     * the screenshot is written at once.
     */
    public void createEmptyGroup() {
        currentGroupRef = "-1;" + AppUtils.generateRef();
        AppUtils.setPreference(appContext, "currentWidgetGroup", currentGroupRef);

        String newPanelref = currentGroupRef;

        AppUtils.logDebug(appContext, logTag, "newItemPanelSet newPanelref", newPanelref);

        String data = "::ref::1::ref::" +
                "::alphabackground::100::alphabackground::\n" +
                "::face::::face::\n" +

                "::starred::::starred::\n" +
                "::firstsave::::firstsave::\n" +
                "::lastsave::::lastsave::\n" +
                "::currentfilterslist::::currentfilterslist::\n" +

                "::background::::background::" +

                "::panelsRefList::" + newPanelref + "::panelsRefList::\n" +
                "::panellistdata::::panellistdata::\n" +

                "::subpanellistdata::::subpanellistdata::";


        widgetGroup = new SmartGroup(appContext, newPanelref, data, true);

        IconList panel = new IconList(true, newPanelref);

        widgetGroup.setIconList(panel);
        widgetGroup.save(appContext);

        AppUtils.logDebug(appContext, logTag, "newItemPanelSet getWigetGroupData", widgetGroup.getData(appContext));

        AppUtils.saveGroup(appContext, widgetGroup, true);
        scheduleScreenshot();
        saveScreenshotToDisk();
    }

    /**
     * Loads a preset group, makes its ref current, fills the panel with the preset's items and
     * selects the first one. A preset with no items makes widgetList.get(0) throw
     * IndexOutOfBoundsException. The group is then saved and its screenshot written at once.
     */
    public void loadGroupPreset(String presetNumber) {
        widgetGroup = AppUtils.loadPresetGroup(presetNumber);
        currentGroupRef = widgetGroup.getRef();

        AppUtils.setPreference(appContext, "currentWidgetGroup", currentGroupRef);
        AppUtils.logDebug(appContext, logTag, "newItemPanelSetfromPreset currentWidgetGroup", currentGroupRef);

        widgetPanel = widgetGroup.getIconList();
        widgetList =  widgetPanel.getItems();

        widgetPanel.loadItems(appContext, "");
        widgetList =  widgetPanel.getItems();
        currentWidget = widgetList.get(0);

        AppUtils.logValue(logTag, "newItemPanelSetfromPreset WidgetsList.size()", widgetList.size());

        widgetGroup.save(appContext);

        AppUtils.saveGroup(appContext, widgetGroup, true);
        scheduleScreenshot();

        saveScreenshotToDisk();
    }

    /**
     * Clears the "ShowSavePanelSetOn" flag each time the fragment comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppUtils.logDebug(appContext, logTag, "SetPieFragment", "onResume");
        AppUtils.setPreferenceFlag(appContext, "ShowSavePanelSetOn", false);
    }



    /**
     * Writes the final screenshot and group unless the group was deleted, then unregisters the
     * receiver registered in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!deferSave) saveScreenshotToDisk();
        AppUtils.logDebug(appContext, logTag, "SetWidgetsFragment", "onDestroy");
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(messageReceiver);
    }



    /**
     * With both face sources present, the user picks one in a dialog. With only one, a one-time
     * intro dialog is shown first; its OK button sets "onfacesourcedialogshown", so later taps
     * open the picker directly.
     */
    private void chooseFaceSource() {

        AppUtils.logValue(appContext, logTag, "BeautifulWatches", AppUtils.hasAsset(appContext, "BeautifulWatches"));
        AppUtils.logValue(appContext, logTag, "BeautifulWatches/preview", AppUtils.hasAsset(appContext, "BeautifulWatches/preview"));
        AppUtils.logValue(appContext, logTag, "Facer",  AppUtils.hasAsset(appContext, "Facer"));

        if (AppUtils.hasAsset(appContext, "BeautifulWatches/preview") & AppUtils.hasAsset(appContext, "Facer")){
            AppUtils.logDebug(appContext, logTag, "startFacePicker1", "startFacePicker");


            activeDialog = new MaterialDialog(dialogContext)
                    .setTitle(R.string.selectsource)
                    .setMessage(R.string.selectsourcetip)
                    .setPositiveButton(R.string.watchmaker, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.startActivityWithExtras(appContext, SelectFaceBackgroundActivity.class, "ref", widgetGroup.getRef(), "source", "watchmaker");


                            activeDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.facer, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.startActivityWithExtras(appContext, SelectFaceBackgroundActivity.class, "ref", widgetGroup.getRef(), "source", "facer");

                            activeDialog.dismiss();
                        }
                    });
            activeDialog.show();
        } else if (AppUtils.hasAsset(appContext, "BeautifulWatches/preview") ) {
            AppUtils.logDebug(appContext, logTag, "startFacePicker2", "startFacePicker");


            if (!AppUtils.getPreferenceFlag(appContext, "onfacesourcedialogshown", false)) {
                activeDialog = new MaterialDialog(dialogContext)
                        .setTitle(R.string.facepreview)
                        .setMessage(R.string.facepreviewwatchmaker)
                        .setPositiveButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.startActivityWithExtras(appContext, SelectFaceBackgroundActivity.class, "ref", widgetGroup.getRef(), "source", "watchmaker");

                                AppUtils.setPreferenceFlag(appContext, "onfacesourcedialogshown", true);
                                activeDialog.dismiss();
                            }
                        });
                activeDialog.show();
            } else {
                AppUtils.startActivityWithExtras(appContext, SelectFaceBackgroundActivity.class, "ref", widgetGroup.getRef(), "source", "watchmaker");


            }
        } else if (AppUtils.hasAsset(appContext, "Facer")) {
            AppUtils.logDebug(appContext, logTag, "startFacePicker3", "startFacePicker");

            if (!AppUtils.getPreferenceFlag(appContext, "onfacesourcedialogshown", false)) {
                activeDialog = new MaterialDialog(dialogContext)
                        .setTitle(R.string.facepreview)
                        .setMessage(R.string.facepreviewfacer)
                        .setPositiveButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.startActivityWithExtras(appContext, SelectFaceBackgroundActivity.class, "ref", widgetGroup.getRef(), "source", "facer");

                                AppUtils.setPreferenceFlag(appContext, "onfacesourcedialogshown", true);
                                activeDialog.dismiss();
                            }
                        });
                activeDialog.show();

            } else {
                AppUtils.startActivityWithExtras(appContext, SelectFaceBackgroundActivity.class, "ref", widgetGroup.getRef(), "source", "facer");
            }
        }
    }

    /**
     * Opens the background picker for this group. The chosen file comes back through the
     * "updatebackground" broadcast, which calls setBackgroundFile.
     */
    private void chooseBackgroundSource() {

        AppUtils.startActivityWithExtras(appContext, SelectBackgroundActivity.class, "ref", widgetGroup.getRef());

        AppUtils.logValue(appContext, logTag, "startSwappBackground", AppUtils.getPreferenceValue(appContext, "savedBackgrounds", true));



    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logDebug(appContext, logTag, "SetWidgetsFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.logDebug(appContext, logTag, "SetWidgetsFragment", "onStop");
    }
}
