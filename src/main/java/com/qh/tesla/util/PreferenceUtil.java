/*
 * Reads and writes settings in one private SharedPreferences file named by prefFileName, always
 * opened through the application context. Writers commit synchronously and ignore the success flag
 * that commit returns. putPreference chooses the editor call from the value's runtime type, while
 * each typed putter and getter handles a single type.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PreferenceUtil {

    /**
     * Every method reads this at call time, so changing it sends all later reads and writes to a
     * different file.
     */
    public static String prefFileName = "app_setting";

    public static void putPreference(Context context, String key, Object object) {

        SharedPreferences value = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = value.edit();

        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Double) {
            // Doubles are stored as strings: 2.5 is saved as "2.5", so read it back with getString
            // and parse it.
            editor.putString(key, String.valueOf(((Double) object).doubleValue()));
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // A null value also lands here, because instanceof is false for null.
            throw new IllegalArgumentException("not support type");
        }
        // commit writes to disk on the calling thread before it returns.
        editor.commit();

    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // A null context or an empty key makes this a silent no-op.
        if (context == null || TextUtils.isEmpty(key))
            return;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences value = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        return value.getString(key, defaultValue);
    }

    public static int getInt(Context context, String key) {
        // A missing key reads as 0, while a key stored with another type makes getInt throw
        // ClassCastException.
        return getIntOrDefault(context, key, 0);
    }

    public static int getIntOrDefault(Context context, String key, int defaultValue) {
        SharedPreferences value = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        return value.getInt(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (context == null || TextUtils.isEmpty(key))
            return false;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences value = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        return value.getLong(key, defaultValue);
    }

}
