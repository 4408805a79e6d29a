/*
 * An ad slot: its id and name, the cbsNumber it belongs to, and its Ad list. The list is null
 * until set, and nothing here checks its contents.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * An ad slot with its ads.
 */
public class HomeAd {
    private int id;
    private String name;
    private String cbsNumber;
    private List<Ad> ads;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCbsNumber() { return cbsNumber; }
    public void setCbsNumber(String cbsNumber) { this.cbsNumber = cbsNumber; }
    public List<Ad> getAds() { return ads; }
    public void setAds(List<Ad> ads) { this.ads = ads; }
}
