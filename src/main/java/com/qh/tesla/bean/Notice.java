/*
 * A notice pairing originUrl with outUrl, the same two link fields HelpBean has. Accessors only,
 * with no checks.
 */
package com.qh.tesla.bean;

/**
 * A notice picture and its link.
 */
public class Notice {
    private String originUrl;
    private String outUrl;

    public String getOriginUrl() { return originUrl; }
    public void setOriginUrl(String originUrl) { this.originUrl = originUrl; }
    public String getOutUrl() { return outUrl; }
    public void setOutUrl(String outUrl) { this.outUrl = outUrl; }
}
