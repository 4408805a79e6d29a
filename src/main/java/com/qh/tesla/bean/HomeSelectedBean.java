/*
 * A selected album shaped like AlbumXMedias but holding MediaPub entries. id and gift are public
 * fields and also have accessors, so they can be set either way.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * A selected album with its media.
 */
public class HomeSelectedBean {
    public int id;
    public int gift;
    /**
     * albumPic has no accessor and must be read or written directly.
     */
    public String albumPic;
    private String name;
    private String copyright;
    private String timeUpdated;
    private String yearsMonth;
    private List<MediaPub> medias;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getGift() { return gift; }
    public void setGift(int gift) { this.gift = gift; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }
    public String getYearsMonth() { return yearsMonth; }
    public void setYearsMonth(String yearsMonth) { this.yearsMonth = yearsMonth; }
    /**
     * Returns the stored list, not a copy, so a caller's changes to it show here.
     */
    public List<MediaPub> getMedias() { return medias; }
    public void setMedias(List<MediaPub> medias) { this.medias = medias; }
}
