// Stand-in for SmartRefreshLayout 2.x (not served): OnRefreshListener (obfuscated name).
package com.scwang.smart.refresh.layout.c;

import com.scwang.smart.refresh.layout.a.f_2;

public interface g_2 {
    /** onRefresh: called when the layout starts refreshing. */
    void a_(f_2 refreshLayout);
}
