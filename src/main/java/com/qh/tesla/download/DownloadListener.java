/*
 * Callback contract for download task events, each receiving the affected DownloadTask, plus a
 * percent for progress or an error code, message and request id for errors. Implementers must
 * supply onProgress, onError, onWait, onStart, onStop and onDelete; every other callback defaults
 * to a no-op, except onComplete, which forwards to onCompletion so overriding either name catches
 * completion.
 */
package com.qh.tesla.download;

import com.aliyun.player.bean.ErrorCode;

import java.util.List;

public interface DownloadListener {
    default void onPrepare(DownloadTask downloadTask) { }
    void onProgress(DownloadTask downloadTask, int percent);
    void onError(DownloadTask downloadTask, ErrorCode code, String msg, String requestId);
    default void onTasksChanged(List<DownloadTask> taskList) { }

    void onWait(DownloadTask downloadTask);

    void onStart(DownloadTask downloadTask);

    default void onComplete(DownloadTask downloadTask) { onCompletion(downloadTask); }

    void onStop(DownloadTask downloadTask);

    void onDelete(DownloadTask downloadTask);

    default void onFileReady(DownloadTask downloadTask) { }

    // Older names some listeners still override; onComplete hands on to onCompletion.
    default void onCompletion(DownloadTask downloadTask) { }
    default void onAdd(DownloadTask downloadTask) { }
    default void onAddAll(List<DownloadTask> taskList) { }
    default void onPrepared(List<DownloadTask> taskList) { }
    default void onUpdate(DownloadTask downloadTask) { }
}
