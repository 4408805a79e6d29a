package com.qh.tesla.bean;

/**
 * A media shown on a page of PageViewAdapter.
 */
public class AlbumSerMedia {
    private String name;
    private String pictureUrl;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
}
