// Stand-in for SmartRefreshLayout 2.x (not served): the RefreshLayout interface handed to listeners.
package com.scwang.smart.refresh.layout.api;

public interface RefreshLayout {
}
