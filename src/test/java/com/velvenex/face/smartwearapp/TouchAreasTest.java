/*
 * Checks the touch-area location picker and the swipe editors against areas stored in preferences.
 * storeAreas builds one SwipeArea per type string and saves the list as set "0" through AppUtils,
 * and storedAreas reads back the raw stored text so tests can look for each "::type::" entry.
 * Screens are opened by intent or by a message to PhoneActivity; the helpers imported from
 * CollectionsTest, IconEditorTest and WidgetGroupsTest drain the looper, fetch the started
 * activity and tap a named grid entry. The @Before hook resets LocalBroadcastManager so receivers
 * left by earlier tests do not react here.
 */
package com.velvenex.face.smartwearapp;

import static com.velvenex.face.smartwearapp.CollectionsTest.idle;
import static com.velvenex.face.smartwearapp.CollectionsTest.phoneActivity;
import static com.velvenex.face.smartwearapp.IconEditorTest.list;
import static com.velvenex.face.smartwearapp.IconEditorTest.open;
import static com.velvenex.face.smartwearapp.WidgetGroupsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvenex.face.link.model.SwipeArea;
import com.velvenex.face.link.model.SwipeGesture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Touch areas: the location picker PhoneActivity opens, and the editors of one stored area. */
@RunWith(RobolectricTestRunner.class)
public class TouchAreasTest {

    @Before
    public void before() throws Exception {
        StartTest.clearLocalBroadcasts();
    }

    static void storeAreas(String... types) {
        Context context = RuntimeEnvironment.getApplication();
        SwipeArea[] areas = new SwipeArea[types.length];
        for (int i = 0; i < types.length; i++) {
            areas[i] = new SwipeArea(context, types[i]);
        }
        // Saving replaces the stored list for set "0" with exactly these areas, in the given
        // order.
        AppUtils.saveTouchAreas(context, Arrays.asList(areas), "0");
    }

    static String storedAreas() {
        // The empty default lets the contains checks simply fail when nothing was saved.
        return FaceUtils.getString(RuntimeEnvironment.getApplication(), "IconsData-2;0", "");
    }

    @Test
    public void aUsedCornerIsGreyedAndNotPickedAgain() {
        PhoneActivity phone = phoneActivity();
        storeAreas("7:1");
        // The message asks PhoneActivity to start the activity named by the classe extra, the way
        // the app itself opens the picker.
        AppUtils.sendMessage(phone, "PhoneActivity", "Message", "startActivity", "classe", "SelectDefTouchAreaType");
        idle();
        SelectDefTouchAreaType locations = open(SelectDefTouchAreaType.class);
        ListView rows = locations.getListView();
        // Row 4 holds the corner choices; with 7:1 already stored, i2 is the used corner and i1
        // the free one, so their bitmaps must differ.
        View corners = rows.getAdapter().getView(4, null, rows);
        ImageView free = corners.findViewById(R.id.i1);
        ImageView used = corners.findViewById(R.id.i2);
        assertNotSame(((BitmapDrawable) free.getDrawable()).getBitmap(), ((BitmapDrawable) used.getDrawable()).getBitmap());

        // Tapping the used corner must leave the picker open, while the free corner is accepted
        // and closes it.
        used.performClick();
        idle();
        assertFalse(locations.isFinishing());
        free.performClick();
        idle();
        assertTrue(locations.isFinishing());
    }

    @Test
    public void aDefaultGridAreaJoinsTheStoredAreas() {
        storeAreas("7:1");
        // Nothing opens the location picker to add a default grid area yet: it is opened here.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), SelectDefTouchAreaType.class).putExtra("action", "adddefgrid");
        SelectDefTouchAreaType locations = Robolectric.buildActivity(SelectDefTouchAreaType.class, add).setup().get();
        ListView rows = locations.getListView();
        rows.getAdapter().getView(4, null, rows).findViewById(R.id.i1).performClick();
        idle();
        assertTrue(locations.isFinishing());
        // The free corner adds 5:1 while the earlier 7:1 stays stored.
        assertTrue(storedAreas().contains("::type::5:1::type::"));
        assertTrue(storedAreas().contains("::type::7:1::type::"));
    }

    @Test
    public void editingOneSwipeAreaKeepsTheOthers() {
        PhoneActivity phone = phoneActivity();
        storeAreas("5:1", "7:1");
        // Nothing in the app opens the two editors of an area yet: they are opened here.
        Intent angles = new Intent(phone, SelectSwipeAngleType.class).putExtra("type", "defgrid");
        // i2 on the angle picker with type defgrid must keep both stored areas; 5:1 is still
        // present and the current area holds two items.
        Robolectric.buildActivity(SelectSwipeAngleType.class, angles).setup().get().findViewById(R.id.i2).performClick();
        assertTrue(storedAreas().contains("::type::5:1::type::"));
        assertEquals(2, AppUtils.getCurrentSwipeArea(phone).getItems().size());

        // commitNow builds the fragment's views at once, so the lookup on the next line finds
        // them.
        phone.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new SetSwipeAreaFragment()).commitNow();
        ((ViewGroup) ((ViewGroup) phone.findViewById(R.id.fragment_content)).getChildAt(0)).getChildAt(0).findViewById(R.id.touch).performClick();
        idle();
        assertTrue(storedAreas().contains("::type::5:1::type::"));
        // Tapping it marks the current area as selected without dropping the stored 5:1.
        assertTrue(AppUtils.getCurrentSwipeArea(phone).isSelected());
    }

    @Test
    public void aNewSwipeTakesThePickedActionAndJoinsTheArea() {
        PhoneActivity phone = phoneActivity();
        storeAreas("5:1");
        Intent angles = new Intent(phone, SelectSwipeAngleType.class).putExtra("type", "normal");
        // Type normal starts a new swipe: the icon editor's Information entry leads to the action
        // list, where battery becomes the target.
        Robolectric.buildActivity(SelectSwipeAngleType.class, angles).setup().get().findViewById(R.id.i2).performClick();
        pick(list(open(EditIconActivity.class), R.id.mGridView), "Information");
        pick(list(open(SelectActionActivity.class), R.id.mGridView), "battery");
        // The new gesture is appended after the area's existing one, so it is item 1 of 2.
        List<SwipeGesture> gestures = AppUtils.getCurrentSwipeArea(phone).getItems();
        assertEquals(2, gestures.size());
        assertEquals("battery", gestures.get(1).getTarget().getName());
    }
}
