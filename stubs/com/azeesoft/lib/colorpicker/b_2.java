// Stand-in for the azeesoft colour picker's horizontal scroll view (not served by any registry;
// the code names it b_2): a plain HorizontalScrollView; the pickers keep it still during a drag.
package com.azeesoft.lib.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class b_2 extends HorizontalScrollView {
    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
