/*
 * Holds the user's purchase history as parsed. It has three maps from a string key to string
 * lists. It also has single string values for the current version, the creation day, the latest
 * month and version, and the order category. Everything is set through setters or parsing with no
 * checks, so any map or string may be null.
 */
package com.qh.tesla.bean;

import java.util.List;
import java.util.Map;

/**
 * The user's purchase history: purchased versions by month, purchase times and multi versions.
 */
public class HistoryVersion {
    /**
     * All three maps have the same shape, a string key to a list of strings. Callers must
     * null-check both the map and each list looked up in it.
     */
    private Map<String, List<String>> historyVersions;
    private Map<String, List<String>> purchaseTime;
    private Map<String, List<String>> multiVersion;
    private String version;
    private String createDay;
    /**
     * maxMonth and maxVersion are strings, so comparing them is textual unless the caller parses
     * them first.
     */
    private String maxMonth;
    private String maxVersion;
    private String orderCategory;

    public Map<String, List<String>> getHistoryVersions() { return historyVersions; }
    public void setHistoryVersions(Map<String, List<String>> historyVersions) { this.historyVersions = historyVersions; }
    public Map<String, List<String>> getPurchaseTime() { return purchaseTime; }
    public void setPurchaseTime(Map<String, List<String>> purchaseTime) { this.purchaseTime = purchaseTime; }
    public Map<String, List<String>> getMultiVersion() { return multiVersion; }
    public void setMultiVersion(Map<String, List<String>> multiVersion) { this.multiVersion = multiVersion; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getCreateDay() { return createDay; }
    public void setCreateDay(String createDay) { this.createDay = createDay; }
    public String getMaxMonth() { return maxMonth; }
    public void setMaxMonth(String maxMonth) { this.maxMonth = maxMonth; }
    public String getMaxVersion() { return maxVersion; }
    public void setMaxVersion(String maxVersion) { this.maxVersion = maxVersion; }
    public String getOrderCategory() { return orderCategory; }
    public void setOrderCategory(String orderCategory) { this.orderCategory = orderCategory; }
}
