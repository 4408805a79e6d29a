// Stand-in for the Aliyun legacy VOD SDK (not served): a resolved download entry (URL, key, app-side info).
package com.aliyun.vodplayer.core.downloader.bean;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

public class DownloadMediaInfo {
    private AliyunDownloadMediaInfo outMediaInfo;
    private String downloadUrl, key;
    private int circleCount;

    public AliyunDownloadMediaInfo getOutMediaInfo() { return outMediaInfo; }
    public void setOutMediaInfo(AliyunDownloadMediaInfo info) { this.outMediaInfo = info; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getCircleCount() { return circleCount; }
    public void setCircleCount(int circleCount) { this.circleCount = circleCount; }

    @Override
    public String toString() {
        return "DownloadMediaInfo{url=" + downloadUrl + ", " + outMediaInfo + "}";
    }
}
