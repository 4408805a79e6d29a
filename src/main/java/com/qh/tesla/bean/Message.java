/*
 * One message of a thread: its content and creation time, read-only through getters. It is
 * Serializable so it travels with Conversation.
 */
package com.qh.tesla.bean;

import java.io.Serializable;

/**
 * A message of a Conversation.
 */
public class Message implements Serializable {
    private String content;
    private String timeCreated;

    public String getContent() { return content; }
    public String getTimeCreated() { return timeCreated; }
}
