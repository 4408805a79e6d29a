/*
 * Holds RequestListener, a nested interface that declares no methods.
 */
package com.qh.tesla.api;

public class ApiConstants {

    public interface RequestListener {
    }
}
