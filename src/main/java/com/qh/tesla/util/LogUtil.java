/*
 * Leveled logging entry points with an optional category tag. Each call compares its Android log
 * level with one static threshold.
 */
package com.qh.tesla.util;

import android.util.Log;

// Log output is disabled; each call only checks the level.
public class LogUtil {
    private static String tagName = "qh_pad";
    /**
     * Log.ASSERT (7) is the highest Android level, so only logFatal passes its check. For example,
     * logWarn tests Log.WARN (5) >= 7, which is false.
     */
    private static int logLevel = Log.ASSERT;

    private static long sequence = 0;

    private static final Object lock = new Object();

    public static void logVerbose(String message) {
        if (Log.VERBOSE >= logLevel) {
        }
    }

    public static void logVerbose(String category, String message) {
        if (Log.VERBOSE >= logLevel) {
        }
    }

    public static void logDebug(String message) {
        if (Log.DEBUG >= logLevel) {
        }
    }

    public static void logDebug(String category, String message) {
        if (Log.DEBUG >= logLevel) {
        }
    }

    public static void logInfo(String category, String message) {
        if (Log.INFO >= logLevel) {
        }
    }

    public static void logWarn(String category, String message) {
        if (Log.WARN >= logLevel) {
        }
    }

    public static void logError(String category, String message) {
        if (Log.ERROR >= logLevel) {
        }
    }

    /**
     * At the default threshold this is the only condition that holds, because both sides equal
     * Log.ASSERT.
     */
    public static void logFatal(String category, String message) {
        if (Log.ASSERT >= logLevel) {
        }
    }
}
