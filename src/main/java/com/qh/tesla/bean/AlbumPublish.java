/*
 * Holds one publish as parsed from the server: its cbsNumber, its name and the AlbumXMedias it
 * carries. Accessors only, with no checks, so the list stays null until set.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * One publish of a stage (cbsNumber) with its albums.
 */
public class AlbumPublish {
    private String cbsNumber;
    private String name;
    private List<AlbumXMedias> albumXMedias;

    public String getCbsNumber() { return cbsNumber; }
    public void setCbsNumber(String cbsNumber) { this.cbsNumber = cbsNumber; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<AlbumXMedias> getAlbumXMedias() { return albumXMedias; }
    public void setAlbumXMedias(List<AlbumXMedias> albumXMedias) { this.albumXMedias = albumXMedias; }
}
