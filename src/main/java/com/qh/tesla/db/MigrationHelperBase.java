/*
 * Abstract base with no members, extended by the DBMigrationHelper classes.
 */
package com.qh.tesla.db;

public abstract class MigrationHelperBase {
}
