// githang status-bar-compat's StatusBarCompat under its obfuscated name: a(..) = setStatusBarColor.
package com.githang.statusbar;

import android.app.Activity;

public final class c_2 {

    private c_2() {
    }

    public static void a(Activity activity, int color) {
        StatusBarCompat.setStatusBarColor(activity, color);
    }
}
