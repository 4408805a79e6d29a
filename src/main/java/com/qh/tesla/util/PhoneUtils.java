package com.qh.tesla.util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Input checks for the login, register and password screens, plus a few date helpers.
 */
public class PhoneUtils {

    /**
     * A mainland mobile number: 11 digits, "1" followed by 3 to 9.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 6 to 20 characters, letters and digits only (the password screens enable their button from
     * 6 to 20 characters).
     */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,20}$");

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Whitespace-only text counts as blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isMsgCodeEmpty(String code) {
        return isBlank(code);
    }

    /**
     * Pads 1 to "01"; used to rebuild "yyyyMM" after stepping the month.
     */
    public static String toTwoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String getCurrentDay() {
        return DateUtil.currentDate();
    }

    /**
     * This month as yyyyMM.
     */
    public static String getYearMonth() {
        return DateUtil.currentYearMonth();
    }

    public static boolean isInStage(String version, String[] stages) {
        return Arrays.asList(stages).contains(version);
    }
}
