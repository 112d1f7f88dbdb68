/*
 * Robolectric tests of EditIconActivity and the pickers it opens. editorChoice adds a widget to an
 * empty group and picks a choice. open builds whichever screen the app started next, from its
 * intent. Each test picks an entry and checks the stored group, the current task item or the
 * screen's state. Test content providers supply the task lists, and photo files are written to
 * external storage before the photo picker opens.
 */
package com.velvenex.face.smartwearapp;

import static com.velvenex.face.smartwearapp.CollectionsTest.idle;
import static com.velvenex.face.smartwearapp.CollectionsTest.nextStarted;
import static com.velvenex.face.smartwearapp.WidgetGroupsTest.addWidget;
import static com.velvenex.face.smartwearapp.WidgetGroupsTest.groupFromPreset;
import static com.velvenex.face.smartwearapp.WidgetGroupsTest.pick;
import static com.velvenex.face.smartwearapp.WidgetGroupsTest.storedGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

/** The icon editor (a widget group's add button → EditIconActivity) and the pickers it opens. */
@RunWith(RobolectricTestRunner.class)
public class IconEditorTest {

    /** Tasker's task list as its provider serves it: project "Home" with two tasks. */
    public static class TaskerProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order: every query returns the same two rows
         * of project_name and name.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor tasks = new MatrixCursor(new String[]{"project_name", "name"});
            tasks.addRow(new Object[]{"Home", "Lights"});
            tasks.addRow(new Object[]{"Home", "Music"});
            return tasks;
        }
        /**
         * Only query matters to these tests; the other operations return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Tasker with one face task. */
    public static class FaceTaskProvider extends TaskerProvider {
        /**
         * A single row, project "Faces" with task "swsfaceBlue", replaces the two Home rows.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor tasks = new MatrixCursor(new String[]{"project_name", "name"});
            tasks.addRow(new Object[]{"Faces", "swsfaceBlue"});
            return tasks;
        }
    }

    @Before
    public void before() throws Exception {
        // Receivers registered by earlier tests are dropped first.
        StartTest.clearLocalBroadcasts();
    }

    /** The screen that was started last, as it opens. */
    static <T extends Activity> T open(Class<T> screen) {
        // Fails through nextStarted if the last started activity is a different screen, then
        // builds that screen with the started intent.
        return Robolectric.buildActivity(screen, nextStarted(screen)).setup().get();
    }

    static AdapterView<?> list(Activity screen, int id) {
        return (AdapterView<?>) screen.findViewById(id);
    }

    /** An empty widget group's add button, then the given choice in EditIconActivity. */
    static PhoneActivity editorChoice(String choice) {
        // The "Empty" preset gives a group with no icons, so the new widget becomes its first
        // icon.
        PhoneActivity phone = groupFromPreset("Empty");
        EditIconActivity editor = addWidget(phone);
        pick(list(editor, R.id.mGridView), choice);
        // The editor must finish once a choice is picked; the next screen is then taken from the
        // start queue.
        assertTrue(editor.isFinishing());
        return phone;
    }

    @Test
    public void informationOpensItsListAndAPickReachesTheGroup() {
        editorChoice("Information");
        SelectActionActivity actions = open(SelectActionActivity.class);
        assertEquals("Information", ((TextView) actions.findViewById(R.id.titre)).getText().toString());
        // Picking "battery" saves an icon of that name as the group's first.
        pick(list(actions, R.id.mGridView), "battery");
        assertEquals("battery", storedGroup().getIcons().get(0).getName());
    }

    @Test
    public void playerListOpens() {
        editorChoice("Player");
        SelectActionActivity players = open(SelectActionActivity.class);
        assertEquals("Music remote", ((TextView) players.findViewById(R.id.titre)).getText().toString());
        // The player list offers four entries.
        assertEquals(4, list(players, R.id.mGridView).getAdapter().getCount());
    }

    /** Tasker's project list, then its task list, for a new widget of an empty group. */
    static SelectTaskerActivity pickTask(String task) {
        SelectTaskerActivity tasker = open(SelectTaskerActivity.class);
        // The same list view first shows projects, then the tasks of the picked project, keyed as
        // "project;task", e.g. "Home;Lights".
        pick(list(tasker, android.R.id.list), "Home");
        pick(list(tasker, android.R.id.list), "Home;" + task);
        assertTrue(tasker.isFinishing());
        return tasker;
    }

    @Test
    public void taskerOpensItsListAndAPickedTaskKeepsItsProject() {
        // The provider is registered under that authority before the editor opens, so the task
        // lists have rows.
        Robolectric.buildContentProvider(TaskerProvider.class).create("net.dinglisch.android.tasker");
        editorChoice("Tasker");
        SelectTaskerActivity tasker = pickTask("Lights");
        // The icon picker comes next and takes the item it reads here.
        assertEquals("SelectTaskertActivity", nextStarted(SelectIconActivity.class).getStringExtra("parent"));
        // The current task holds the chosen project and task as the key "Home;Lights".
        assertEquals("Home;Lights", AppUtils.loadCurrentTask(tasker).getTaskItem().getKey());
    }

    @Test
    public void aTaskNameOpensTheTaskListForThatWidget() {
        Robolectric.buildContentProvider(TaskerProvider.class).create("net.dinglisch.android.tasker");
        PhoneActivity phone = editorChoice("Tasker");
        SelectTaskerActivity tasker = pickTask("Lights");
        // What the icon picker does with its pick (its folder list needs Android's asset listing).
        AppUtils.saveItem(tasker, AppUtils.loadCurrentTask(tasker));
        idle();
        // The first child of the background's first child is the new widget's view; tapping it
        // selects the widget, so the taskname button then edits that widget.
        ViewGroup preview = (ViewGroup) ((ViewGroup) phone.findViewById(R.id.background)).getChildAt(0);
        preview.getChildAt(0).performClick();
        idle();
        phone.findViewById(R.id.taskname).performClick();
        pickTask("Music");
        idle();
        // The widget stays the first icon, but its task key changes from "Home;Lights" to
        // "Home;Music".
        assertEquals("Home;Music", storedGroup().getIcons().get(0).getTaskItem().getKey());
    }

    @Test
    public void aTappedPhotoBecomesTheIconsItem() throws IOException {
        File photos = new File(Environment.getExternalStorageDirectory(), "SmartWear/userphotos");
        photos.mkdirs();
        // An empty file is enough, since the picker lists it by name.
        new File(photos, "userpic1.png").createNewFile();
        // Nothing opens the photo picker yet: it is opened here with the extras it reads.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectOverlayPhotoActivity.class)
                .putExtra("iconref", "w1").putExtra("parent", "EditIconActivity");
        SelectOverlayPhotoActivity picker = Robolectric.buildActivity(SelectOverlayPhotoActivity.class, open).setup().get();
        pick(list(picker, R.id.gridView), "userpic1.png");
        assertTrue(picker.isFinishing());
        // The picked file name becomes the current task item's task.
        assertEquals("userpic1.png", AppUtils.loadCurrentTask(picker).getTaskItem().getTask());
    }

    /** PickImageActivity as the photo picker's add button opens it. */
    static Intent pickImage() {
        return new Intent(RuntimeEnvironment.getApplication(), PickImageActivity.class)
                .putExtra("parent", "SelectOverlayPhotoActivity").putExtra("type", "userpics");
    }

    @Test
    public void aCancelledCropClosesTheImagePicker() {
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, pickImage()).setup().get();
        ShadowActivity screen = shadowOf(picker);
        // The first intent started for a result gets RESULT_OK with a content uri, after which the
        // picker starts another one; that one is answered with RESULT_CANCELED.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled second step must finish the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aClosedImagePickerNoLongerListens() {
        Robolectric.buildActivity(PickImageActivity.class, pickImage()).setup().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so false
        // shows that the destroyed picker unregistered its action.
        assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("PickImageActivity")));
    }

    @Test
    public void aFaceTaskTappedInTheCurrentFacesListIsNotSaved() {
        Robolectric.buildContentProvider(FaceTaskProvider.class).create("net.dinglisch.android.tasker");
        // Nothing opens the list of current faces yet: it is opened here with the extras it reads.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SelectFaceShortcutActivity.class)
                .putExtra("iconref", "w1").putExtra("parent", "CustomListViewAdapter");
        SelectFaceShortcutActivity faces = Robolectric.buildActivity(SelectFaceShortcutActivity.class, open).setup().get();
        // A face task, keyed "Faces;swsfaceBlue", is tapped, and the list must stay open.
        pick(list(faces, R.id.gridView), "Faces;swsfaceBlue");
        assertFalse(faces.isFinishing());
    }
}
