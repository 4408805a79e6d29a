/*
 * Marks a click as fast when it comes within 500 ms of the last accepted one; fast clicks leave
 * lastClickTime unchanged.
 */
package com.qh.tesla.util;

public class ClickFilter {

    public static long lastClickTime;
    /**
     * 是否快速点击
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long temp = time - lastClickTime;
        if (0 <= temp && temp <= 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
