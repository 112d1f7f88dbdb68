// Stand-in for the azeesoft colour picker's vertical scroll view (not served by any registry): a
// plain ScrollView; the pickers keep it still during a drag by themselves.
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ColorPickerCompatScrollView extends ScrollView {
    public ColorPickerCompatScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
