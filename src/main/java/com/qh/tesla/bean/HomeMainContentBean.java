/*
 * One home-list section holding a name, a month string, an itemType and an album list. The list
 * starts empty rather than null, so callers can add to it at once.
 */
package com.qh.tesla.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the home list: its name, its month (yyyyMM) and its albums; itemType names the
 * kind of section.
 */
public class HomeMainContentBean {
    private String name;
    private String yearMonth;
    private List<AlbumXMedias> albumXMedias = new ArrayList<>();
    private int itemType;

    public HomeMainContentBean() {
    }

    /**
     * A null album leaves the list empty, so a section can be created first and filled later.
     */
    public HomeMainContentBean(String name, String yearMonth, AlbumXMedias album, int itemType) {
        this.name = name;
        this.yearMonth = yearMonth;
        this.itemType = itemType;
        if (album != null) {
            albumXMedias.add(album);
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getYearMonth() { return yearMonth; }
    public void setYearMonth(String yearMonth) { this.yearMonth = yearMonth; }
    public List<AlbumXMedias> getAlbumXMedias() { return albumXMedias; }
    /**
     * This replaces the list object itself, so passing null undoes the empty-list default.
     */
    public void setAlbumXMedias(List<AlbumXMedias> albumXMedias) { this.albumXMedias = albumXMedias; }
    public int getItemType() { return itemType; }
}
