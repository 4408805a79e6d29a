/*
 * Describes one album of a publish and the Media it holds, with plain accessors and no checks.
 * Equality uses only id plus timeUpdated. A change to name, medias or reversion alone therefore
 * leaves two copies equal. hashCode uses id only, so equal objects always land in the same hash
 * bucket.
 */
package com.qh.tesla.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * An album of a publish with its media. reversion "1" marks a revised album. Two albums are equal
 * when id and timeUpdated match (MediaDbManager compares stored and new album lists so).
 */
public class AlbumXMedias {
    /**
     * albumPic is public and has no accessor, unlike the other fields, so code reads and writes it
     * directly.
     */
    public String albumPic;
    private int id;
    private String name;
    private String copyright;
    private int gift;
    private String yearsMonth;
    private String timeUpdated;
    private String version;
    private String reversion;
    private List<Media> medias;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public int getGift() { return gift; }
    public void setGift(int gift) { this.gift = gift; }
    public String getYearsMonth() { return yearsMonth; }
    public void setYearsMonth(String yearsMonth) { this.yearsMonth = yearsMonth; }
    public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getReversion() { return reversion; }
    public void setReversion(String reversion) { this.reversion = reversion; }
    public List<Media> getMedias() { return medias; }
    public void setMedias(List<Media> medias) { this.medias = medias; }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not an AlbumXMedias, null included, is unequal.
        if (!(obj instanceof AlbumXMedias)) {
            return false;
        }
        AlbumXMedias other = (AlbumXMedias) obj;
        // TextUtils.equals treats two null timeUpdated values as equal. For example, id 5 with "a"
        // against id 5 with null is unequal, while id 5 with null on both sides is equal.
        return id == other.id && TextUtils.equals(timeUpdated, other.timeUpdated);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
