// Stand-in for ProgressProfileView (not served by any registry): an ImageView with a ring drawn
// around its image that fills clockwise from the top with the progress, 0 to 100.
package com.kuassivi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProgressProfileView extends ImageView {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float ringWidth;
    private float progress = 0;

    public ProgressProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = 4 * getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(ringWidth);
        if (getPaddingLeft() == 0 && getPaddingTop() == 0) {
            int padding = Math.round(ringWidth * 2);
            setPadding(padding, padding, padding, padding);
        }
    }

    public void setProgress(float percent) {
        progress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = ringWidth / 2;
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        ring.setColor(0x33000000);
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(0xFF2196F3);
        canvas.drawArc(bounds, -90, 3.6f * progress, false, ring);
    }
}
