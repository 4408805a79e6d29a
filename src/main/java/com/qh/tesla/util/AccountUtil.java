package com.qh.tesla.util;

import android.text.TextUtils;

import com.qh.tesla.app.AppContext;

/**
 * Login state checks.
 */
public class AccountUtil {

    public static boolean isLoggedIn() {
        return AppContext.getInstance().isLoggedIn();
    }

    /**
     * Logged in and the session holds a user id and an access token, so user requests can be
     * sent.
     */
    public static boolean isAccountReady() {
        return isLoggedIn() && !TextUtils.isEmpty(AppContext.getInstance().getUserSub())
                && !TextUtils.isEmpty(AppContext.getInstance().getAccessToken());
    }
}
