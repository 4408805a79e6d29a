/*
 * One stored search: a row id, the searched text and its time as a string. Accessors only, with no
 * check on the time's format.
 */
package com.qh.tesla.bean;

/**
 * A search-history row of info.db (column name = content).
 */
public class History {
    private int id;
    private String content;
    private String time;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
