/*
 * Two string values for single sign-on, st1 and st2, with accessors and no checks; either may be
 * null.
 */
package com.qh.tesla.bean;

/**
 * Single sign-on parameters.
 */
public class SinglePointBean {
    private String st1;
    private String st2;

    public String getSt1() { return st1; }
    public void setSt1(String st1) { this.st1 = st1; }
    public String getSt2() { return st2; }
    public void setSt2(String st2) { this.st2 = st2; }
}
