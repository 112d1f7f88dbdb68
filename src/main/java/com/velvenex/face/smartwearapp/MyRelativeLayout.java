/*
 * A RelativeLayout that ignores the height limit its parent passes in, so its measured height is
 * what its children ask for, while the width limit still applies.
 */
package com.velvenex.face.smartwearapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout
{
    public MyRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height is measured without constraint (UNSPECIFIED)
        super.onMeasure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
    }
}
