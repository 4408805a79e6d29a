package com.qh.tesla.bean;

/**
 * A playable media; dataPath is its video id, version and yearMonth are set locally.
 */
public class MediaPub extends Media {
    private String originUrl;
    private String version;
    private String yearMonth;

    public String getOriginUrl() { return originUrl; }
    public void setOriginUrl(String originUrl) { this.originUrl = originUrl; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getYearMonth() { return yearMonth; }
    public void setYearMonth(String yearMonth) { this.yearMonth = yearMonth; }
}
