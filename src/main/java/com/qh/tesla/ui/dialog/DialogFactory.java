/*
 * Single place that constructs LoadingDialog; the returned dialog is not shown, so callers must
 * call show themselves.
 */
package com.qh.tesla.ui.dialog;

import android.app.Activity;

/**
 * Builds the app's dialogs.
 */
public class DialogFactory {

    public static LoadingDialog createLoadingDialog(Activity activity, String message) {
        return new LoadingDialog(activity, message);
    }
}
