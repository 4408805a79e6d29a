/*
 * A Serializable tab with public id and name fields and no accessors.
 */
package com.qh.tesla.bean;

import java.io.Serializable;

/**
 * A home tab.
 */
public class HomeTabBean implements Serializable {
    public int id;
    public String name;
}
