/*
 * The token answer of a sign-in: access and refresh tokens, sub and nickname. The two token fields
 * use snake case, so their accessors are named getAccess_token and getRefresh_token.
 */
package com.qh.tesla.bean;

/**
 * Token answer of the sign-in.
 */
public class LoginUserBean {
    private String access_token;
    private String refresh_token;
    private String sub;
    private String nickname;

    public String getAccess_token() { return access_token; }
    public void setAccess_token(String access_token) { this.access_token = access_token; }
    public String getRefresh_token() { return refresh_token; }
    public void setRefresh_token(String refresh_token) { this.refresh_token = refresh_token; }
    public String getSub() { return sub; }
    public void setSub(String sub) { this.sub = sub; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
}
