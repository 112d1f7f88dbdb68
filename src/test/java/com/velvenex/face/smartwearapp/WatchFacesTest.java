package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The watch-face grid and a face's presets, as a user meets them: face files on external storage,
 * the phone's PhoneActivity, and the watch's face list given to the phone's DataLayerListenerService.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFacesTest {

    @Before
    public void clearBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void writeFace(String file, String text) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "BeautifulWatches/faces");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    static PhoneActivity openGrid() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        PhoneActivity phone = StartTest.phoneActivityStartedNext();
        shadowOf(Looper.getMainLooper()).idle();
        return phone;
    }

    @Test
    public void gridShowsTheTitleReadFromTheFaceFile() throws IOException {
        writeFace("f17title.xml", "<Watch name=\"Evening Dial\"><Layer name=\"Dial\" type=\"shape\" /></Watch>");
        PhoneActivity phone = openGrid();
        assertNotNull(StartTest.findText(phone.findViewById(R.id.recyclerView), "Evening Dial"));
    }

    @Test
    public void faceWhoseNameIsPartOfAnotherIsNotBadged() throws IOException {
        writeFace("a.xml", "<Watch />");
        writeFace("ba.xml", "<Watch />");
        PhoneActivity phone = openGrid();
        StartTest.watchAnswers("WatchFacesList", "ba.jpg");
        ViewGroup grid = phone.findViewById(R.id.recyclerView);
        View a = (View) StartTest.findText(grid, "a").getParent().getParent();
        View ba = (View) StartTest.findText(grid, "ba").getParent().getParent();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.onwatch).getVisibility());
        assertEquals(View.VISIBLE, ba.findViewById(R.id.onwatch).getVisibility());
    }
}
