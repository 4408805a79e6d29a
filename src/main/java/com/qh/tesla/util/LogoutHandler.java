package com.qh.tesla.util;

import android.app.Activity;

/**
 * Last step of a logout from the parent centre.
 */
public class LogoutHandler {

    private static LogoutHandler instance;

    public static synchronized LogoutHandler getInstance() {
        if (instance == null) {
            instance = new LogoutHandler();
        }
        return instance;
    }

    /**
     * Clears the "already_show" flag, as the profile screen does on logout, so the next account
     * sees the home notice popup again.
     */
    public void onLogout(Activity activity) {
        PreferenceUtil.putPreference(activity, "already_show", false);
    }
}
