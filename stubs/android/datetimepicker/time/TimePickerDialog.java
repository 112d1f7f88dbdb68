// Stand-in for the time picker dialog android.datetimepicker.time.TimePickerDialog (an unpublished
// fork; not served by any registry). The served com.wdullaer materialdatetimepicker does the work:
// hours, minutes and seconds, starting from a delay in milliseconds; the time set goes to the
// OnTimeSetListener.
package android.datetimepicker.time;

import android.os.Bundle;

public class TimePickerDialog extends com.wdullaer.materialdatetimepicker.time.TimePickerDialog {
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second);
    }

    private int titleResId;

    /**
     * A dialog starting at initialMillis split into hours, minutes and seconds, titled with the
     * string titleResId. The tag names nothing that the dialog shows.
     */
    public static TimePickerDialog newInstance(final OnTimeSetListener listener, int initialMillis, boolean is24Hour, int titleResId, String tag) {
        int seconds = initialMillis / 1000;
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.initialize(new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(com.wdullaer.materialdatetimepicker.time.RadialPickerLayout view, int hourOfDay, int minute, int second) {
                listener.onTimeSet(null, hourOfDay, minute, second);
            }
        }, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60, is24Hour);
        dialog.enableSeconds(true);
        dialog.titleResId = titleResId;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (titleResId != 0) {
            setTitle(getString(titleResId));
        }
    }
}
