// Part of the colour picker dialog stand-in (com.flask.colorpicker; not served by any registry): a
// colour wheel, hue around the circle and saturation from the centre out, at a brightness set beside it.
// A touch selects the colour under the finger and tells the selection listener.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * WHEEL_TYPE here has FLOWER only, where the library also has CIRCLE, and the wheel is one smooth
 * bitmap rather than the library's rings of small dots, whose count its density sets.
 */
public class ColorPickerView extends View {
    /** The wheel's look; one look is drawn. */
    public enum WHEEL_TYPE { FLOWER }

    private static final int WHEEL_PIXELS = 128;
    private final float[] hsv = {0f, 0f, 1f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF area = new RectF();
    private Bitmap wheel;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public float getValue() {
        return hsv[2];
    }

    public void setValue(float value) {
        hsv[2] = value;
        invalidate();
        report();
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getWidth() / 2f;
        float dx = event.getX() - radius;
        float dy = event.getY() - radius;
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        hsv[1] = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / radius);
        invalidate();
        report();
        return true;
    }

    private void report() {
        if (listener != null) {
            listener.onColorSelected(getColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheel == null) {
            wheel = makeWheel();
        }
        float radius = getWidth() / 2f;
        area.set(0, 0, getWidth(), getWidth());
        paint.setAlpha(255);
        canvas.drawBitmap(wheel, new Rect(0, 0, WHEEL_PIXELS, WHEEL_PIXELS), area, paint);
        // Darkens the wheel to the chosen brightness.
        paint.setColor(Color.BLACK);
        paint.setAlpha(Math.round((1f - hsv[2]) * 255));
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 40);
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        double angle = Math.toRadians(hsv[0]);
        canvas.drawCircle(radius + (float) Math.cos(angle) * hsv[1] * radius,
                radius + (float) Math.sin(angle) * hsv[1] * radius, radius / 15, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private static Bitmap makeWheel() {
        int[] pixels = new int[WHEEL_PIXELS * WHEEL_PIXELS];
        float centre = WHEEL_PIXELS / 2f;
        float[] point = {0f, 0f, 1f};
        for (int y = 0; y < WHEEL_PIXELS; y++) {
            for (int x = 0; x < WHEEL_PIXELS; x++) {
                float dx = x + 0.5f - centre;
                float dy = y + 0.5f - centre;
                float distance = (float) Math.sqrt(dx * dx + dy * dy) / centre;
                if (distance <= 1f) {
                    point[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                    point[1] = distance;
                    pixels[y * WHEEL_PIXELS + x] = Color.HSVToColor(point);
                }
            }
        }
        return Bitmap.createBitmap(pixels, WHEEL_PIXELS, WHEEL_PIXELS, Bitmap.Config.ARGB_8888);
    }
}
