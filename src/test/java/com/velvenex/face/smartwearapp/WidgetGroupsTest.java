/*
 * Drives PhoneActivity's widget-group screens under Robolectric by sending the activity its own
 * "Message" values through AppUtils.sendMessage, clicking its views, and idling the main looper
 * after each step so that posted work has run before anything is checked. Every test starts from
 * groupFromPreset, which leaves SetWidgetsFragment shown for a newly stored group. addWidget and
 * pick then drive EditIconActivity, which Robolectric does not launch on its own. Checks read the
 * group back through storedGroup, which takes the first entry of the "widgetgroup" list, so each
 * test relies on its own group being that entry.
 */
package com.velvenex.face.smartwearapp;

import static com.velvenex.face.smartwearapp.CollectionsTest.idle;
import static com.velvenex.face.smartwearapp.CollectionsTest.nextStarted;
import static com.velvenex.face.smartwearapp.CollectionsTest.phoneActivity;
import static com.velvenex.face.smartwearapp.CollectionsTest.shownFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.velvenex.face.link.model.ActionData;
import com.velvenex.face.link.model.EditIconItem;
import com.velvenex.face.link.model.SmartGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Widget groups through PhoneActivity's own messages: presets, an added widget, the switches. */
@RunWith(RobolectricTestRunner.class)
public class WidgetGroupsTest {

    @Before
    public void before() throws Exception {
        // Runs before every test, so each test starts from the broadcast state that StartTest
        // clears.
        StartTest.clearLocalBroadcasts();
    }

    /** The widget groups screen, its preset grid, then the preset shown under that title. */
    static PhoneActivity groupFromPreset(String title) {
        PhoneActivity phone = phoneActivity();
        // The idle() after each message or click lets the posted fragment change happen before the
        // instanceof check reads the shown fragment.
        AppUtils.sendMessage(phone, "PhoneActivity", "Message", "showsetwidgetgroups");
        idle();
        assertTrue(shownFragment(phone) instanceof WidgetGroupsFragment);
        phone.findViewById(R.id.fab).performClick();
        idle();
        ((View) StartTest.findText(phone.findViewById(R.id.TouchrecyclerView), title).getParent()).performClick();
        idle();
        assertTrue(shownFragment(phone) instanceof SetWidgetsFragment);
        return phone;
    }

    static SmartGroup storedGroup() {
        Context context = RuntimeEnvironment.getApplication();
        // This reloads from storage on every call, so an assert made after a click sees what that
        // click saved rather than an object read earlier.
        return AppUtils.loadSmartGroup(context, AppUtils.getStoredList(context, "widgetgroup").get(0), true);
    }

    /** Taps the entry of a picker's list whose id (choice, action key or text) is given. */
    static void pick(AdapterView<?> list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An entry matches on its EditIconItem title, its ActionData key or its toString(), in
            // that order; for example, "WebFeatures" matches an EditIconItem titled WebFeatures.
            if (id.equals(item instanceof EditIconItem ? ((EditIconItem) item).getTitle()
                    : item instanceof ActionData ? ((ActionData) item).getKey() : item.toString())) {
                // A fresh entry view from the adapter is clicked, with i passed as both the
                // position and the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // This idle lets the click's work run, so the next pick sees the list that the
                // click leaves.
                idle();
                return;
            }
        }
        // The id is put in the message, so a renamed or missing entry fails naming what was
        // sought.
        throw new AssertionError("no entry " + id);
    }

    /** A new empty group, its add button, then EditIconActivity as it opens. */
    static EditIconActivity addWidget(PhoneActivity phone) {
        // This is the fab of the group editor that is now shown, which has the same id as the fab
        // on the groups list.
        phone.findViewById(R.id.fab).performClick();
        // The intent that PhoneActivity just started is taken and built by hand, because
        // Robolectric records started activities without running them.
        return Robolectric.buildActivity(EditIconActivity.class, nextStarted(EditIconActivity.class)).setup().get();
    }

    @Test
    public void presetGridOpensAndAPresetMakesAGroup() {
        PhoneActivity phone = groupFromPreset("Apps");
        assertEquals(1, AppUtils.getStoredList(phone, "widgetgroup").size());
        // The "Apps" preset yields exactly one stored group holding one widget.
        assertEquals(1, storedGroup().getIcons().size());
    }

    @Test
    public void anAddedWidgetReachesItsGroupAndStaysAfterReopening() {
        PhoneActivity phone = groupFromPreset("Empty");
        EditIconActivity editor = addWidget(phone);
        // The first pick opens a category and the second picks the widget within it; after that
        // second pick the editor is finishing.
        pick((AdapterView<?>) editor.findViewById(R.id.mGridView), "WebFeatures");
        pick((AdapterView<?>) editor.findViewById(R.id.mGridView), "CustomWebPage");
        assertTrue(editor.isFinishing());
        assertEquals(1, storedGroup().getIcons().size());
        assertEquals("anywebpage", storedGroup().getIcons().get(0).getName());

        // Reopening by the stored ref checks that the widget is loaded from storage, not just kept
        // on the screen.
        AppUtils.sendMessage(phone, "PhoneActivity", "Message", "editwidgetgroup", "ref", storedGroup().getRef());
        idle();
        assertEquals(1, ((SetWidgetsFragment) shownFragment(phone)).widgetList.size());
    }

    @Test
    public void aSwitchTurnedOnIsStoredOn() {
        PhoneActivity phone = groupFromPreset("Apps");
        // Each switch is checked against a fresh read, so the click itself must have saved the
        // group.
        phone.findViewById(R.id.enablebackground).performClick();
        assertTrue(storedGroup().isBackgroundEnabled());
        // In both tests that use them, button2 is pressed before the behaviour switches (stayon,
        // autoon, timeoutenabled) are clicked.
        phone.findViewById(R.id.button2).performClick();
        phone.findViewById(R.id.stayon).performClick();
        assertTrue(storedGroup().isStayOn());

        // Nothing opens the icon look editor yet: it is started here on the group's widget.
        AppUtils.setEditedIconSetting(phone, storedGroup().getIcons().get(0));
        // Built with no intent, this relies on the edited icon that was set just above.
        EditIconSetupActivity look = Robolectric.buildActivity(EditIconSetupActivity.class).setup().get();
        look.findViewById(R.id.switchlabel).performClick();
        // The label switch alone is not asserted; check is pressed and idled before the stored
        // icon is read.
        look.findViewById(R.id.check).performClick();
        idle();
        assertTrue(storedGroup().getIcons().get(0).isLabelEnabled());
    }

    @Test
    public void aReopenedGroupShowsItsBehaviourSwitches() {
        PhoneActivity phone = groupFromPreset("Apps");
        phone.findViewById(R.id.button2).performClick();
        phone.findViewById(R.id.autoon).performClick();
        phone.findViewById(R.id.timeoutenabled).performClick();
        AppUtils.sendMessage(phone, "PhoneActivity", "Message", "editwidgetgroup", "ref", storedGroup().getRef());
        idle();
        // After reopening, button2 is pressed again before the switches' checked state is read.
        phone.findViewById(R.id.button2).performClick();
        assertTrue(((CompoundButton) phone.findViewById(R.id.autoon)).isChecked());
        assertTrue(((CompoundButton) phone.findViewById(R.id.timeoutenabled)).isChecked());
    }

    @Test
    public void anAlphaSlidAfterAThumbnailKeepsOneForTheGroup() {
        PhoneActivity phone = groupFromPreset("Apps");
        // This runs two seconds of delayed main-looper work, so tasks posted after the group opens
        // are done before the slider is touched.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        View alpha = phone.findViewById(R.id.alphavalue);
        // A down at time 0 and an up at time 10, both at x 0 and y 0, make a tap at the slider's
        // left edge.
        alpha.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        alpha.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Going back to the groups list comes before the stored icon is read.
        AppUtils.sendMessage(phone, "PhoneActivity", "Message", "showsetwidgetgroups");
        idle();
        assertNotEquals("", storedGroup().getIcon());
    }

    @Test
    public void aBackgroundChangeKeepsTheGroupEditorShown() {
        PhoneActivity phone = groupFromPreset("Apps");
        // The editor must still be shown after the background update's posted work has run.
        AppUtils.updateBackground(phone);
        idle();
        assertTrue(shownFragment(phone) instanceof SetWidgetsFragment);
    }
}
