/*
 * Reports the index the user selected through one callback method.
 */
package com.qh.tesla.widget;

public interface IndexCallback {

    void onSelect(int index);
}
