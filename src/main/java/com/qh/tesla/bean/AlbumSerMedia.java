package com.qh.tesla.bean;

/**
 * A media shown on a page of PageViewAdapter.
 */
public class AlbumSerMedia {
    private String name;
    private String pictureUrl;

    public String getName() { return name; }
    public String getPictureUrl() { return pictureUrl; }
}
