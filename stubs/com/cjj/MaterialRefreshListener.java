// Stand-in for MaterialRefreshListener (not served by any registry): told by MaterialRefreshLayout
// when the list is pulled down. Loading more at the bottom is never switched on here.
package com.cjj;

public abstract class MaterialRefreshListener {
    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
    }
}
