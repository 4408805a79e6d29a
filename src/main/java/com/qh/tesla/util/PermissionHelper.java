/*
 * Handles the runtime-permission round trip for the two storage permissions. Callers check
 * hasPermissions and call requestPermissions when it is false. The listener is only read when a
 * result arrives, so it has to be set before requesting.
 */
package com.qh.tesla.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the storage permissions that downloads and the APK update need. The host forwards
 * onRequestPermissionsResult and onActivityResult; the listener runs once all are granted. A
 * permission refused with "don't ask again" sends the user to the app's settings page, and the
 * check runs again on return.
 */
public class PermissionHelper {

    /**
     * These codes tell this helper's results apart from anything else the host receives, so the
     * host's own request codes must not reuse 1001 or 1002.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    private static final int REQUEST_SETTINGS = 1002;
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Activity activity;
    private OnApplyPermissionListener listener;

    public interface OnApplyPermissionListener {
        void onPermissionGranted();
    }

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void setOnApplyPermissionListener(OnApplyPermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false at the first permission that is not granted, so it is true only when both are
     * granted.
     */
    public boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSIONS);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS) return;
        // The grant state is re-checked directly rather than read from grantResults.
        if (hasPermissions()) {
            if (listener != null) listener.onPermissionGranted();
            return;
        }
        // A denied permission that needs no rationale is taken as permanently refused. If every
        // denied permission still allows a rationale, nothing happens and the listener is not
        // called.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, REQUEST_SETTINGS);
                // The return opens the settings page at most once per result, even when both
                // permissions are blocked.
                return;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored because the settings page gives no meaningful result; only the
        // current grant state decides whether the listener runs.
        if (requestCode == REQUEST_SETTINGS && hasPermissions() && listener != null) {
            listener.onPermissionGranted();
        }
    }
}
