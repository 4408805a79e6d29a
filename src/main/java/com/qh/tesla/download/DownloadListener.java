package com.qh.tesla.download;

import com.aliyun.player.bean.ErrorCode;

import java.util.List;

/**
 * Receives per-task download events; onTasksChanged delivers the whole task list rather than a
 * single task.
 */
public interface DownloadListener {
    void onPrepare(DownloadTask downloadTask);
    void onProgress(DownloadTask downloadTask, int percent);
    void onError(DownloadTask downloadTask, ErrorCode code, String msg, String requestId);
    void onTasksChanged(List<DownloadTask> taskList);

    void onWait(DownloadTask downloadTask);

    void onStart(DownloadTask downloadTask);

    void onComplete(DownloadTask downloadTask);

    void onStop(DownloadTask downloadTask);

    void onDelete(DownloadTask downloadTask);

    void onFileReady(DownloadTask downloadTask);
}
