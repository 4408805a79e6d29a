/*
 * The user's profile reduced to a nickName, with a getter and a setter.
 */
package com.qh.tesla.bean;

/**
 * The user's profile.
 */
public class User {
    private String nickName;

    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
}
