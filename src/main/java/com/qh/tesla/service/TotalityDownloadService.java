/*
 * Service whose onBind returns null, so binding to it yields no binder.
 */
package com.qh.tesla.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class TotalityDownloadService extends Service {


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
