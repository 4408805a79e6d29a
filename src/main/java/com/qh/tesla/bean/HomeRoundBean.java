package com.qh.tesla.bean;

/**
 * A round (tab) title with its order date (yyyy-MM-dd).
 */
public class HomeRoundBean {
    private String name;
    private String orderTime;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOrderTime() { return orderTime; }
    public void setOrderTime(String orderTime) { this.orderTime = orderTime; }
}
