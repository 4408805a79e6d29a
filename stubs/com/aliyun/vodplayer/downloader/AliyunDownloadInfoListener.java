// Stand-in for the Aliyun legacy VOD SDK (not served): download progress callbacks.
package com.aliyun.vodplayer.downloader;

public interface AliyunDownloadInfoListener {
    void onStart(AliyunDownloadMediaInfo info);
    void onProgress(AliyunDownloadMediaInfo info, int percent);
    void onStop(AliyunDownloadMediaInfo info);
    void onCompletion(AliyunDownloadMediaInfo info);
    void onError(AliyunDownloadMediaInfo info, int code, String msg);
    void onM3u8IndexUpdate(AliyunDownloadMediaInfo info, int index);
}
