// Stand-in for the colour picker dialog builder com.flask.colorpicker.builder.ColorPickerDialogBuilder
// (the library is not served by any registry): builds an AlertDialog holding a colour wheel
// (com.flask.colorpicker.ColorPickerView) and a brightness bar; the positive button hands the chosen opaque colour to its listener.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final ColorPickerView wheel;
    private final SeekBar brightness;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        wheel = new ColorPickerView(context);
        brightness = new SeekBar(context);
        brightness.setMax(100);
        brightness.setProgress(100);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    wheel.setValue(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    /** The dialog's title. */
    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    /** The colour selected when the dialog opens. */
    public ColorPickerDialogBuilder initialColor(int initialColor) {
        wheel.setColor(initialColor);
        brightness.setProgress(Math.round(wheel.getValue() * 100));
        return this;
    }

    /** The wheel's look: the one look drawn here. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    /** How finely the library's wheel is divided; the wheel here is continuous. */
    public ColorPickerDialogBuilder density(int density) {
        return this;
    }

    /** Told each colour selected while the dialog is open. */
    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        wheel.setOnColorSelectedListener(listener);
        return this;
    }

    /** The positive button: hands the selected colour to the listener. */
    public ColorPickerDialogBuilder setPositiveButton(String text, final ColorPickerClickListener listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int color = wheel.getColor();
                // allColors here always holds only the selected colour, while the library's
                // builder can hold one colour per picker slot.
                listener.onClick(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    /** The negative button. */
    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /** Builds the dialog. */
    public AlertDialog build() {
        Context context = builder.getContext();
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);
        content.addView(wheel);
        content.addView(brightness);
        builder.setView(content);
        return builder.create();
    }
}
