/*
 * Serializable wrapper over a thread's Message list, exposed read-only through its one getter.
 */
package com.qh.tesla.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A message thread.
 */
public class Conversation implements Serializable {
    private List<Message> messageList;

    public List<Message> getMessageList() { return messageList; }
}
