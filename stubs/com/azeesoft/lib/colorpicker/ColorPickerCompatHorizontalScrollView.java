// Stand-in for the azeesoft colour picker's horizontal scroll view (not served by any registry): a
// plain HorizontalScrollView; the pickers keep it still during a drag.
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ColorPickerCompatHorizontalScrollView extends HorizontalScrollView {
    public ColorPickerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
