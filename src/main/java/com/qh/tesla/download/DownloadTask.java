/*
 * Plain holder for one download: video id and quality, format and track index, file path, series
 * id, name and cover, progress, status, size, duration, retry count, auth and error details.
 * equals makes two tasks match on vid alone unless both lack a format, in which case quality must
 * match too. A task whose own vid or quality is empty never equals a different object. hashCode
 * hashes vid only, so tasks equal under either rule always share a hash.
 */
package com.qh.tesla.download;

import android.text.TextUtils;

import com.aliyun.player.bean.ErrorCode;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;

import java.util.Arrays;

public class DownloadTask {

    private static final String TAG = "c";
    /**
     * Read as a percentage by StorageChecker, which scales the remaining size by (100 - progress).
     */
    private int progress = 0;
    /**
     * Starts as null, not Idle, until setStatus is called.
     */
    private TaskState status; //当前下载任务的状态
    private String vid;
   private String quality;
    private String format; //格式
    private int trackIndex; //索引
    private String filePath = null; //文件的下载路径
    private String tvId,tvName,tvCoverUrl;//剧集id
    private String coverUrl; //单集封面地
    private int speed = 0; //下载的速度
    private TrackInfo trackInfo;
    private int retryCount = 0; //重试次数
    private long duration; //时长
    private int priority = 0; //优先级
    /**
     * StorageChecker divides size times the remaining percent by 102400 (100 for the percent, 1024
     * for KB), so size is treated as bytes there.
     */
    private long size;
    private int vidType;
    private int enabled = 1;
    private int watched = 0;
   private String playUrl;//播放链接
    private int position;
    private VidAuth vidAuth;

    private ErrorCode errorCode;
    private String errorMsg;

    public VidAuth getVidAuth() {
        return vidAuth;
    }

    public void setVidAuth(VidAuth vidAuth) {
        this.vidAuth = vidAuth;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getVidType() {
        return vidType;
    }

    public void setVidType(int vidType) {
        this.vidType = vidType;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getTvCoverUrl() {
        return tvCoverUrl;
    }

    public void setTvCoverUrl(String tvCoverUrl) {
        this.tvCoverUrl = tvCoverUrl;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }



    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTvId() {
        return tvId;
    }

    public void setTvId(String tvId) {
        this.tvId = tvId;
    }

    public String getTvName() {
        return tvName;
    }

    public void setTvName(String tvName) {
        this.tvName = tvName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public TaskState getStatus() {
        return status;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public void setTrackInfo(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }



    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Only this task's vid and quality are checked for emptiness; a null vid on the other task
        // just makes vid.equals return false.
        if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(quality)) {
            return false;
        }
        DownloadTask that = (DownloadTask) obj;
        // Example: A has vid "v1", quality "HD" and no format; B has vid "v1", quality "SD" and
        // format "mp4". B has a format, so the else branch compares vid only and A equals B.
        if (TextUtils.isEmpty(format) && TextUtils.isEmpty(that.format)) {
            return vid.equals(that.vid) && quality.equals(that.quality);
        } else {
            return vid.equals(that.vid);
        }
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode accepts null elements, so a null vid does not throw here. Only vid is
        // hashed, since equal tasks may differ in quality when a format is present.
        return Arrays.hashCode(new Object[]{vid});
    }

    /**
     * Lifecycle states of a task; except for Idle, each has a matching DownloadListener callback
     * (onPrepare, onWait, onStart, onStop, onComplete, onError, onDelete, onFileReady).
     */
    public enum TaskState {
        Idle,
        Prepare,
        Wait,
        Start,
        Stop,
        Complete,
        Error,
        Delete,
        File
    }


}
