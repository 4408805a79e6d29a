/*
 * The result of looking up a scanned QR code: one media's id, name, qrNumber, dataPath and
 * details, plus the albums it belongs to as id-and-month pairs. It is Serializable, nested entries
 * included, so the whole result can go through Java serialization.
 */
package com.qh.tesla.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The media a scanned QR code (qrNumber) names, with the albums (id, month) it belongs to.
 */
public class ScanAlbumBean implements Serializable {
    public int id;
    public String name;
    /**
     * qrNumber and albumXCategoryList are public with no getters, so code reads them directly.
     */
    public String qrNumber;
    public String dataPath;
    public List<AlbumXCategoryListBean> albumXCategoryList;
    private String copyright;
    private String description;
    private int duration;
    private String pictureUrl;
    private int type;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDataPath() { return dataPath; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    /**
     * This is a static nested class and is Serializable, so the outer object's list of these
     * entries serializes along with it.
     */
    public static class AlbumXCategoryListBean implements Serializable {
        public int id;
        public String yearsMonth;
    }
}
