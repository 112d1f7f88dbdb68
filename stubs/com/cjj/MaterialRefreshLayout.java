// Stand-in for MaterialRefreshLayout (not served by any registry): the support library's
// SwipeRefreshLayout does the work; pulling its one child (the list) down calls the listener's
// onRefresh, and finishRefresh() stops the refresh indicator.
package com.cjj;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Offers no setLoadMore or finishRefreshLoadMore, unlike the library's layout.
 */
public class MaterialRefreshLayout extends SwipeRefreshLayout {

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaterialRefreshListener(final MaterialRefreshListener listener) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh(MaterialRefreshLayout.this);
            }
        });
    }

    /** Finishes the refresh: the indicator stops and goes away. */
    public void finishRefresh() {
        setRefreshing(false);
    }
}
