/*
 * Holds the most recently set Activity weakly, guarded by a shared lock, so callers can find it
 * without keeping it from being collected.
 */
package com.qh.tesla.service;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 保存当前activity的弱引用
 */
public class CurrentActivity {
    private static Object lock = new Object();
    private static WeakReference<Activity> activityRef;

    public static void setCurrent(Activity activity) {
        synchronized (lock) {
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Returns null both before any setCurrent call and once the referenced activity has been
     * garbage-collected.
     */
    public static Activity getCurrent() {
        synchronized (lock) {
            if (activityRef == null) {
                return null;
            }
            return activityRef.get();
        }
    }
}
