// Stand-in for the Aliyun legacy VOD SDK's media downloader (not served): fetches the URL's file into the save path.
package com.aliyun.vodplayer.core.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AlivcMediaDownloader {
    public interface OnDownloadErrorListener { void onDownloadError(String url, int errorCode, String errorMsg); }
    public interface OnDownloadProgressListener { void onDownloadProgress(String url, int percent); }
    public interface OnDownloadCompletionListener { void onDownloadCompletion(String url); }
    public interface OnDownloadStartListener { void onDownloadStart(String url); }
    public interface OnDownloadStopListener { void onDownloadStop(String url); }
    public interface OnDownloadM3u8IndexUpdateListener { void onDownloadM3u8IndexUpdate(String url, int index); }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnDownloadErrorListener errorListener;
    private OnDownloadProgressListener progressListener;
    private OnDownloadCompletionListener completionListener;
    private String mp4Path;
    private volatile boolean stopped;

    public void setOnDownloadErrorListener(OnDownloadErrorListener l) { errorListener = l; }
    public void setOnDownloadProgressListener(OnDownloadProgressListener l) { progressListener = l; }
    public void setOnDownloadCompletionListener(OnDownloadCompletionListener l) { completionListener = l; }
    // Start and stop are reported by the caller (DownloadItem) itself; a whole file has no m3u8 index.
    public void setOnDownloadStartListener(OnDownloadStartListener l) { }
    public void setOnDownloadStopListener(OnDownloadStopListener l) { }
    public void setOnDownloadM3u8IndexUpdateListener(OnDownloadM3u8IndexUpdateListener l) { }

    /**
     * The key and round count are ignored, so bytes are saved exactly as fetched, unlike the SDK,
     * which decrypts an encrypted stream with them.
     */
    public void setDownloadSourceKey(String key, int circleCount) {
    }

    /**
     * Ignored: an m3u8 URL is fetched as one file to the mp4 path, unlike the SDK, which saves an
     * m3u8 download under this name and folder.
     */
    public void setSaveM3u8Path(String fileName, String dir) {
    }

    public void setSaveMp4Path(String path) {
        mp4Path = path;
    }

    /** Starts the fetch and returns 0 at once; the index (m3u8 segment) is not used for a whole file. */
    public int startDownloadMedia(final String url, String format, int index) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url);
            }
        }, "AlivcMediaDownloader").start();
        return 0;
    }

    public void stopDownloadMedia() {
        stopped = true;
    }

    public void clearDownloadMedia() {
        stopped = true;
        if (mp4Path != null) new File(mp4Path).delete();
    }

    private void fetch(final String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() >= 400) {
                error(url, ((HttpURLConnection) conn).getResponseCode(), "HTTP " + ((HttpURLConnection) conn).getResponseCode());
                return;
            }
            long total = conn.getContentLength(), done = 0;
            File file = new File(mp4Path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            int last = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[16384];
                for (int n; !stopped && (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != last && percent < 100) progress(url, last = percent);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!stopped) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionListener != null) completionListener.onDownloadCompletion(url);
                    }
                });
            }
        } catch (Exception e) {
            if (!stopped) error(url, 8001, String.valueOf(e));
        }
    }

    private void progress(final String url, final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) progressListener.onDownloadProgress(url, percent);
            }
        });
    }

    private void error(final String url, final int code, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) errorListener.onDownloadError(url, code, msg);
            }
        });
    }
}
