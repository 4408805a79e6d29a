/*
 * Wraps a publish's Notice list; getNotices returns it as held, possibly null.
 */
package com.qh.tesla.bean;

import java.util.List;

/**
 * The notices of a publish.
 */
public class NoticePublish {
    private List<Notice> notices;

    public List<Notice> getNotices() { return notices; }
    public void setNotices(List<Notice> notices) { this.notices = notices; }
}
