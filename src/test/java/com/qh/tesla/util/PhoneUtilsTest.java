/*
 * Pins the bounds of PhoneUtils' checks with a case on each side: a phone number is 11 digits
 * whose second digit is 3 to 9, and a password is 6 to 20 letters or digits, with Chinese
 * characters not counting. Null fails both checks rather than throwing.
 */
package com.qh.tesla.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules of the login, register and password screens. */
public class PhoneUtilsTest {

    @Test
    public void phoneIsElevenDigits() {
        assertTrue(PhoneUtils.isValidPhone("13812345678"));
        assertFalse(PhoneUtils.isValidPhone("1381234567"));
        // Twelve digits fail, so the check covers the whole string and not just a prefix.
        assertFalse(PhoneUtils.isValidPhone("138123456789"));
    }

    @Test
    public void phoneStartsWithOneThenThreeToNine() {
        assertTrue(PhoneUtils.isValidPhone("19912345678"));
        assertFalse(PhoneUtils.isValidPhone("12812345678"));
        assertFalse(PhoneUtils.isValidPhone("23812345678"));
    }

    @Test
    public void phoneHoldsOnlyDigits() {
        assertFalse(PhoneUtils.isValidPhone("138 1234567"));
        assertFalse(PhoneUtils.isValidPhone("1381234567a"));
        assertFalse(PhoneUtils.isValidPhone(null));
    }

    @Test
    public void passwordIsSixToTwentyCharacters() {
        assertTrue(PhoneUtils.isValidPassword("abc123"));
        // Exactly 20 characters is still valid; 21 in the next case fails.
        assertTrue(PhoneUtils.isValidPassword("abcdefghij1234567890"));
        assertFalse(PhoneUtils.isValidPassword("abc12"));
        assertFalse(PhoneUtils.isValidPassword("abcdefghij12345678901"));
    }

    @Test
    public void passwordHoldsOnlyLettersAndDigits() {
        assertTrue(PhoneUtils.isValidPassword("123456"));
        assertTrue(PhoneUtils.isValidPassword("Abcdef"));
        assertFalse(PhoneUtils.isValidPassword("abc 123"));
        assertFalse(PhoneUtils.isValidPassword("abc_123"));
        // Chinese characters fail even with ordinary letters and digits around them.
        assertFalse(PhoneUtils.isValidPassword("密码abc123"));
        assertFalse(PhoneUtils.isValidPassword(null));
    }

    @Test
    public void whitespaceOnlyAccountPasswordOrCodeCountsAsBlank() {
        // isBlank treats a string of spaces alone as blank, while text with spaces around it is
        // not blank.
        assertTrue(PhoneUtils.isBlank("   "));
        assertTrue(PhoneUtils.isMsgCodeEmpty(""));
        assertFalse(PhoneUtils.isBlank(" a "));
        assertFalse(PhoneUtils.isMsgCodeEmpty("1234"));
    }
}
