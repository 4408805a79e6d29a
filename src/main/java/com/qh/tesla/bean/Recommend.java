/*
 * One recommend with its recId, gift, version and yearsMonth and the MediaPub entries it shows.
 * version and yearsMonth are strings of the same kind MediaPub holds for each entry, but nothing
 * here copies them onto the entries.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * A recommend with its media.
 */
public class Recommend {
    private int recId;
    private int gift;
    private String version;
    private String yearsMonth;
    private List<MediaPub> mediaPubs;

    public int getRecId() { return recId; }
    public void setRecId(int recId) { this.recId = recId; }
    public int getGift() { return gift; }
    public void setGift(int gift) { this.gift = gift; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getYearsMonth() { return yearsMonth; }
    public void setYearsMonth(String yearsMonth) { this.yearsMonth = yearsMonth; }
    public List<MediaPub> getMediaPubs() { return mediaPubs; }
    public void setMediaPubs(List<MediaPub> mediaPubs) { this.mediaPubs = mediaPubs; }
}
