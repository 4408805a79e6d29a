/*
 * Declares a single hook, cancelLoadTask, for implementers to stop loading.
 */
package com.qh.tesla.interf;

public interface Refreshable {
    public void cancelLoadTask();
}
