/*
 * Shows the swipe directions of the current swipe area as rotated arrows, and lets the user add a
 * gesture on any direction that is still free. onCreate reads the "type" extra, loads the area and
 * its gestures, and takes the area's angle as the base. loadIcons then places six arrows: each one
 * is greyed when hasSwipe finds a gesture with its slot and group, and a tap on a free arrow calls
 * addSwipe. addSwipe either hands the gesture to the icon editor or stores it straight into the
 * area, then closes the screen.
 */
package com.velvenex.face.smartwearapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvenex.face.link.model.SwipeArea;
import com.velvenex.face.link.model.SwipeGesture;
import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;

public class SelectSwipeAngleType extends Activity {

    public static Context appContext;
    public static Context activity;
    SwipeArea screen;
    ArrayList<SwipeGesture> gestures;
    /**
     * Rotation in degrees taken from the swipe area. The angled arrows are offset from it by the
     * "swipedeltaangle" preference, which defaults to 45.
     */
    int baseAngle;
    int leftAngle;
    int centerAngle;
    int rightAngle;
    /**
     * Grid slots written into new gestures: 0 for front, 1 and -1 for the angled arrows, and 2 and
     * -2 for the lateral ones. loadIcons assigns them before any click handler can read them.
     */
    int rightSlot;
    int frontSlot;
    int leftSlot;
    int lateralLeftSlot;
    int lateralRightSlot;

    String swipeType;
    MaterialDialog dialog;

    private String logTag = SelectSwipeAngleType.class.getSimpleName();
    /**
     * Arrow i2 uses the second group on the front slot; every other arrow uses the first group.
     */
    int firstGroup = 1;
    int secondGroup = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getBaseContext();
        activity = this;

        setContentView(R.layout.select_swipe_angle);

        swipeType = getIntent().getExtras().getString("type");

        screen = AppUtils.getCurrentSwipeArea(appContext);
        gestures = screen.getItems();

        baseAngle = screen.computeAngle();

        loadIcons();

        //Show intro dialog
        showIntroDialog();
    }

    private void showIntroDialog() {
        // The dialog is shown only while "initswipemessagedone" is false. Pressing OK sets the
        // flag, so the dialog is not shown again after that.
        if (!AppUtils.getBooleanPref(appContext, "initswipemessagedone", false)) {
            dialog = new MaterialDialog(activity)
                    .setTitle(R.string.newswipe)
                    .setMessage(R.string.newswipetip )
                    .setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            AppUtils.putBooleanPref(appContext, "initswipemessagedone", true);
                        }
                    });

            dialog.show();
        }
    }

    /**
     * Checks every gesture without stopping early, and returns true if any gesture has both the
     * given group and the given slot. With no gestures it returns false. Example: a gesture in
     * group 1, slot 0 makes (0, 1) taken while (0, 2) stays free.
     */
    private Boolean hasSwipe(int gridSlot, int group) {
        Boolean hasGesture = false;
        boolean matches;
        for (SwipeGesture g : gestures) {
            matches = true;
            matches &= g.getGroup() == group;
            matches &= g.getGridSlot() == gridSlot;
            hasGesture = matches ? true : hasGesture;
        }
        return hasGesture;
    }

    /**
     * Builds a gesture with the area's position type and sets its slot and group. With "normal",
     * the gesture is stored as the new swipe and the icon editor opens with action "newswipe". Any
     * type other than "normal" or "defgrid" only closes the screen.
     */
    public void addSwipe(int gridSlot, int group) {
        SwipeGesture newGesture = new SwipeGesture(screen.getPositionType(),null);
        newGesture.setGridSlot(gridSlot);
        newGesture.setGroup(group);

        if (swipeType.equals("normal")) {
            AppUtils.setNewSwipe(appContext, newGesture);
            AppUtils.startActivityWithExtras(appContext,EditIconActivity.class , "iconref", screen.getType(), "action", "newswipe");
        }
        else if (swipeType.equals("defgrid")){
            // "defgrid": the gesture gets the current icon, is added to the screen, and the screen
            // replaces its stored entry under "0".
            newGesture.setIcon(AppUtils.getCurrentIcon(appContext));
            screen.addItem(newGesture);
            AppUtils.saveSwipeArea(appContext, screen);
        }

        finish();
    }

    public void loadIcons() {

        // Each arrow has a light-grey tinted copy, which is shown when its direction is already
        // taken.
        Bitmap shortArrow = AppUtils.loadDrawableBitmap(appContext, "swipearrowshort");
        Bitmap shortArrowTaken = AppUtils.tintBitmap(appContext, shortArrow, Color.LTGRAY);

        Bitmap secondGroupArrow = AppUtils.loadDrawableBitmap(appContext, "swipearrow2");
        Bitmap secondGroupArrowTaken = AppUtils.tintBitmap(appContext, secondGroupArrow, Color.LTGRAY);

        Bitmap lateralArrow = AppUtils.loadDrawableBitmap(appContext, "swipearrowlateral");
        Bitmap lateralArrowTaken = AppUtils.tintBitmap(appContext, lateralArrow, Color.LTGRAY);

        Bitmap lateralLeftArrow = AppUtils.loadDrawableBitmap(appContext, "swipearrowlateralleft");
        Bitmap lateralLeftArrowTaken = AppUtils.tintBitmap(appContext, lateralLeftArrow, Color.LTGRAY);


            // The two front arrows point along the base angle and use slot 0, in different groups.
            centerAngle = baseAngle;
            frontSlot = 0;
            ImageView i1 = (ImageView) findViewById(R.id.i1);
            if (hasSwipe(frontSlot, firstGroup))
                i1.setImageBitmap(shortArrowTaken);
            else
                i1.setImageBitmap(shortArrow);
            i1.setRotation(centerAngle);
            i1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked again on each tap, so a taken arrow ignores clicks even though it
                    // keeps its listener.
                    if (!hasSwipe(frontSlot, firstGroup))
                        addSwipe(frontSlot, firstGroup);
                }
            });

            ImageView i2 = (ImageView) findViewById(R.id.i2);
            if (hasSwipe(frontSlot, secondGroup))
                i2.setImageBitmap(secondGroupArrowTaken);
            else
                i2.setImageBitmap(secondGroupArrow);
            i2.setRotation(centerAngle);
            i2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasSwipe(frontSlot, secondGroup))
                    addSwipe(frontSlot, secondGroup);
                }
            });

            // Example: a base angle of 20 with the default delta of 45 gives -25, which wraps to
            // 335.
            leftAngle = baseAngle - AppUtils.getIntPref(appContext, "swipedeltaangle", 45);
            if (leftAngle < 0)
                leftAngle += 360;
            // The arrow rotated by leftAngle writes slot 1; the arrow rotated by rightAngle writes
            // slot -1.
            rightSlot = 1;
            ImageView i3 = (ImageView) findViewById(R.id.i3);
            if (hasSwipe(rightSlot, firstGroup))
                i3.setImageBitmap(shortArrowTaken);
            else
                i3.setImageBitmap(shortArrow);
            i3.setRotation(leftAngle);
            i3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasSwipe(rightSlot, firstGroup))
                    addSwipe(rightSlot, firstGroup);
                }
            });

            // Example: a base angle of 330 gives 375, which wraps to 15. The test is > 360, so
            // exactly 360 is kept, and as a view rotation it looks the same as 0.
            rightAngle = baseAngle + AppUtils.getIntPref(appContext, "swipedeltaangle", 45);
            if (rightAngle > 360)
                rightAngle -= 360;
            leftSlot = -1;
            ImageView i4 = (ImageView) findViewById(R.id.i4);
            if (hasSwipe(leftSlot, firstGroup))
                i4.setImageBitmap(shortArrowTaken);
            else
                i4.setImageBitmap(shortArrow);
            i4.setRotation(rightAngle);
            i4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasSwipe(leftSlot, firstGroup))
                    addSwipe(leftSlot, firstGroup);
                }
            });

            lateralLeftSlot = 2;
            ImageView i5 = (ImageView) findViewById(R.id.i5);
            if (hasSwipe(lateralLeftSlot, firstGroup))
                i5.setImageBitmap(lateralLeftArrowTaken);
            else
                i5.setImageBitmap(lateralLeftArrow);
            // Both lateral arrows keep the base angle. They differ only in drawable and slot: 2
            // here, -2 for i6.
            i5.setRotation(baseAngle);
            i5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasSwipe(lateralLeftSlot, firstGroup))
                    addSwipe(lateralLeftSlot, firstGroup);
                }
            });

            lateralRightSlot = -2;
            ImageView i6 = (ImageView) findViewById(R.id.i6);
            if (hasSwipe(lateralRightSlot, firstGroup))
                i6.setImageBitmap(lateralArrowTaken);
            else
                i6.setImageBitmap(lateralArrow);
            i6.setRotation(baseAngle);
            i6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!hasSwipe(lateralRightSlot, firstGroup))
                    addSwipe(lateralRightSlot,firstGroup);
                }
            });

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The lifecycle callbacks only log events.
        AppUtils.logEvent(appContext, logTag, "SelectDefTouchAreaType", "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.logEvent(appContext, logTag, "SelectDefTouchAreaType", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.logEvent(appContext, logTag, "SelectDefTouchAreaType", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
