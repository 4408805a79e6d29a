package com.qh.tesla.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Shows server times ("yyyy-MM-dd HH:mm:ss") to the minute.
 */
public class DateFormatter {

    /**
     * Text that does not parse is shown as it is; null gives "".
     */
    public static String formatTime(String time) {
        if (time == null) return "";
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
