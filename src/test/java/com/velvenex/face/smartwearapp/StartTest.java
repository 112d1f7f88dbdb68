/*
 * Runs the app's start-up path under Robolectric with native graphics and checks which screen
 * appears and what it listens to or sends. Helpers stand in for the other device: sends serializes
 * a MessageInfo, and received puts that text in a MessageEvent path delivered straight to a
 * freshly created DataLayerListenerService, then drains the main looper so any posted work runs.
 * LocalBroadcastManager outlives a test in a static, so tests that depend on receivers call
 * clearLocalBroadcasts first. phoneActivityStartedNext, findText and writeScreen are shared with
 * other test classes for reaching PhoneActivity and its views.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.velvenex.face.link.message.MessageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The start as Android runs it: MyApp from the manifest, then the launcher, StartActivity. The
 * first test is also the README's start command: it writes what PhoneActivity's first screen
 * shows to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** The watch's part: its answer, as the phone's DataLayerListenerService receives it. */
    static void watchAnswers(String text) {
        // An answer carries no data, hence the empty string.
        sends(text, "");
    }

    /** A text with its data from the other device, as this side receives it. */
    static void sends(String text, String data) {
        // MyApp.appContext is set when Robolectric creates the manifest's application, before any
        // test body runs.
        received(new MessageInfo(MyApp.appContext, text, data).serialize());
    }

    /** A message from the other device, as this side's DataLayerListenerService receives it. */
    static void received(String message) {
        // The message travels in the path, not in the data, which stays null; every delivered path
        // gets the "$0" suffix.
        final String path = message + "$0";
        // create() runs the service's onCreate, so it is ready before the event is handed to it.
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return null; }
            public String getSourceNodeId() { return "watch"; }
        });
        // Work the service posts to the main thread, such as broadcasts or activity starts, only
        // happens once the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LocalBroadcastManager keeps its first instance (and that test's receivers) in a static. */
    static void clearLocalBroadcasts() throws Exception {
        // mInstance is a private static field, so it is read by reflection and set with a null
        // target; the next getInstance then builds a fresh manager with no leftover receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static PhoneActivity phoneActivityStartedNext() {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // start; building with that intent keeps its extras.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PhoneActivity.class, next).setup().get();
    }

    @Test
    public void firstInstallWaitsForTheWatchThenOpensPhoneActivity() throws IOException {
        // With no stored flags this is a first install, so the screen waits for the watch.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(start.findViewById(R.id.texttip2));
        // Six seconds without an answer must not close the screen.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertFalse(start.isFinishing());

        // The WearInstalled answer finishes StartActivity and starts PhoneActivity.
        watchAnswers("WearInstalled");

        assertTrue(start.isFinishing());
        PhoneActivity phone = phoneActivityStartedNext();
        Toolbar toolbar = phone.findViewById(R.id.my_awesome_toolbar);
        assertEquals("Watch faces", toolbar.getTitle());
        assertTrue(phone.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof WatchFacesFragment);
        // The first install shows a dialog fragment under the empty tag; the direct start in the
        // next test shows none.
        assertNotNull(phone.getFragmentManager().findFragmentByTag(""));
        writeScreen(phone);
    }

    @Test
    public void installDoneOpensPhoneActivityDirectly() {
        // With both flags stored, StartActivity already finishes during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).putBoolean("ShowWelcomeisShown", true).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        PhoneActivity phone = phoneActivityStartedNext();
        assertTrue(phone.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof WatchFacesFragment);
        assertEquals(null, phone.getFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void drawerItemShowsItsScreen() {
        // Only AppInstalled is set here: the drawer must work whether or not the welcome was
        // shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        PhoneActivity phone = phoneActivityStartedNext();
        ViewGroup drawer = phone.findViewById(R.id.drawer);
        TextView settings = findText(drawer, "Settings");
        ((View) settings.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof SettingsFragment);
        assertEquals("Settings", ((Toolbar) phone.findViewById(R.id.my_awesome_toolbar)).getTitle());
    }

    @Test
    public void aClosedPhoneActivityStopsListeningToTheSignal() {
        // Destroying PhoneActivity must unregister its phone state listener, which leaves the
        // event flags at LISTEN_NONE.
        Robolectric.buildActivity(PhoneActivity.class).setup().destroy();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
    }

    @Test
    @Config(shadows = WatchMessagesTest.Sent.class, instrumentedPackages = "com.velvenex.face.link.Receivers")
    public void aClosedInstallScreenNeitherAsksNorAnswersTheWatch() throws Exception {
        // Receivers from earlier tests would otherwise still react to the answer below.
        clearLocalBroadcasts();
        Robolectric.buildActivity(StartActivity.class).setup().destroy();
        // Clearing after destroy counts only what is sent once the screen is gone.
        WatchMessagesTest.Sent.messages.clear();
        // Six seconds is enough time for any pending request to the watch to fire; none may.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(WatchMessagesTest.Sent.texts("StartWear").isEmpty());
        // An answer arriving after destroy must not start any activity.
        watchAnswers("WearInstalled");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(shadows = WatchMessagesTest.Sent.class, instrumentedPackages = "com.velvenex.face.link.Receivers")
    public void aClosedFirstLaunchScreenStopsAskingTheWatch() {
        // Same check for FirstLaunch: once destroyed it sends no further StartWear requests.
        Robolectric.buildActivity(FirstLaunch.class).setup().destroy();
        WatchMessagesTest.Sent.messages.clear();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(WatchMessagesTest.Sent.texts("StartWear").isEmpty());
    }

    @Test
    public void anUpdateDuringTheInstallIsSeen() {
        // Both stored versions are 0.9; after start-up, lastver must read 1.0, the value this
        // build is expected to record.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastver", "0.9").putString("Version", "0.9").commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("1.0", FaceUtils.getString(RuntimeEnvironment.getApplication(), "lastver", ""));
    }

    /**
     * Depth-first search in child order: returns the first TextView whose text equals the given
     * one exactly, or null if none matches.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the screen shows: its title, the texts of its shown views, and a PNG. */
    static void writeScreen(PhoneActivity phone) throws IOException {
        // The path is relative to the working directory; mkdirs changes nothing when the directory
        // already exists.
        File dir = new File("target/start");
        dir.mkdirs();
        View root = phone.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(new File(dir, "PhoneActivity.txt"), "UTF-8")) {
            out.println("Screen: " + phone.getClass().getSimpleName());
            out.println("Title: " + ((Toolbar) phone.findViewById(R.id.my_awesome_toolbar)).getTitle());
            // A fragment must already be in fragment_content, since its class name is read without
            // a null check.
            out.println("Fragment: " + phone.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getClass().getSimpleName());
            out.println("Views:");
            describe(root, "  ", out);
        }
        // The bitmap takes the decor view's laid-out size, so the PNG shows the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "PhoneActivity.png"))) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    static void describe(View view, String indent, PrintWriter out) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are resource ids with an entry name; views with no id get no name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
