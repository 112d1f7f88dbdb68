/*
 * Checks the phone's watch-face grid and each face's preset dialogs, starting from face XML and
 * script files written under external storage's BeautifulWatches/faces. writeFace supplies the
 * files, and openGrid or phone() reach PhoneActivity the way StartActivity hands over once the
 * AppInstalled preference is set. Each test then clicks views inside the dialogs and idles the
 * main looper after each click, so that posted work runs before the next lookup. presetList() and
 * writeFace are also used by WatchMessagesTest. Files, preferences and presets saved through
 * FaceUtils are shared state, so each test writes its own face files before opening anything.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvenex.face.link.dialog.ColorDialogFragment;
import com.velvenex.face.link.model.WatchFacePreset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The watch-face grid and a face's presets, as a user meets them: face files on external storage,
 * the phone's PhoneActivity, and the watch's face list given to the phone's DataLayerListenerService.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFacesTest {

    /**
     * Runs before every test, so that local broadcasts left by an earlier test are cleared through
     * StartTest before this one sends any.
     */
    @Before
    public void clearBroadcasts() throws Exception {
        StartTest.clearLocalBroadcasts();
    }

    /**
     * Writes text as UTF-8 into the faces folder, creating the folder if needed; FileOutputStream
     * truncates, so a second write of the same name replaces the first.
     */
    static void writeFace(String file, String text) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "BeautifulWatches/faces");
        // The result of mkdirs is ignored because it is false when the folder already exists,
        // which is the normal case after the first call.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Unlike phone(), this leaves ShowWelcomeisShown unset and returns the activity itself, so it
     * cannot be recreated or paused.
     */
    static PhoneActivity openGrid() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        PhoneActivity phone = StartTest.phoneActivityStartedNext();
        // Grid loading is posted to the main looper, so the rows exist only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return phone;
    }

    @Test
    public void gridShowsTheTitleReadFromTheFaceFile() throws IOException {
        // The file name and the name attribute differ, so finding "Evening Dial" shows that the
        // title is read from the file's Watch name attribute.
        writeFace("f17title.xml", "<Watch name=\"Evening Dial\"><Layer name=\"Dial\" type=\"shape\" /></Watch>");
        PhoneActivity phone = openGrid();
        assertNotNull(StartTest.findText(phone.findViewById(R.id.recyclerView), "Evening Dial"));
    }

    @Test
    public void faceWhoseNameIsPartOfAnotherIsNotBadged() throws IOException {
        writeFace("a.xml", "<Watch />");
        writeFace("ba.xml", "<Watch />");
        PhoneActivity phone = openGrid();
        // The watch reports only "ba.jpg". Because "a" is contained in that string, the badge must
        // come from matching whole names: row "ba" shows onwatch and row "a" stays INVISIBLE.
        StartTest.sends("WatchFacesList", "ba.jpg");
        ViewGroup grid = phone.findViewById(R.id.recyclerView);
        // findText returns the title view, and two getParent steps climb to the row that holds the
        // onwatch badge, so this depends on the row layout's nesting depth.
        View a = (View) StartTest.findText(grid, "a").getParent().getParent();
        View ba = (View) StartTest.findText(grid, "ba").getParent().getParent();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.onwatch).getVisibility());
        assertEquals(View.VISIBLE, ba.findViewById(R.id.onwatch).getVisibility());
    }

    @Test
    public void editedCopyLeavesTheOriginalPresetAsItWas() throws IOException {
        // Each copy of this layer is opaque only when var_tex equals its %d, so the two copies
        // below give the face a texture style with the values 0 and 1.
        String layer = "<Layer name=\"L\" type=\"shape\" x=\"0\" y=\"0\" width=\"512\" height=\"512\" color=\"263238\" opacity=\"var_tex == %d and 100 or 0\" rotation=\"0\" shape=\"Circle\" />";
        writeFace("f17preset.xml", "<Watch name=\"Fortis Flieger Professional 2in1\">" + String.format(layer, 0) + String.format(layer, 1) + "</Watch>");
        writeFace("f17preset.txt", "var_chrono = true\n\nfunction f()\nend\n");
        // Saving a preset before the grid opens guarantees that row 0 exists in the preset list.
        FaceUtils.savePreset(new WatchFacePreset("f17preset.xml"));
        openGrid();
        PhoneActivity.showLinkDialog("f17preset.xml");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog presets = ShadowDialog.getLatestDialog();

        ViewGroup list = presets.findViewById(R.id.recyclerView);
        // copy opens a second dialog in which param2 picks a value and bouton1 confirms; the
        // looper idle lets the list refresh before row 0 is used again.
        list.getChildAt(0).findViewById(R.id.copy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog copy = ShadowDialog.getLatestDialog();
        copy.findViewById(R.id.param2).performClick();
        copy.findViewById(R.id.bouton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        list.getChildAt(0).findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bouton2).performClick();
        // The assertion reads the first stored preset's second style item after row 0's editor was
        // opened and closed with bouton2.
        assertEquals("1", FaceUtils.getPresets("Fortis Flieger Professional 2in1").get(0).getStyleItems().get(1).getRawValue());
    }

    /** PhoneActivity as StartActivity opens it once installed, under a controller that can pause or rotate it. */
    static ActivityController<PhoneActivity> phone() {
        // ShowWelcomeisShown is set as well as AppInstalled, so StartActivity's next started
        // activity is the one handed to PhoneActivity here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).putBoolean("ShowWelcomeisShown", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        // Building PhoneActivity from the intent that StartActivity started gives it the same
        // extras, while the controller lets tests call recreate() and pause().
        return Robolectric.buildActivity(PhoneActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** A face's preset list, its first preset open in the editor (texture style of two values, colour). */
    static ActivityController<PhoneActivity> presetList() throws IOException {
        // Layers L give the texture style of two values. Layer C's colour colors[var_color1] gives
        // the colour item, backed by the two-entry colors table in the script below.
        String layer = "<Layer name=\"L\" type=\"shape\" x=\"0\" y=\"0\" width=\"512\" height=\"512\" color=\"263238\" opacity=\"var_tex == %d and 100 or 0\" rotation=\"0\" shape=\"Circle\" />";
        writeFace("f17preset.xml", "<Watch name=\"Fortis Flieger Professional 2in1\">" + String.format(layer, 0) + String.format(layer, 1)
                + "<Layer name=\"C\" type=\"shape\" x=\"0\" y=\"0\" width=\"9\" height=\"9\" color=\"colors[var_color1]\" opacity=\"100\" rotation=\"0\" shape=\"Circle\" /></Watch>");
        writeFace("f17preset.txt", "colors = {'FF0000', '00FF00'}\nvar_color1 = 1\nvar_chrono = true\n\nfunction f()\nend\n");
        FaceUtils.savePreset(new WatchFacePreset("f17preset.xml"));
        ActivityController<PhoneActivity> phone = phone();
        PhoneActivity.showLinkDialog("f17preset.xml");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Opening row 0's editor leaves the editor as ShadowDialog's latest dialog, which callers
        // click into.
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return phone;
    }

    @Test
    public void presetEditorsComeBackAfterRotation() throws IOException {
        ActivityController<PhoneActivity> phone = presetList();
        // param1 opens the texture style picker. After recreate, the latest dialog must be a
        // rebuilt one still titled "Texture".
        ShadowDialog.getLatestDialog().findViewById(R.id.param1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        phone.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals("Texture", title.getText().toString());
    }

    @Test
    public void colourEditorComesBackAfterRotation() throws IOException {
        ActivityController<PhoneActivity> phone = presetList();
        // cparam1 opens the colour editor, whose pager must exist again in the dialog shown after
        // recreate.
        ShadowDialog.getLatestDialog().findViewById(R.id.cparam1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        phone.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pager));
    }

    @Test
    public void styleTileIsTakenAfterPauseAndResume() throws IOException {
        ActivityController<PhoneActivity> phone = presetList();
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.param1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tiles are read from the style picker dialog after the pause and resume, but bouton3
        // is checked on the editor captured before them, so the picked tile must reach the
        // original editor.
        phone.pause().resume();
        ViewGroup tiles = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        tiles.getChildAt(1).findViewById(R.id.image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bouton3).getVisibility());
    }

    @Test
    public void colourEditorListsEachHourMarkerColourOfAnAnonoFace() throws IOException {
        writeFace("anono.xml", "<Watch name=\"Anonochron Bully LP Mk. IX\" />");
        // The theme script lists four hour-marker colours, and the face's colour page must show
        // exactly those four.
        writeFace("anono.txt", "var_Themes[1] = \"Dark\"\nvar_CurrTheme[\"brightday\"]=1\nvar_Theme[\"name\"][\"Dark\"] = 1\n"
                + "var_Theme[\"bg\"][\"Dark\"] = 'FF0000'\nvar_Theme[\"hands\"][\"Dark\"] = '00FF00'\n"
                + "var_Theme[\"hourmarkers\"] = {'FF0000', '00FF00', '0000FF', 'FFFF00'}\n\nfunction f()\nend\n");
        PhoneActivity phone = CollectionsTest.phoneActivity();
        // A 1x1 bitmap is enough here, because only the list size is checked.
        ColorDialogFragment.newInstance(null, "anono.xml", 0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
                .show(phone.getFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        View page = (View) StartTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Colors of the face").getParent();
        assertEquals(4, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shortTitleInARowThatShowedALongOneHasItsOwnSize() throws IOException {
        for (int i = 0; i < 12; i++) {
            // Faces f10 to f15 get long titles and f16 to f21 short ones; for example i=0 gives
            // f10.xml "A title far too long for its row 0", and i=6 gives f16.xml "F6".
            writeFace("f" + (10 + i) + ".xml", "<Watch name=\"" + (i < 6 ? "A title far too long for its row " : "F") + i + "\" />");
        }
        RecyclerView grid = openGrid().findViewById(R.id.recyclerView);
        // Scrolling past the end makes recycled rows that showed long titles display short ones,
        // and every visible name must be back at 14sp within 0.01 pixels.
        grid.scrollBy(0, 5000);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, grid.getResources().getDisplayMetrics());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(size, ((TextView) grid.getChildAt(i).findViewById(R.id.name)).getTextSize(), 0.01);
        }
    }
}
