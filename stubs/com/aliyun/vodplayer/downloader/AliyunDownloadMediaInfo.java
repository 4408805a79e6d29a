// Stand-in for the Aliyun legacy VOD SDK (not served): one download as the app sees it.
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadMediaInfo {
    public enum Status { Idle, Prepare, Wait, Start, Stop, Complete, Error }

    private String vid, format, quality, savePath, coverUrl, title;
    private int progress, downloadIndex;
    private long duration, size;
    private Status status = Status.Idle;

    public String getVid() { return vid; }
    public void setVid(String vid) { this.vid = vid; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getQuality() { return quality; }
    public void setQuality(String quality) { this.quality = quality; }
    public String getSavePath() { return savePath; }
    public void setSavePath(String savePath) { this.savePath = savePath; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getDownloadIndex() { return downloadIndex; }
    public void setDownloadIndex(int downloadIndex) { this.downloadIndex = downloadIndex; }
    public void setStatus(Status status) { this.status = status; }
    public void setDuration(long duration) { this.duration = duration; }
    public void setSize(long size) { this.size = size; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }
    public void setTitle(String title) { this.title = title; }

    @Override
    public String toString() {
        return "AliyunDownloadMediaInfo{vid=" + vid + ", quality=" + quality + ", format=" + format
                + ", status=" + status + ", progress=" + progress + ", savePath=" + savePath + "}";
    }
}
