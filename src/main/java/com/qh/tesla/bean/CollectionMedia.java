/*
 * One favourite entry: its own id, the medPubId it refers to and the Media object, which is null
 * until set. Accessors only, no checks.
 */
package com.qh.tesla.bean;

/**
 * A favourite entry of the user.
 */
public class CollectionMedia {
    private int id;
    private int medPubId;
    private Media media;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getMedPubId() { return medPubId; }
    public void setMedPubId(int medPubId) { this.medPubId = medPubId; }
    public Media getMedia() { return media; }
    public void setMedia(Media media) { this.media = media; }
}
