/*
 * Static helpers that format epoch milliseconds and the current time as date strings, parse such
 * strings back to milliseconds, and format second counts as durations. Each call builds its own
 * SimpleDateFormat, which uses the default time zone and locale.
 */
package com.qh.tesla.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private static final String TAG = "i";

    /**
     * 按照格式 yyyy-MM-dd 获取当前的日期
     */
    public static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * 时间戳转换为字符时间
     */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /**
     * 时间戳转换为字符时间
     */
    public static String formatDayStart(long millis) {
        // The pattern holds literal zeros for the time of day, so any moment prints as the start
        // of its day.
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date(millis));
    }

    /**
     * 字符时间转换为时间戳
     */
    public static Long parseDayStart(String string) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        Calendar calendar = Calendar.getInstance();

        // If parsing fails, the calendar keeps the current time, so the method returns now instead
        // of throwing.
        try {
            calendar.setTime(sdf.parse(string));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar.getTimeInMillis();
    }

    /**
     * 时间戳转换为字符时间
     */
    public static String formatHour(long millis) {
        // Minutes and seconds print as literal zeros, which truncates the time to the start of its
        // hour.
        return new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new Date(millis));
    }

    /**
     * 字符时间转换为时间戳
     */
    public static Long parseHour(String string) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(sdf.parse(string));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar.getTimeInMillis();
    }

    /**
     * 格式化视频时长，传入秒数
     */
    public static String formatDuration(int seconds) {
        // Only 0 to 3599 seconds are formatted as mm:ss. Negative values and an hour or more give
        // "00:00". For example, 125 gives 2 minutes and 5 seconds, so "02:05".
        if (seconds < 0 || seconds >= 3600) {
            return "00:00";
        }

        StringBuilder builder = new StringBuilder();

        int minute = seconds / 60;
        int second = seconds % 60;

        builder.append(String.format("%02d", minute)).append(":").append(String.format("%02d", second));
        return builder.toString();
    }

    /**
     * 获取当前的时分格式（24小时制）
     */
    public static String currentHourMinute() {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis()));
    }

    /**
     * 按照格式 yyyyMM 获取当前的日期
     */
    public static String currentYearMonth() {
        return new SimpleDateFormat("yyyyMM").format(new Date(System.currentTimeMillis()));
    }

    /**
     * 判断时间是否小于当前时间
     */
    public static boolean isBeforeToday(String endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar calendarEnd = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        try {
            calendarEnd.setTime(sdf.parse(endDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The result is positive once the current instant is past midnight at the start of the
        // parsed day. An endDate equal to today's date therefore already returns true.
        int result = currentDate.compareTo(calendarEnd);
        if (result > 0) {
            return true;
        }

        return false;
    }
}
