package com.qh.tesla.bean;

import java.io.Serializable;

/**
 * Base of the data a BaseActivity shows.
 */
public abstract class Entity implements Serializable {
}
