// Stand-in for SmartRefreshLayout 2.x (not served): the RefreshLayout interface (obfuscated name) handed to listeners.
package com.scwang.smart.refresh.layout.a;

public interface f_2 {
}
