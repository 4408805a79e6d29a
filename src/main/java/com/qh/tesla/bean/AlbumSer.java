/*
 * A Serializable album for a play queue, with a name, a yearsMonth string and MediaPub entries.
 * The entries are Serializable too, through Media, so the whole queue can go through Java
 * serialization.
 */
package com.qh.tesla.bean;

import java.io.Serializable;
import java.util.List;

/**
 * An album as a play queue.
 */
public class AlbumSer implements Serializable {
    private String name;
    private String yearsMonth;
    private List<MediaPub> medias;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getYearsMonth() { return yearsMonth; }
    public void setYearsMonth(String yearsMonth) { this.yearsMonth = yearsMonth; }
    public List<MediaPub> getMedias() { return medias; }
    public void setMedias(List<MediaPub> medias) { this.medias = medias; }
}
