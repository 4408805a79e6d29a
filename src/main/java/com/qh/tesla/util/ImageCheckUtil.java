/*
 * Keeps a per-day counter in an ObservableInt and stores it in the "ImageCheckUtil" preferences
 * together with the last update time. The counter resets when the calendar day changes.
 * getInstance creates the single instance lazily. Its constructor reloads the stored count and
 * resets it if the stored time falls on a different day.
 */
package com.qh.tesla.util;

import android.content.SharedPreferences;
import android.databinding.ObservableInt;
import android.text.TextUtils;

import com.qh.tesla.app.AppContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCheckUtil {

    private static ImageCheckUtil instance;

    public ObservableInt count;

    private long date;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ImageCheckUtil() {
        SharedPreferences sp = AppContext.getInstance().getSharedPreferences("ImageCheckUtil", 0);
        count = new ObservableInt(sp.getInt("ImageCheckUtil_COUNT", 0));
        // Without a stored time the current time is used, so a fresh start counts as the same day.
        date = sp.getLong("ImageCheckUtil_DATE", System.currentTimeMillis());

        if (isNewDay()) {
            resetCounter();
        }
    }

    public static ImageCheckUtil getInstance() {
        if (instance == null) {
            synchronized (ImageCheckUtil.class) {
                if (instance == null) {
                    instance = new ImageCheckUtil();
                }
            }
        }
        return instance;
    }

    public void increment() {
        // The first call on a new day only resets the counter to 0; that call itself is not
        // counted.
        if (isNewDay()) {
            resetCounter();
            return;
        }
        SharedPreferences sp = AppContext.getInstance().getSharedPreferences("ImageCheckUtil", 0);
        SharedPreferences.Editor editor = sp.edit();
        count.set(count.get() + 1);
        editor.putInt("ImageCheckUtil_COUNT", count.get());
        // Only the stored time is updated here. The in-memory date field changes only in
        // resetCounter and the constructor.
        editor.putLong("ImageCheckUtil_DATE", System.currentTimeMillis());
        editor.commit();
    }

    public void resetCount() {
        resetCounter();
    }

    public void resetCounter() {
        count.set(0);
        date = System.currentTimeMillis();
        SharedPreferences sp = AppContext.getInstance().getSharedPreferences("ImageCheckUtil", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ImageCheckUtil_COUNT");
        editor.remove("ImageCheckUtil_DATE");
        editor.commit();
    }

    public void resetIfNewDay() {
        if (isNewDay()) {
            resetCounter();
            return;
        }
    }

    private boolean isNewDay() {
        String d1 = dateFormat.format(new Date(date));
        String d2 = dateFormat.format(new Date());
        // Days are compared as yyyy-MM-dd strings in the default time zone, so passing local
        // midnight starts a new day.
        return TextUtils.isEmpty(d1) || !d1.equals(d2);
    }


}
