package com.qh.tesla.bean;

/**
 * An album with its year and month.
 */
public class Album {
    private String name;
    private int year;
    private int month;

    public String getName() { return name; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
}
