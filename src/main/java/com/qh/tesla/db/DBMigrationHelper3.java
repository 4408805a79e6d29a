/*
 * Empty subclass of MigrationHelperBase that declares nothing beyond it.
 */
package com.qh.tesla.db;

public class DBMigrationHelper3 extends MigrationHelperBase {

}
