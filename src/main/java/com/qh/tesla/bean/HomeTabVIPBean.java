/*
 * An album of a home tab with its MediaPub entries under mediaXLabels, plus publishing and
 * revision details. Every time value is kept as an unparsed string. Only name is public; the rest
 * go through getters and setters with no checks.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * An album of a home tab with its labelled media.
 */
public class HomeTabVIPBean {
    /**
     * name is public as well as having accessors, so a direct write skips setName.
     */
    public String name;
    private int id;
    private String albumPic;
    private int categoryId;
    private String copyright;
    private int gift;
    /**
     * hasDvd is stored as an int, so callers compare it to a number rather than test it as a
     * boolean.
     */
    private int hasDvd;
    /**
     * Here the media list is called mediaXLabels, while AlbumXMedias and HomeSelectedBean call it
     * medias. Code converting between these types has to copy the list across by hand.
     */
    private List<MediaPub> mediaXLabels;
    /**
     * openTime, reversionTime, startTime, timeCreated and timeUpdated are all plain strings.
     * Ordering them needs parsing or a shared text format.
     */
    private String openTime;
    /**
     * reversion is a string, as in AlbumXMedias, where "1" marks a revised album.
     */
    private String reversion;
    private String reversionTime;
    private String startTime;
    private String timeCreated;
    private String timeUpdated;
    private String versionMark;
    private String yearsMonth;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getAlbumPic() { return albumPic; }
    public void setAlbumPic(String albumPic) { this.albumPic = albumPic; }
    public int getCategoryId() { return categoryId; }
    public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public int getGift() { return gift; }
    public void setGift(int gift) { this.gift = gift; }
    public int getHasDvd() { return hasDvd; }
    public void setHasDvd(int hasDvd) { this.hasDvd = hasDvd; }
    public List<MediaPub> getMediaXLabels() { return mediaXLabels; }
    public void setMediaXLabels(List<MediaPub> mediaXLabels) { this.mediaXLabels = mediaXLabels; }
    public String getOpenTime() { return openTime; }
    public void setOpenTime(String openTime) { this.openTime = openTime; }
    public String getReversion() { return reversion; }
    public void setReversion(String reversion) { this.reversion = reversion; }
    public String getReversionTime() { return reversionTime; }
    public void setReversionTime(String reversionTime) { this.reversionTime = reversionTime; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getTimeCreated() { return timeCreated; }
    public void setTimeCreated(String timeCreated) { this.timeCreated = timeCreated; }
    public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }
    public String getVersionMark() { return versionMark; }
    public void setVersionMark(String versionMark) { this.versionMark = versionMark; }
    public String getYearsMonth() { return yearsMonth; }
    public void setYearsMonth(String yearsMonth) { this.yearsMonth = yearsMonth; }
}
