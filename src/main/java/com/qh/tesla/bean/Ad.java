/*
 * Data holder for one ad, a getter and setter per field with no logic. id is an int and reads 0
 * until set; every other field is a String and null until set, so type and version compare as
 * text, not numbers.
 */
package com.qh.tesla.bean;

/**
 * An ad of a HomeAd slot; type "0" opens a video.
 */
public class Ad {
    private int id;
    private String name;
    private String type;
    private String outUrl;
    private String pictureUrl;
    private String version;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getOutUrl() { return outUrl; }
    public void setOutUrl(String outUrl) { this.outUrl = outUrl; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
