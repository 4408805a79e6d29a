/*
 * Installs a process-wide uncaught-exception handler that writes a "crashed" flag to the default
 * shared preferences and then ends the process. Call init with a Context before any crash. It
 * stores the Context used for the preference write, saves the previous default handler and
 * installs this singleton in its place.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CrashHandler2 implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "h";
    private static CrashHandler2 instance = new CrashHandler2();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;


    private CrashHandler2() {
    }

    public static CrashHandler2 getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // For any non-null throwable, handleException writes the flag and returns true. The saved
        // handler therefore runs only for a null throwable, and only when one was saved. Every
        // other case kills the process.
        if (!handleException(ex) && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        saveCrashState();
        return true;
    }

    public void saveCrashState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("crashed",true);
        // commit writes synchronously, so the flag is stored before the process is killed.
        editor.commit();
    }
}
