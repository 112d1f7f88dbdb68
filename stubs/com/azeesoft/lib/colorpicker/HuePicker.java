// Stand-in for the azeesoft colour picker's HuePicker (not served by any registry): a SeekBar over
// a hue gradient, 0 to 360, that tells its listener the hue whenever its progress changes.
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class HuePicker extends SeekBar {
    public interface OnHuePickedListener {
        void onPicked(float hue);
    }

    private OnHuePickedListener listener;

    public HuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, hues));
        setMax(360);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onPicked(progress);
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

    public void setOnHuePickedListener(OnHuePickedListener listener) {
        this.listener = listener;
    }

    /** Nothing to do: a drag already keeps a scrolling parent still (SeekBar claims the drag). */
    public void setColorPickerCompatScrollView(ColorPickerCompatScrollView scrollView) {
    }

    /** Nothing to do, as for the vertical scroll view. */
    public void setColorPickerCompatHorizontalScrollView(ColorPickerCompatHorizontalScrollView scrollView) {
    }
}
