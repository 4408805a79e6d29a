package com.qh.tesla.bean;

/**
 * The splash ad; code 200 means one is set.
 */
public class OpenScreenAD {
    public int code;
    public Data data;

    public static class Data {
        public String pic;
        public int id;
        public String name;
        public int linkType;
        public String linkAddressAndroid;
    }
}
