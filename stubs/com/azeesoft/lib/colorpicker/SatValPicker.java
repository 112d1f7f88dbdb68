// Stand-in for the azeesoft colour picker's SatValPicker (not served by any registry): a square of
// saturation (left to right) and value (top to bottom) for one hue. A touch, or a new hue, tells
// the listener the colour at the pointer and its "#aarrggbb" text.
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SatValPicker extends View {
    public interface OnColorSelectedListener {
        void onColorSelected(int color, String hex);
    }

    private final float[] hsv = {0f, 0f, 1f};
    private final Paint paint = new Paint();
    private final Paint pointer = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorSelectedListener listener;
    private boolean canUpdateHexVal = true;

    public SatValPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointer.setStyle(Paint.Style.STROKE);
        pointer.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        pointer.setColor(Color.WHITE);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Redraws the square for this hue and reports the colour at the pointer. */
    public void refreshSatValPicker(float hue) {
        hsv[0] = hue;
        invalidate();
        report();
    }

    /** Moves the pointer; the colour is reported only when apply is true. */
    public void setSaturationAndValue(float saturation, float value, boolean apply) {
        hsv[1] = saturation;
        hsv[2] = value;
        invalidate();
        if (apply) {
            report();
        }
    }

    public boolean isCanUpdateHexVal() {
        return canUpdateHexVal;
    }

    public void setCanUpdateHexVal(boolean canUpdateHexVal) {
        this.canUpdateHexVal = canUpdateHexVal;
    }

    /** Nothing to do: a touch here already keeps a scrolling parent still. */
    public void setColorPickerCompatScrollView(ColorPickerCompatScrollView scrollView) {
    }

    /** Nothing to do, as for the vertical scroll view. */
    public void setColorPickerCompatHorizontalScrollView(ColorPickerCompatHorizontalScrollView scrollView) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        hsv[1] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        hsv[2] = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
        invalidate();
        report();
        return true;
    }

    private void report() {
        if (listener != null) {
            int color = Color.HSVToColor(hsv);
            listener.onColorSelected(color, "#" + Integer.toHexString(color));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        paint.setShader(new LinearGradient(0, 0, width, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new LinearGradient(0, 0, 0, height, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        canvas.drawCircle(hsv[1] * width, (1f - hsv[2]) * height, 6 * getResources().getDisplayMetrics().density, pointer);
    }
}
