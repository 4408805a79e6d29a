/*
 * Runs one video download: a DownloadNetFlow looks up the downloadable entries for a play auth or
 * a data source, the entry whose vid, quality and format match the request is chosen, and an
 * AlivcMediaDownloader is started on it. run() does the lookup, and the flow's onSuccess calls
 * startDownloadFinally, which builds and starts the downloader. Status changes are written into an
 * AliyunDownloadMediaInfo and reported through the listener from setDownloadInfoListener, some
 * posted to the main looper and some sent on the thread that raised them. stopDownloadMedia clears
 * needDownload, which run, startDownloadFinally and the error callback check, so a stop before the
 * start keeps the download from being started.
 */
package com.aliyun.vodplayer.core.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.core.downloader.bean.DownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshPlayAuthCallback;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.VcPlayerLog;

import java.io.File;
import java.util.List;

public class DownloadItem implements Runnable {

    private static final String TAG = DownloadItem.class.getSimpleName();
    /**
     * 运行在mainHandler的任务
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    /**
     * 当前播放信息
     */
    private AliyunPlayAuth mPlayAuth;
    private AliyunDataSource mDataSource;
    /**
     * 下载配置
     */
    private AliyunDownloadConfig mDownloadConfig;
    /**
     * 缓存
     */
    private InfoSaveHelper infoSaveHelper;
    /**
     * Stays null until setDownloadInfoListener is called, and every callback below uses it without
     * a null check, so it has to be set before run() or stopDownloadMedia().
     */
    private AliyunDownloadInfoListener innerDownloadListener = null;
    /**
     * Volatile because stopDownloadMedia writes it on the caller's thread while run(),
     * startDownloadFinally and the downloader callbacks read it on other threads.
     */
    private volatile boolean needDownload = true;
    /**
     * 当前下载的路径信息
     */
    private DownloadMediaInfo downloadMediaInfo;
    /**
     * Begins as the placeholder built in the constructor and is replaced in startDownloadFinally
     * by the chosen entry's info, so getDownloadMediaInfo returns a different object once a
     * download has started.
     */
    private AliyunDownloadMediaInfo outDownloadMediaInfo;
    /**
     * 具体下载操作
     */
    private AlivcMediaDownloader mediaDownloader;
    /**
     * 播放凭证刷新回调
     */
    private AliyunRefreshPlayAuthCallback mAuthCallback;

    /**
     * mDownloadConfig and infoSaveHelper have to be assigned before newDownloadMediaInfoByVid,
     * which reads the download directory and fills from the cache helper.
     */
    public DownloadItem(Context context, AliyunDataSource dataSource, AliyunDownloadConfig downloadConfig) {
        this.mContext = context;
        this.mDataSource = dataSource;
        this.mDownloadConfig = downloadConfig;
        this.infoSaveHelper = new InfoSaveHelper(downloadConfig.getDownloadDir());
        this.outDownloadMediaInfo = newDownloadMediaInfoByVid(mDataSource.getVideoId(), mDataSource.getQuality(), mDataSource.getFormat());
    }

    /**
     * mAuthCallback is assigned last; newDownloadMediaInfoByVid does not use it, and only
     * refreshPlayAuth in runFlowByPlayAuth reads it.
     */
    public DownloadItem(Context context, AliyunPlayAuth playAuth, AliyunDownloadConfig downloadConfig, AliyunRefreshPlayAuthCallback authCallback) {
        this.mContext = context;
        this.mPlayAuth = playAuth;
        this.mDownloadConfig = downloadConfig;
        this.infoSaveHelper = new InfoSaveHelper(downloadConfig.getDownloadDir());
        this.outDownloadMediaInfo = newDownloadMediaInfoByVid(mPlayAuth.getVideoId(), mPlayAuth.getQuality(), mPlayAuth.getFormat());
        this.mAuthCallback = authCallback;
    }

    public AliyunDownloadMediaInfo getDownloadMediaInfo() {
        return this.outDownloadMediaInfo;
    }

    @Override
    public void run() {
        // If a stop came first nothing runs and no listener is called; a play auth takes
        // precedence over a data source, and with neither set run() does nothing.
        if (needDownload) {
            if (mPlayAuth != null) {
                runFlowByPlayAuth(mPlayAuth);
            } else if (mDataSource != null) {
                runFlowByDataSource(mDataSource);
            }
        }
    }

    private void runFlowByPlayAuth(AliyunPlayAuth playAuth) {
        // Stores the refreshed auth in mPlayAuth, so isSame and a later run() use it; with no
        // callback it returns null.
        DownloadNetFlow downloadNetFlow = new DownloadNetFlow(playAuth, DownloadNetFlow.FlowType.start) {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format) {
                AliyunPlayAuth auth = null;
                if (DownloadItem.this.mAuthCallback != null) {
                    DownloadItem.this.mPlayAuth = DownloadItem.this.mAuthCallback.refreshPlayAuth(vid, quality, format);
                    auth = DownloadItem.this.mPlayAuth;
                }
                return auth;
            }
        };
        downloadNetFlow.setOnDownloadFlowListener(new DownloadNetFlow.OnDownloadFlowListener() {
            @Override
            public void onSuccess() {

                // Picks the first entry whose vid, quality and format all equal the request; e.g.
                // a request for quality B, format mp4 against entries [A/mp4, B/m3u8, B/mp4]
                // selects the third.
                List<DownloadMediaInfo> downloadMediaInfos = downloadNetFlow.getDownloadInfos();
                DownloadMediaInfo currentDownloadInfo = null;
                if (downloadMediaInfos != null && !downloadMediaInfos.isEmpty()) {
                    for (DownloadMediaInfo downloadMediaInfo : downloadMediaInfos) {
                        AliyunDownloadMediaInfo mediaInfo = downloadMediaInfo.getOutMediaInfo();
                        if (mediaInfo != null
                                && mediaInfo.getFormat().equals(playAuth.getFormat())
                                && mediaInfo.getQuality().equals(playAuth.getQuality())
                                && mediaInfo.getVid().equals(playAuth.getVideoId())) {
                            currentDownloadInfo = downloadMediaInfo;
                            break;
                        }
                    }
                }
                // The chosen entry is a new object from the flow, not the constructor's
                // placeholder, so its save path and cached fields are set here before starting.
                if (currentDownloadInfo != null) {
                    //下载路径
                    currentDownloadInfo.getOutMediaInfo().setSavePath(AliyunDownloadManager.createSavePath(currentDownloadInfo.getOutMediaInfo(), mDownloadConfig.getDownloadDir()));
                    // 缓存填充
                    infoSaveHelper.fillDownloadInfoFromCache(currentDownloadInfo.getOutMediaInfo());
                }
                VcPlayerLog.d(TAG, "getDownloadNetFlow onSuccess : " + currentDownloadInfo);
                // Called even when no entry matched; startDownloadFinally then reports error 8011.
                startDownloadFinally(currentDownloadInfo);
            }

            @Override
            public void onFail(final int errorCode, final String errorMsg) {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onFail : " + errorMsg);
                //运行在ui线程
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        outDownloadMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                        innerDownloadListener.onError(outDownloadMediaInfo, errorCode, errorMsg);
                    }
                });
            }
        });
        // The listener is registered before get() so that onSuccess or onFail of this lookup
        // reaches it.
        downloadNetFlow.setRuninMainThread(false);
        downloadNetFlow.get();
    }

    private void runFlowByDataSource(AliyunDataSource dataSource) {
        // Same flow as runFlowByPlayAuth, but a data source has no auth to renew, so
        // refreshPlayAuth returns null.
        DownloadNetFlow downloadNetFlow = new DownloadNetFlow(mContext, dataSource) {
            @Override
            public AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format) {
                return null;
            }
        };
        downloadNetFlow.setOnDownloadFlowListener(new DownloadNetFlow.OnDownloadFlowListener() {
            @Override
            public void onSuccess() {

                List<DownloadMediaInfo> downloadMediaInfos = downloadNetFlow.getDownloadInfos();
                DownloadMediaInfo currentDownloadInfo = null;
                if (downloadMediaInfos != null && !downloadMediaInfos.isEmpty()) {
                    for (DownloadMediaInfo downloadMediaInfo : downloadMediaInfos) {
                        AliyunDownloadMediaInfo mediaInfo = downloadMediaInfo.getOutMediaInfo();
                        if (mediaInfo != null
                                && mediaInfo.getFormat().equals(dataSource.getFormat())
                                && mediaInfo.getQuality().equals(dataSource.getQuality())
                                && mediaInfo.getVid().equals(dataSource.getVideoId())) {
                            currentDownloadInfo = downloadMediaInfo;
                            break;
                        }
                    }
                }
                if (currentDownloadInfo != null) {
                    //下载路径
                    currentDownloadInfo.getOutMediaInfo().setSavePath(AliyunDownloadManager.createSavePath(currentDownloadInfo.getOutMediaInfo(), mDownloadConfig.getDownloadDir()));
                    // 缓存填充
                    infoSaveHelper.fillDownloadInfoFromCache(currentDownloadInfo.getOutMediaInfo());
                }
                VcPlayerLog.d(TAG, "getDownloadNetFlow onSuccess : " + currentDownloadInfo);
                startDownloadFinally(currentDownloadInfo);
            }

            @Override
            public void onFail(final int errorCode, final String errorMsg) {
                VcPlayerLog.d(TAG, "getDownloadNetFlow onFail : " + errorMsg);
                //运行在ui线程
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        outDownloadMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                        innerDownloadListener.onError(outDownloadMediaInfo, errorCode, errorMsg);
                    }
                });
            }
        });
        downloadNetFlow.setRuninMainThread(false);
        downloadNetFlow.get();
    }

    /**
     * Synchronized with startDownloadFinally: either the stop lands before the needDownload check
     * there, so nothing starts, or after mediaDownloader is assigned, so the stop reaches it.
     */
    public synchronized void stopDownloadMedia() {
        needDownload = false;
        if (mediaDownloader != null) {
            mediaDownloader.stopDownloadMedia();
        }
        // Posted in every case, so onStop is reported even when no download had begun; the stop
        // listener then falls back to outDownloadMediaInfo.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadMediaInfo != null) {
                    downloadStopListener.onDownloadStop(downloadMediaInfo.getDownloadUrl());
                } else {
                    downloadStopListener.onDownloadStop(null);
                }
            }
        });
    }

    /**
     * Cached info is deleted only once a downloader exists; before a start this does nothing.
     */
    public void clearDownloadMedia() {
        if (mediaDownloader != null) {
            mediaDownloader.clearDownloadMedia();
            infoSaveHelper.deleteInfo(outDownloadMediaInfo);
        }
    }

    public void setDownloadInfoListener(AliyunDownloadInfoListener infoListener) {
        this.innerDownloadListener = infoListener;
    }

    /**
     * vid, format and quality are set before createSavePath, which receives this same object.
     */
    private AliyunDownloadMediaInfo newDownloadMediaInfoByVid(String vid, String quality, String format) {
        AliyunDownloadMediaInfo downloadMediaInfo = new AliyunDownloadMediaInfo();
        // 默认 Idle 状态 0进度
        downloadMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Idle);
        downloadMediaInfo.setProgress(0);
        // VID
        downloadMediaInfo.setVid(vid);
        // 格式
        downloadMediaInfo.setFormat(format);
        // 清晰度
        downloadMediaInfo.setQuality(quality);
        // 下载路径
        downloadMediaInfo.setSavePath(AliyunDownloadManager.createSavePath(downloadMediaInfo, mDownloadConfig.getDownloadDir()));
        // 缓存填充
        infoSaveHelper.fillDownloadInfoFromCache(downloadMediaInfo);
        return downloadMediaInfo;
    }

    /**
     * Uses the same precedence as run(): the play auth is compared if present, otherwise the data
     * source, and with neither the result is false; the arguments must be non-null because equals
     * is called on them.
     */
    public boolean isSame(String vid, String quality, String format) {
        boolean same = false;
        if (mPlayAuth != null) {
            if (vid.equals(mPlayAuth.getVideoId())
                    && quality.equals(mPlayAuth.getQuality())
                    && format.equals(mPlayAuth.getFormat())) {
                same = true;
            }
        } else if (mDataSource != null) {
            if (vid.equals(mDataSource.getVideoId())
                    && quality.equals(mDataSource.getQuality())
                    && format.equals(mDataSource.getFormat())) {
                same = true;
            }
        }
        return same;
    }

    /**********************************运行在子线程*************************************************/
    /**
     * 开始下载
     */
    private synchronized void startDownloadFinally(final DownloadMediaInfo infoDownloadMediaInfo) {
        // Runs on the thread that delivers the flow's onSuccess; a stop that has already happened
        // ends it here.
        if (!needDownload) {
            return;
        }
        // No entry matched the request, so the placeholder is marked Error and code 8011 is
        // reported on the main thread.
        if (infoDownloadMediaInfo == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    outDownloadMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Error);
                    innerDownloadListener.onError(outDownloadMediaInfo, 8011, "无合适下载项");
                }
            });
            return;
        }
        // The entry is marked Wait and published to downloadMediaInfo before the posted start
        // runnable, which reads that field.
        AliyunDownloadMediaInfo mediaInfo = infoDownloadMediaInfo.getOutMediaInfo();
        infoSaveHelper.fillDownloadInfoFromCache(mediaInfo);
        mediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Wait);
        downloadMediaInfo = infoDownloadMediaInfo;
        //添加运行在ui线程的任务
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadStartListener.onDownloadStart(downloadMediaInfo.getDownloadUrl());
            }
        });

        // A new downloader for each start; every listener is attached before startDownloadMedia so
        // events from the first moments of the download reach them.
        mediaDownloader = new AlivcMediaDownloader();
        mediaDownloader.setOnDownloadErrorListener(downloadErrorListener);
        mediaDownloader.setOnDownloadProgressListener(downloadProgressListener);
        mediaDownloader.setOnDownloadCompletionListener(downloadCompletionListener);
        mediaDownloader.setOnDownloadStartListener(downloadStartListener);
        mediaDownloader.setOnDownloadStopListener(downloadStopListener);
        mediaDownloader.setOnDownloadM3u8IndexUpdateListener(downloadM3u8IndexUpdateListener);

        // From here on getDownloadMediaInfo and the stop fallback refer to the chosen entry rather
        // than the placeholder.
        outDownloadMediaInfo = downloadMediaInfo.getOutMediaInfo();

        // The entry's key and circle count are handed to the downloader before the download is
        // started.
        mediaDownloader.setDownloadSourceKey(downloadMediaInfo.getKey(), downloadMediaInfo.getCircleCount());

        File mediaFile = new File(outDownloadMediaInfo.getSavePath());
        // For m3u8 the downloader gets the base name and folder separately, e.g. a save path
        // /d/abc.m3u8 gives name "abc" and directory "/d".
        if ("m3u8".equalsIgnoreCase(outDownloadMediaInfo.getFormat())) {
            String name = mediaFile.getName();
            String fileName = name.substring(0, name.lastIndexOf("."));
            mediaDownloader.setSaveM3u8Path(fileName, mediaFile.getParentFile().getAbsolutePath());
        }
        mediaDownloader.setSaveMp4Path(mediaFile.getAbsolutePath());
        VcPlayerLog.e(TAG, "startDownloadMedia  url = " + downloadMediaInfo.getDownloadUrl());
        // Passes the download index held in the info, which downloadM3u8IndexUpdateListener
        // updates; ret is only logged, and failures come back through the listeners.
        int ret = mediaDownloader.startDownloadMedia(downloadMediaInfo.getDownloadUrl(),
                outDownloadMediaInfo.getFormat(),
                outDownloadMediaInfo.getDownloadIndex());
        VcPlayerLog.e(TAG, "startDownloadMedia ret = " + ret + " , url = " + downloadMediaInfo.getDownloadUrl());
    }

    /**
     * Runs on the downloader's callback thread, not posted; after a stop the status still becomes
     * Error but the error is not passed on.
     */
    private AlivcMediaDownloader.OnDownloadErrorListener downloadErrorListener = new AlivcMediaDownloader.OnDownloadErrorListener() {
        @Override
        public void onDownloadError(String url, final int errorCode, final String errorMsg) {
            final AliyunDownloadMediaInfo info = downloadMediaInfo.getOutMediaInfo();
            if (info != null) {
                info.setStatus(AliyunDownloadMediaInfo.Status.Error);
                if (needDownload) {
                    innerDownloadListener.onError(info, errorCode, errorMsg);
                }
            }
        }
    };

    /**
     * Marks the info finished at 100 and Complete; unlike the error listener it does not check
     * needDownload.
     */
    private AlivcMediaDownloader.OnDownloadCompletionListener downloadCompletionListener = new AlivcMediaDownloader.OnDownloadCompletionListener() {
        @Override
        public void onDownloadCompletion(String url) {
            AliyunDownloadMediaInfo info = downloadMediaInfo.getOutMediaInfo();
            info.setProgress(100);
            info.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            innerDownloadListener.onCompletion(info);
        }
    };

    /**
     * Used both by the runnable posted in startDownloadFinally and by the downloader itself.
     */
    private AlivcMediaDownloader.OnDownloadStartListener downloadStartListener = new AlivcMediaDownloader.OnDownloadStartListener() {
        @Override
        public void onDownloadStart(String url) {
            AliyunDownloadMediaInfo info = downloadMediaInfo.getOutMediaInfo();
            if (info != null) {
                info.setStatus(AliyunDownloadMediaInfo.Status.Start);
                innerDownloadListener.onStart(info);
            }
        }
    };

    private AlivcMediaDownloader.OnDownloadStopListener downloadStopListener = new AlivcMediaDownloader.OnDownloadStopListener() {
        @Override
        public void onDownloadStop(String url) {
            // 停止可能发生在下载项确定之前
            AliyunDownloadMediaInfo info = downloadMediaInfo != null ? downloadMediaInfo.getOutMediaInfo() : outDownloadMediaInfo;
            if (info != null) {
                info.setStatus(AliyunDownloadMediaInfo.Status.Stop);
                innerDownloadListener.onStop(info);
            }
        }
    };

    /**
     * The stored progress only grows: a report of 40 while 55 is stored keeps 55, yet the listener
     * still receives 40.
     */
    private AlivcMediaDownloader.OnDownloadProgressListener downloadProgressListener = new AlivcMediaDownloader.OnDownloadProgressListener() {
        @Override
        public void onDownloadProgress(String url, final int p) {
            final AliyunDownloadMediaInfo info = downloadMediaInfo.getOutMediaInfo();
            if (info != null) {
                if (p > info.getProgress()) {
                    info.setProgress(p);
                }
                innerDownloadListener.onProgress(info, p);
            }
        }
    };

    /**
     * Keeps the latest m3u8 index in the info; startDownloadFinally passes that field to
     * startDownloadMedia.
     */
    private AlivcMediaDownloader.OnDownloadM3u8IndexUpdateListener downloadM3u8IndexUpdateListener = new AlivcMediaDownloader.OnDownloadM3u8IndexUpdateListener() {
        @Override
        public void onDownloadM3u8IndexUpdate(String url, final int index) {
            final AliyunDownloadMediaInfo info = downloadMediaInfo.getOutMediaInfo();
            if (info != null) {
                info.setDownloadIndex(index);
                innerDownloadListener.onM3u8IndexUpdate(info, index);
            }
        }
    };
}
