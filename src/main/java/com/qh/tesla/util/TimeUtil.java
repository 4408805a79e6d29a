/*
 * String helpers that turn millisecond or second counts into zero-padded clock text and a
 * yyyyMM-style string into a year-and-month label.
 */
package com.qh.tesla.util;

import android.text.TextUtils;

import java.util.Formatter;
import java.util.Locale;

public class TimeUtil {
    public static String formatMillis(int duration) {
        String mediaTime = "";
        int second = duration / 1000;
        int seconds = second % 60;
        int minutes = second / 60;
        int minute = minutes % 60;
        int hour = minutes / 60;
        // Hours appear only when non-zero. 3725000 ms gives "01:02:05", while 65000 ms gives
        // "01:05".
        if (hour > 9) {
            mediaTime = mediaTime + hour + ":";
        } else if (hour > 0) {
            mediaTime = mediaTime + "0" + hour + ":";
        }
        if (minute > 9) {
            mediaTime = mediaTime + minute + ":";
        } else if (minute > 0) {
            mediaTime = mediaTime + "0" + minute + ":";
        } else {
            mediaTime = mediaTime + "00:";
        }
        if (seconds > 9) {
            mediaTime = mediaTime + seconds;
        } else if (seconds > 0) {
            mediaTime = mediaTime + "0" + seconds;
        } else {
            mediaTime = mediaTime + "00";
        }
        return mediaTime;
    }

    public static String twoDigits(int num) {
        String result = "";
        // Zero and negative values all give "00".
        if (num > 9) {
            result += num;
        } else if (num > 0) {
            result += "0" + num;
        } else {
            result += "00";
        }
        return result;
    }

    public static String formatClock(int duration) {
        if (duration <= 0) {
            return "00:00";
        }

        String clock;
        int minutes = duration / 60;
        // Under an hour the result is mm:ss, otherwise hh:mm:ss, capped at "99:59:59" from 100
        // hours on. For example, 3725 s is 62 minutes, which gives hours 1, minutes 2 and seconds
        // 3725 - 3600 - 120 = 5, so "01:02:05".
        if (minutes < 60) {
            int seconds = duration % 60;
            clock = zeroPad(minutes) + ":" + zeroPad(seconds);
        } else {
            int hours = minutes / 60;
            if (hours > 99) {
                return "99:59:59";
            }
            minutes = minutes % 60;
            int seconds = duration - hours * 3600 - minutes * 60;
            clock = zeroPad(hours) + ":" + zeroPad(minutes) + ":" + zeroPad(seconds);
        }
        return clock;
    }

    public static String zeroPad(int inputValue) {
        String str = "";
        // Only 0 to 9 are padded; negative and larger values print unchanged.
        if(inputValue >= 0 && inputValue < 10){
            str = "0" + Integer.toString(inputValue);
        }else{
            str = str + inputValue;
        }
        return str;
    }

    public static String formatYearMonth(String originStr){
        if(TextUtils.isEmpty(originStr))
            return "";

        // Needs at least six characters. The first four become the year, followed by "年" and the
        // next two characters, with no suffix after the month.
        if(originStr.length() < 6)
            return "";

        String year = originStr.substring(0, 4);
        String month = originStr.substring(4, 6);

        return year + "年" + month;
    }


    /**
     * 格式化时间
     */
    public static String formatHms(int timeMs) {
        StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped at 24, so long durations keep growing in the first field.
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);

        return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }
}
