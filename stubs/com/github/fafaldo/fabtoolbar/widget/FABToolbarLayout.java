// Stand-in for FABToolbarLayout (not served by any registry). Its first child is the button and
// its second the toolbar: the toolbar starts hidden, a tap on the button swaps the button for the
// toolbar, and hide() swaps them back.
package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FABToolbarLayout extends RelativeLayout {
    private View button;
    private View toolbar;

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() < 2) {
            return;
        }
        button = getChildAt(0);
        toolbar = getChildAt(1);
        toolbar.setVisibility(GONE);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setVisibility(GONE);
                toolbar.setVisibility(VISIBLE);
            }
        });
    }

    /** Hides the toolbar and brings the button back. */
    public void hide() {
        if (toolbar != null) {
            toolbar.setVisibility(GONE);
            button.setVisibility(VISIBLE);
        }
    }
}
