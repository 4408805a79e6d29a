/*
 * A media item of an album, with accessors only and no checks. It is Serializable so it can travel
 * whole. It is also the base of MediaPub, which adds its own fields on top of these, so any field
 * added here appears there as well.
 */
package com.qh.tesla.bean;

import java.io.Serializable;

/**
 * A media of an album; dataPath is its video id.
 */
public class Media implements Serializable {
    /**
     * id and medPubId are two separate ints; CollectionMedia carries its own id and medPubId
     * alongside a Media object.
     */
    private int id;
    private int medPubId;
    private String name;
    private int type;
    private String pictureUrl;
    private String dataPath;
    private String timeUpdated;
    private String description;
    /**
     * albumId links the media back to an album by number only; nothing here checks that the album
     * exists.
     */
    private int albumId;
    private String copyright;
    /**
     * duration and videoType are ints and default to 0 when never set.
     */
    private int duration;
    private int videoType;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getMedPubId() { return medPubId; }
    public void setMedPubId(int medPubId) { this.medPubId = medPubId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
    public String getDataPath() { return dataPath; }
    public void setDataPath(String dataPath) { this.dataPath = dataPath; }
    public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getAlbumId() { return albumId; }
    public void setAlbumId(int albumId) { this.albumId = albumId; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getVideoType() { return videoType; }
    public void setVideoType(int videoType) { this.videoType = videoType; }
}
