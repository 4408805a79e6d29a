package com.qh.tesla.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from any Context. A null context (a fragment already detached) shows nothing.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        if (context == null) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int textRes) {
        if (context == null) return;
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }
}
