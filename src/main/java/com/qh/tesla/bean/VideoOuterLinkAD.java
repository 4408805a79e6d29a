/*
 * Public-field data holder for one ad entry, with no methods or checks.
 */
package com.qh.tesla.bean;

public class VideoOuterLinkAD {
    public int adType;
    public String adUrl;
    public int id;
    public String pic;
    public int startTime;
    public String timeCreated;
    public String timeUpdated;


}
