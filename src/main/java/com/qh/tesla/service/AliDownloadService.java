/*
 * Keeps a started service attached to the shared DownloadManager so that finished downloads are
 * recorded in the media database. onCreate registers one listener and onDestroy removes it. Of
 * that listener's callbacks, only onComplete acts, passing the task to MediaDbManager; the rest
 * ignore their events. Binding is not offered, since onBind returns null, and onStartCommand keeps
 * the default restart behaviour.
 */
package com.qh.tesla.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.aliyun.player.bean.ErrorCode;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.DownloadListener;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;

import java.util.List;

public class AliDownloadService extends Service {

    private DownloadManager downloadManager;

    /**
     * Held in a field so the very same instance can be removed in onDestroy; removing a fresh
     * instance there would leave this one registered with the manager.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onPrepare(DownloadTask task) {
        }

        @Override
        public void onStart(DownloadTask task) {

        }

        @Override
        public void onStop(DownloadTask task) {

        }

        @Override
        public void onProgress(DownloadTask task, int percent) {

        }

        @Override
        public void onError(DownloadTask task, ErrorCode code, String msg,
                            String requestId) {
        }

        @Override
        public void onComplete(DownloadTask task) {
            // The only callback with an effect: the completed task is handed to the media database
            // so its downloaded state is stored.
            MediaDbManager.getInstance().markMediaDownloaded(task);

        }

        @Override
        public void onWait(DownloadTask task) {

        }

        @Override
        public void onFileReady(DownloadTask task) {

        }

        @Override
        public void onDelete(DownloadTask task) {

        }

        @Override
        public void onTasksChanged(List<DownloadTask> tasks) {
        }
    };

    @Override
    public void onCreate() {

        // The listener is attached here and stays registered until onDestroy, for the whole life
        // of the service.
        initDownloader();
        super.onCreate();
    }

    private void initDownloader() {

        downloadManager = DownloadManager.getInstance(this);
        downloadManager.addDownloadListener(downloadListener);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Detaching here stops the manager from calling into this service after it is destroyed.
        downloadManager.removeDownloadListener(downloadListener);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
