/*
 * Robolectric tests that drive the real screens through clicks. phoneActivity starts the app past
 * installation. newCollection writes three face files, opens the collections list, creates a
 * collection and picks faces. Each test then checks the list, the picker or the stored label.
 * Local broadcasts are cleared before every test, and idle runs queued main-thread work after
 * clicks so that fragment changes take effect before the assertions.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.velvenex.face.link.model.LabelSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Collections from PhoneActivity's drawer: a new collection, its faces picked, then the list. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    @Before
    public void before() throws Exception {
        // Receivers left registered by earlier tests would otherwise react to this test's
        // broadcasts.
        StartTest.clearLocalBroadcasts();
    }

    /** StartActivity with the install done, then the PhoneActivity it opens. */
    static PhoneActivity phoneActivity() {
        // Both flags are committed synchronously, so StartActivity already reads them during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).putBoolean("ShowWelcomeisShown", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        return StartTest.phoneActivityStartedNext();
    }

    static void idle() {
        // Runs every task already posted to the main looper, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object shownFragment(PhoneActivity phone) {
        return phone.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static Intent nextStarted(Class<?> screen) {
        // Takes the next started activity from the application's queue and fails unless its class
        // is the expected screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Collections, its add button, then the faces at the given tiles of the picker; back in the new collection. */
    static PhoneActivity newCollection(int... tiles) throws IOException {
        // Three minimal faces, a.xml, b.xml and c.xml, each holding only "<watch/>", so the picker
        // has tiles to tap.
        File faces = new File(Environment.getExternalStorageDirectory(), "BeautifulWatches/faces");
        faces.mkdirs();
        for (String face : new String[]{"a.xml", "b.xml", "c.xml"}) {
            new FileWriter(new File(faces, face)).append("<watch/>").close();
        }
        // Starts the app, then clicks the drawer row that holds the text "Collections" (the text's
        // parent) to show the collections list.
        PhoneActivity phone = phoneActivity();
        ((View) StartTest.findText(phone.findViewById(R.id.drawer), "Collections").getParent()).performClick();
        idle();
        assertTrue(shownFragment(phone) instanceof SelectSmartGroupFragment);

        phone.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(shownFragment(phone) instanceof SetSmartGroupFragment);
        // Built from the intent the app started, so the picker gets the same extras it would get
        // on a device.
        SelectFacesforSmartGroupActivity picker = Robolectric.buildActivity(SelectFacesforSmartGroupActivity.class,
                nextStarted(SelectFacesforSmartGroupActivity.class)).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // Tiles are child positions in the grid, e.g. newCollection(0, 2) taps the first and the
        // third tile.
        for (int tile : tiles) {
            grid.getChildAt(tile).findViewById(R.id.image).performClick();
        }
        // The picker's button confirms the selection and leads back to the new collection.
        picker.findViewById(R.id.fab).performClick();
        idle();
        return phone;
    }

    @Test
    public void newCollectionWithTwoFacesIsListed() throws IOException {
        PhoneActivity phone = newCollection(0, 2);
        phone.findViewById(R.id.set).performClick();
        idle();
        assertTrue(shownFragment(phone) instanceof SelectSmartGroupFragment);
        RecyclerView list = phone.findViewById(R.id.TouchrecyclerView);
        // One collection holding two faces: its second icon is shown and its third is hidden.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.icone2).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.icone3).getVisibility());
    }

    @Test
    public void collectionWhoseLastFaceIsRemovedLeavesTheList() throws IOException {
        PhoneActivity phone = newCollection(0);
        RecyclerView faces = phone.findViewById(R.id.recyclerView);
        faces.getChildAt(0).findViewById(R.id.image).performLongClick();
        // The long press asks for confirmation; OK removes the only face, and a collection without
        // faces is not listed.
        StartTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        idle();
        phone.findViewById(R.id.set).performClick();
        idle();
        assertEquals(0, ((RecyclerView) phone.findViewById(R.id.TouchrecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aFaceWhoseNameHoldsAnAddedOnesIsStillOffered() throws IOException {
        // With ab.xml there are four faces; after one is added, the reopened picker must offer the
        // three others.
        WatchFacesTest.writeFace("ab.xml", "<watch/>");
        PhoneActivity phone = newCollection(2);
        phone.findViewById(R.id.add).performClick();
        SelectFacesforSmartGroupActivity picker = Robolectric.buildActivity(SelectFacesforSmartGroupActivity.class,
                nextStarted(SelectFacesforSmartGroupActivity.class)).setup().get();
        assertEquals(3, ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void facesSortedByColourLeaveOutTheAddedOnes() throws IOException {
        PhoneActivity phone = newCollection(0);
        phone.findViewById(R.id.add).performClick();
        for (String face : new String[]{"a.xml", "b.xml", "c.xml"}) {
            // All three faces get coverage 60; one of them is already in the collection, so 2
            // remain listed after the gradient touch.
            FaceUtils.putInt(phone, "TheFaceColorCoverage" + face, 60);
        }
        // the face picker's colour-sorted form, which nothing opens yet
        SelectFacesforSmartGroupActivity2 picker = Robolectric.buildActivity(SelectFacesforSmartGroupActivity2.class).setup().get();
        // A down event at (0, 0) on the gradient view; MotionEvent.obtain takes the down time,
        // event time, action, x, y and meta state.
        picker.findViewById(R.id.gradient).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aPickedCollectionIsTheIconsLabel() throws IOException {
        newCollection(0).findViewById(R.id.set).performClick();
        idle();
        Context context = RuntimeEnvironment.getApplication();
        // The ref of the collection just saved, the first in the stored "smartgroup" list.
        String ref = AppUtils.getStoredList(context, "smartgroup").get(0);
        WidgetGroupsTest.addWidget(WidgetGroupsTest.groupFromPreset("Empty"));
        // as the icon pickers' back key opens it for a collection's label
        Intent open = new Intent(context, SelectWidgetGroupActivity.class).putExtra("iconref", "w1").putExtra("type", "smartgroup");
        SelectWidgetGroupActivity groups = Robolectric.buildActivity(SelectWidgetGroupActivity.class, open).setup().get();
        // Picking that collection for icon "w1" must store the collection's name and the type
        // "smartgroup" as the label.
        WidgetGroupsTest.pick((AdapterView<?>) groups.findViewById(R.id.gridView), ref);
        LabelSetting label = AppUtils.loadTaskerSettings(context).getLabelSetting();
        assertEquals(AppUtils.loadSmartGroup(context, ref, true).getName(), label.getName());
        assertEquals("smartgroup", label.getType());
    }
}
