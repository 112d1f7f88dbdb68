/*
 * Tests the wand dialog opened from PhoneActivity's toolbar and the Camera screen. They check the
 * stored flag FirstFaceColorAnalysedone and whether the shadow camera was released. camera reads
 * the CameraPreview's private field by reflection.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.velvenex.face.link.hue.Camera;
import com.velvenex.face.link.hue.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * PhoneActivity's wand button (the face colour scan, then the camera's colour grid) and the Camera
 * screen. Robolectric's camera stands in for the device's; it has no surface, so no preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceColorsTest {

    @Before
    public void clearBroadcasts() throws Exception {
        StartTest.clearLocalBroadcasts();
    }

    static Dialog wand(PhoneActivity phone) {
        Toolbar toolbar = phone.findViewById(R.id.my_awesome_toolbar);
        // The wand is the toolbar menu item with id 0; idling afterwards lets the dialog show
        // before getLatestDialog reads it.
        toolbar.getMenu().performIdentifierAction(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The camera a preview holds, null when it holds none. */
    static android.hardware.Camera camera(CameraPreview preview) throws Exception {
        // The field "camera" is private, so setAccessible is needed before get.
        Field camera = CameraPreview.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (android.hardware.Camera) camera.get(preview);
    }

    @Test
    public void cancelStopsTheColourScan() throws Exception {
        WatchFacesTest.writeFace("a.xml", "<Watch />");
        WatchFacesTest.writeFace("b.xml", "<Watch />");
        Dialog scan = wand(CollectionsTest.phoneActivity());
        scan.findViewById(R.id.bouton2).performClick();
        scan.findViewById(R.id.bouton1).performClick();
        // After bouton2 and then bouton1, a second of looper time passes and the flag must still
        // be unset.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(FaceUtils.getBoolean("FirstFaceColorAnalysedone", false));
    }

    @Test
    public void colourGridGivesTheCameraBackAndTakesItAgainWhenTheAppReturns() throws Exception {
        ActivityController<PhoneActivity> phone = WatchFacesTest.phone();
        // With the flag already set, the wand opens the colour grid with its camera preview
        // instead of the scan.
        FaceUtils.putBoolean("FirstFaceColorAnalysedone", true);
        CameraPreview preview = wand(phone.get()).findViewById(R.id.cameraPreview1);
        android.hardware.Camera first = camera(preview);
        // After a full pause, stop, start and resume cycle, the first camera must be released and
        // the preview must hold one that is not released.
        phone.pause().stop().start().resume();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(shadowOf(camera(preview)).isReleased());
    }

    @Test
    public void cameraScreenGivesTheCameraBackWhenLeftBeforeGo() throws Exception {
        ActivityController<Camera> screen = Robolectric.buildActivity(Camera.class).setup();
        android.hardware.Camera camera = camera((CameraPreview) screen.get().findViewById(R.id.cameraPreview1));
        // Pausing and stopping the screen must release the camera its preview held.
        screen.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cameraScreenDownBeforeGoKeepsTheScreen() {
        Camera screen = Robolectric.buildActivity(Camera.class).setup().get();
        // The down button must leave the screen open.
        screen.findViewById(R.id.down).performClick();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void colourScanWithNoFacesFinishes() throws Exception {
        // No face files are written, so the scan has nothing to analyse and must set the flag
        // within a second.
        Dialog scan = wand(CollectionsTest.phoneActivity());
        scan.findViewById(R.id.bouton2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(FaceUtils.getBoolean("FirstFaceColorAnalysedone", false));
    }
}
