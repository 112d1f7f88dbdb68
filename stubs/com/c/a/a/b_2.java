// Stand-in for the colour picker dialog builder that the code names com.c.a.a.b_2 (the library is
// not served by any registry): builds an AlertDialog holding a colour wheel (com.c.a.c_2) and a
// brightness bar; the positive button hands the chosen opaque colour to its listener.
package com.c.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.c.a.c_2;
import com.c.a.d;

public class b_2 {
    private final AlertDialog.Builder builder;
    private final c_2 wheel;
    private final SeekBar brightness;

    private b_2(Context context) {
        builder = new AlertDialog.Builder(context);
        wheel = new c_2(context);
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

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    /** The dialog's title. */
    public b_2 a(String title) {
        builder.setTitle(title);
        return this;
    }

    /** The colour selected when the dialog opens. */
    public b_2 a(int initialColor) {
        wheel.setColor(initialColor);
        brightness.setProgress(Math.round(wheel.getValue() * 100));
        return this;
    }

    /** The wheel's look: the one look drawn here. */
    public b_2 a(c_2.a_2 wheelType) {
        return this;
    }

    /** How finely the library's wheel is divided; the wheel here is continuous. */
    public b_2 b(int density) {
        return this;
    }

    /** Told each colour selected while the dialog is open. */
    public b_2 a(d listener) {
        wheel.setOnColorSelectedListener(listener);
        return this;
    }

    /** The positive button: hands the selected colour to the listener. */
    public b_2 a(String text, final a_2 listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int color = wheel.getColor();
                listener.a(dialog, color, new Integer[]{color});
            }
        });
        return this;
    }

    /** The negative button. */
    public b_2 a(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /** Builds the dialog. */
    public AlertDialog a() {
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
