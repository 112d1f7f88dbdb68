// Part of the number picker stand-in (android.datetimepicker.time; not served by any registry):
// the picker view that NumberPickerDialog shows and hands to its listener.
package android.datetimepicker.time;

import android.content.Context;
import android.widget.NumberPicker;

public class RadialNumberPickerLayout extends NumberPicker {
    public RadialNumberPickerLayout(Context context) {
        super(context);
    }
}
