/*
 * Declares a public interface in the api package with no members.
 */
package com.qh.tesla.api;

public interface StatisticsListener {

}
