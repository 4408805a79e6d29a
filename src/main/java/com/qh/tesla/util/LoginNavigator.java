/*
 * Opens the login screen from any Context with an explicit intent that carries no extras.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.content.Intent;

import com.qh.tesla.ui.LoginActivity;

public class LoginNavigator {
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }
}
