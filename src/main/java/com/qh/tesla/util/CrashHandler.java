/*
 * Installs one shared instance as the process-wide default uncaught-exception handler when init is
 * called; from then on any uncaught exception on any thread is logged under "error_crash", after
 * which the process kills itself and exits.
 */
package com.qh.tesla.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler INSTANCE = new CrashHandler();
	private Context context;
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Only the exception's string form is logged, not its stack trace.
		LogUtil.logError("error_crash", ex.toString());
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
