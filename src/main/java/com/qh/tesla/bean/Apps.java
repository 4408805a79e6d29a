/*
 * Carries the latest app version string and its download URL. Both start null until set, and
 * nothing here parses or checks them.
 */
package com.qh.tesla.bean;

/**
 * Latest app version and its download address.
 */
public class Apps {
    private String appUrl;
    private String version;

    public String getAppUrl() { return appUrl; }
    public void setAppUrl(String appUrl) { this.appUrl = appUrl; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
