package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import com.velvenex.face.link.Overlay.WidgetsService;
import com.velvenex.face.link.model.SlideViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The watch's start-up chain and the slide panel it shows, on a watch configuration. Android's
 * part, creating each service that the app asks for, is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WatchServicesTest {

    @Before
    public void clearLocalBroadcasts() throws Exception {
        StartTest.clearLocalBroadcasts();
    }

    @Test
    public void chainFromSecondLaunchRunsToItsEnd() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.setFlag("isWatchConnected", true);
        FaceUtils.putBoolean(app, "touchareasenabled", true);
        AppHelper.resetPageSets(app);
        MyApp.runSecondLaunch();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Robolectric.buildActivity(LaunchServicesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        List<String> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            started.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }

        assertEquals(Arrays.asList("SendMessageService", "TouchAreasService", "SlideViewService", "LockScreenOverlayService",
                "AppGridViewService", "WidgetsService", "SendMessageService"), started);
        assertTrue(WidgetsService.running);
        assertFalse(AppHelper.getBoolean("LaunchServicesRunning", true));
        assertTrue(MyApp.isPostStarted());
    }

    @Test
    public void aClosedFacePickerNoLongerListens() {
        Robolectric.buildActivity(SelectFaceActivity.class).setup().destroy();
        assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("SelectFaceActivity")));
    }

    @Test
    public void swipeOnTheShownSlidePanelReachesItsHandler() {
        Context app = RuntimeEnvironment.getApplication();
        AppHelper.resetPageSets(app);
        Robolectric.buildService(SlideViewService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        int width = app.getResources().getDisplayMetrics().widthPixels;
        int y = app.getResources().getDisplayMetrics().heightPixels / 2;
        long down = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, width / 2, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, width - 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
