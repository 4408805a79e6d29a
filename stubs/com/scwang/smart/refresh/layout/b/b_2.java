// Stand-in for SmartRefreshLayout 2.x (not served): RefreshState under its obfuscated name; the same constants.
package com.scwang.smart.refresh.layout.b;

import com.scwang.smart.refresh.layout.constant.RefreshState;

public final class b_2 {
    public static final RefreshState Refreshing = RefreshState.Refreshing;

    private b_2() {
    }
}
