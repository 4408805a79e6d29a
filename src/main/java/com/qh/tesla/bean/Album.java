package com.qh.tesla.bean;

/**
 * An album row of info.db (name, year, month).
 */
public class Album {
    private String name;
    private int year;
    private int month;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
}
