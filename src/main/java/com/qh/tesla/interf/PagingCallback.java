/*
 * Declares two callbacks, onLoadMore and onRefresh, for paging hosts to implement.
 */
package com.qh.tesla.interf;

public interface PagingCallback {
    void onLoadMore();
    void onRefresh();
}
