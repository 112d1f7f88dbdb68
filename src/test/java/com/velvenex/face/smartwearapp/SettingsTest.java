/*
 * Drives the Settings screen through PhoneActivity's drawer and checks what each control stores,
 * schedules and shows. openSettings writes the install flags and the AppUtils switch values before
 * StartActivity runs, so the screen reads them when it is built; it then uses StartTest's helpers
 * to take the started PhoneActivity and tap the drawer row. alarms exposes the shadow of the
 * system AlarmManager, through which tests see whether the face changer alarm is set or cancelled.
 * pick works the delay dialog the way a user would: open it, set the clock, tap OK.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.velvenex.face.link.Receivers.AlarmReceiver;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Settings screen: the face changer switch, the shuffle switch and the delay picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Install done, PhoneActivity, then the drawer's "Settings"; the given prefs are stored first. */
    static PhoneActivity openSettings(boolean autoChange, boolean shuffle) {
        // Both flags make StartActivity go straight on to PhoneActivity without waiting for the
        // watch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).putBoolean("ShowWelcomeisShown", true).commit();
        AppUtils.setAutoChangeEnabled(autoChange);
        AppUtils.setShuffle(shuffle);
        Robolectric.buildActivity(StartActivity.class).setup();
        PhoneActivity phone = StartTest.phoneActivityStartedNext();
        ((View) StartTest.findText((ViewGroup) phone.findViewById(R.id.drawer), "Settings").getParent()).performClick();
        // Running the main looper lets the fragment transaction for the new screen finish.
        shadowOf(Looper.getMainLooper()).idle();
        return phone;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void enabledSwitchStartsAndStopsTheFaceChanger() {
        PhoneActivity phone = openSettings(false, false);
        Switch enabled = phone.findViewById(R.id.enabled);
        assertFalse(enabled.isChecked());

        // Switching on must schedule an alarm whose PendingIntent targets AlarmReceiver and
        // announce it with a toast.
        enabled.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Automatic face change on", ShadowToast.getTextOfLatestToast());

        // A second click cancels that alarm, stores the switch as off and shows the matching
        // toast.
        enabled.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(AppUtils.isEnabled());
        assertEquals("Automatic face change off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleSwitchShowsTheStoredValue() {
        PhoneActivity phone = openSettings(false, true);
        assertTrue(((Switch) phone.findViewById(R.id.shuffle)).isChecked());
        assertFalse(((Switch) phone.findViewById(R.id.enabled)).isChecked());
    }

    @Test
    public void delayPickerStoresAndLabelsADelayAndRefusesZero() {
        PhoneActivity phone = openSettings(true, false);
        TextView delay = phone.findViewById(R.id.delai);
        // Opening the screen with the changer already on schedules nothing by itself; only a new
        // delay does.
        assertEquals(0, alarms().getScheduledAlarms().size());

        pick(phone, delay, 1, 2, 3);
        // 1 h 2 min 3 s is 3600+120+3=3723 seconds, stored in milliseconds as 3723000.
        assertEquals(3723000, AppUtils.getDelay());
        assertEquals("1 h. 2 min. 3 sec.", delay.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm fires one delay from now; the 5000 ms tolerance absorbs the time the test
        // itself takes.
        assertEquals(3723000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);

        // A zero delay is refused with a toast, and the stored delay and its label keep their
        // previous values.
        pick(phone, delay, 0, 0, 0);
        assertEquals("The delay cannot be zero.", ShadowToast.getTextOfLatestToast());
        assertEquals(3723000, AppUtils.getDelay());
        assertEquals("1 h. 2 min. 3 sec.", delay.getText().toString());
    }

    /** Taps the delay, sets the picker's clock to h:m:s and taps OK. */
    static void pick(PhoneActivity phone, TextView delay, int hours, int minutes, int seconds) {
        delay.performClick();
        // The dialog fragment is only added once pending transactions run, so the lookup below
        // would find nothing without this.
        phone.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog dialog = (TimePickerDialog) phone.getFragmentManager().findFragmentByTag("");
        View view = dialog.getDialog().getWindow().getDecorView();
        ((RadialPickerLayout) view.findViewById(R.id.time_picker))
                .setTime(new Timepoint(hours, minutes, seconds));
        view.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
