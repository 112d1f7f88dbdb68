/*
 * Follows the watch's start-up chain and the overlays it shows, under the watch qualifier.
 * Robolectric only records the services the app starts, so tests take each recorded intent from
 * the shadow application and create and start that service themselves. Overlays are then read from
 * the WindowManager shadow through windows(). shownWidgets() and slidePage() filter that list, and
 * windows() idles the main looper first so that overlays added by posted work are present.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import com.velvenex.face.link.Overlay.AppGridViewService;
import com.velvenex.face.link.Overlay.GridAppOverlay;
import com.velvenex.face.link.Overlay.LockScreenOverlayService;
import com.velvenex.face.link.Overlay.SlidePanelView;
import com.velvenex.face.link.Overlay.WidgetOverlayView;
import com.velvenex.face.link.Overlay.WidgetsService;
import com.velvenex.face.link.model.SlideViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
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
        // Clears local broadcasts before every test, so receivers registered by services in an
        // earlier test do not react here.
        StartTest.clearLocalBroadcasts();
    }

    @Test
    public void chainFromSecondLaunchRunsToItsEnd() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // isWatchConnected and touchareasenabled choose the branch of the chain that includes
        // TouchAreasService.
        AppUtils.setFlag("isWatchConnected", true);
        FaceUtils.putBoolean(app, "touchareasenabled", true);
        AppHelper.resetPageSets(app);
        MyApp.runSecondLaunch();
        // Three seconds of looper time let the delayed start of LaunchServicesActivity happen, and
        // its recorded intent is then used to build it.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Robolectric.buildActivity(LaunchServicesActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        List<String> started = new ArrayList<>();
        Intent next;
        // Each recorded service intent is taken, created through its class name and started, then
        // the looper is idled so the service can start the next step. For example,
        // "com.velvenex.face.link.Overlay.WidgetsService" is recorded as "WidgetsService". The
        // loop ends when a step starts nothing new.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            started.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }

        // The order is fixed, and SendMessageService appears both first and last.
        assertEquals(Arrays.asList("SendMessageService", "TouchAreasService", "SlideViewService", "LockScreenOverlayService",
                "AppGridViewService", "WidgetsService", "SendMessageService"), started);
        assertTrue(WidgetsService.running);
        // The default passed is true, so reading false shows the flag was written as false when
        // the chain ended.
        assertFalse(AppHelper.getBoolean("LaunchServicesRunning", true));
        assertTrue(MyApp.isPostStarted());

        // the ended chain is not walked again when a service hands on its step later
        FaceUtils.sendLocalMessage(app, "LaunchServicesActivity", "Message", "grid");
        shadowOf(Looper.getMainLooper()).idle();
        // No service may be started after the chain has ended.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void watchActivityClosesOnItsMessage() {
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        // The close message to "WearActivity" must finish WatchActivity.
        FaceUtils.sendLocalMessage(watch, "WearActivity", "Message", "close");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(watch.isFinishing());
    }

    @Test
    public void serviceCheckWithTouchOffGoesOnToTheSlidePanel() {
        Context app = RuntimeEnvironment.getApplication();
        FaceUtils.putBoolean(app, "firststartdone", true);
        AppHelper.resetPageSets(app);
        // Earlier starts are cleared, so the next recorded service is the first one this check
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Robolectric.buildActivity(LaunchServicesActivity.class,
                new Intent(app, LaunchServicesActivity.class).putExtra("action", "checkRunningServices")).setup();
        assertEquals(SlideViewService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void appGridShowsTheWatchFacesInThreeColumns() throws IOException {
        File faces = new File(Environment.getExternalStorageDirectory(), "BeautifulWatches/faces");
        faces.mkdirs();
        // An empty one.xml still counts as a face, so the grid must hold one item.
        new File(faces, "one.xml").createNewFile();
        // a stored style that names no column count
        FaceUtils.putString(RuntimeEnvironment.getApplication(), "gridappstyle", "::type::0::type::::showlabel::1::showlabel::");
        Robolectric.buildActivity(LaunchServicesActivity.class).setup();
        Robolectric.buildService(AppGridViewService.class).create().startCommand(0, 1);
        for (View view : windows()) {
            if (view instanceof GridAppOverlay) {
                assertEquals(1, ((GridView) view.findViewById(R.id.gridView)).getCount());
                // Since the style names no column count, the grid must fall back to three columns.
                assertEquals(3, ((GridView) view.findViewById(R.id.gridView)).getNumColumns());
                return;
            }
        }
        fail("no grid shown");
    }

    @Test
    public void widgetGroupsOpenOnTheLockOverlayStartedAgain() {
        Robolectric.buildActivity(LaunchServicesActivity.class).setup();
        // stopped, then started again in the same process
        Robolectric.buildService(LockScreenOverlayService.class).create().startCommand(0, 1).destroy();
        // The second instance must still open widget groups after the first one was destroyed.
        ServiceController<LockScreenOverlayService> lock = Robolectric.buildService(LockScreenOverlayService.class).create().startCommand(0, 1);

        MyApp.openActivityByName("widgetgroup", "g1");
        assertEquals(1, shownWidgets().size());
        // a tap hides it; another group opens it again
        shownWidgets().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(0, shownWidgets().size());
        MyApp.openActivityByName("widgetgroup", "g2");
        assertEquals(1, shownWidgets().size());
        // Destroyed at the end so the overlay does not stay in the window list.
        lock.destroy();
    }

    static List<View> shownWidgets() {
        List<View> shown = new ArrayList<>();
        for (View view : windows()) {
            // Hidden widget overlays may stay attached to the window manager, so only VISIBLE ones
            // count as shown.
            if (view instanceof WidgetOverlayView && view.getVisibility() == View.VISIBLE) {
                shown.add(view);
            }
        }
        return shown;
    }

    /** The overlay windows on the screen, once the app has handled what it was sent. */
    static List<View> windows() {
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The ShadowWindowManagerImpl returned by Shadow.extract lists the views added through the
        // application's WindowManager.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /** The page that the shown slide panel draws; a redraw makes a new one. */
    static View slidePage() {
        for (View view : windows()) {
            if (view instanceof SlidePanelView) {
                // Returns the pager's first child for the first SlidePanelView found, or null when
                // none is shown; tests compare identities of this page to detect a redraw.
                return ((ViewGroup) view.findViewById(R.id.pager)).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void localWidgetsUpdateRedrawsTheSlidePanel() {
        // Resetting page sets gives the panel pages to draw.
        AppHelper.resetPageSets(RuntimeEnvironment.getApplication());
        Robolectric.buildService(SlideViewService.class).create().startCommand(0, 1);
        View page = slidePage();
        FaceUtils.sendBroadcast(RuntimeEnvironment.getApplication(), "SlideAppView", "Message", "updateLocalWidgets");
        // A different page object shows that updateLocalWidgets rebuilt the panel.
        assertNotSame(page, slidePage());
    }

    @Test
    public void slidePanelStartedAgainRefreshesItsBadgesOnOpen() {
        Context app = RuntimeEnvironment.getApplication();
        AppHelper.resetPageSets(app);
        // The panel is stopped and started again, so the badge refresh on "open" must work on the
        // second instance.
        Robolectric.buildService(SlideViewService.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(SlideViewService.class).create().startCommand(0, 1);
        View page = slidePage();
        FaceUtils.putBoolean(app, "updatebadges", true);
        FaceUtils.sendBroadcast(app, "SlideAppView", "Message", "open");
        assertNotSame(page, slidePage());
    }

    @Test
    public void aClosedFacePickerNoLongerListens() {
        Robolectric.buildActivity(SelectFaceActivity.class).setup().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no registered receiver matches,
        // so the destroyed picker must have unregistered.
        assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("SelectFaceActivity")));
    }

    @Test
    public void swipeOnTheShownSlidePanelReachesItsHandler() {
        Context app = RuntimeEnvironment.getApplication();
        AppHelper.resetPageSets(app);
        Robolectric.buildService(SlideViewService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The swipe runs from x=10 to width-10 at mid-height in three events over 100 ms; on a
        // 320-pixel-wide screen, for example, x goes 10, 160, 310.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int y = app.getResources().getDisplayMetrics().heightPixels / 2;
        long down = SystemClock.uptimeMillis();
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, width / 2, y, 0));
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, width - 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The panel's swipe handler shows that it ran by a 100 ms vibration, recorded by the
        // Vibrator shadow.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
