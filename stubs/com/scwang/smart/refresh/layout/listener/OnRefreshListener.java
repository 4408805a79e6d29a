// Stand-in for SmartRefreshLayout 2.x (not served): OnRefreshListener.
package com.scwang.smart.refresh.layout.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    /** Called when the layout starts refreshing. */
    void onRefresh(RefreshLayout refreshLayout);
}
