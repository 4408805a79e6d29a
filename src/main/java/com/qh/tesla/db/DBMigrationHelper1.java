/*
 * Empty subclass of MigrationHelperBase that adds no fields or methods.
 */
package com.qh.tesla.db;

public class DBMigrationHelper1 extends MigrationHelperBase {

}
