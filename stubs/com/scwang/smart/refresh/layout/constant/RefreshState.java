// Stand-in for SmartRefreshLayout 2.x (not served): the states of a refresh layout.
package com.scwang.smart.refresh.layout.constant;

public enum RefreshState {
    None,
    PullDownToRefresh,
    Refreshing
}
