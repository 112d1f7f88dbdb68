// Part of the time picker stand-in (android.datetimepicker.time; not served by any registry): the
// type the time listener names for the picker's view. The picker that does the work has its own
// view, so the listener is handed null.
package android.datetimepicker.time;

public class RadialPickerLayout {
}
