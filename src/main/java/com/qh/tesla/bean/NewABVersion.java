package com.qh.tesla.bean;

/**
 * Version, month, purchase time and multi versions of one album request.
 */
public class NewABVersion {
    public String version;
    public String yearsMonth;
    public String purchaseTime;
    public String multiVersion;
}
