// Stand-in for the number picker dialog android.datetimepicker.time.NumberPickerDialog (an
// unpublished fork; not served by any registry): a NumberPicker from min to max in a dialog; OK
// hands the number to the OnNumberSetListener.
package android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class NumberPickerDialog extends DialogFragment {
    public interface OnNumberSetListener {
        void onNumberSet(RadialNumberPickerLayout view, int value);
    }

    private OnNumberSetListener listener;
    private int value;
    private int min;
    private int max;

    public static NumberPickerDialog newInstance(OnNumberSetListener listener, int value, int min, int max) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        dialog.listener = listener;
        dialog.value = value;
        dialog.min = min;
        dialog.max = max;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RadialNumberPickerLayout picker = new RadialNumberPickerLayout(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNumberSet(picker, picker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
