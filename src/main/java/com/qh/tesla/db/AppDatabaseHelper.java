/*
 * Defines the schema for the BaseOpenHelper machinery: onCreate makes the media, album and history
 * tables, and onUpgrade leaves them untouched.
 */
package com.qh.tesla.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * APP DATABASE HELPER
 */

public class AppDatabaseHelper extends BaseOpenHelper {
    private final String tag;

    public AppDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        tag = "MySQLiteOpenHelper";
    }

    /**
     * Runs only when the stored version is 0, inside the transaction BaseOpenHelper opens; IF NOT
     * EXISTS keeps it from failing when a table is already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建media表格
        String mediaTableCreateSql1 = "CREATE TABLE IF NOT EXISTS media(id Integer PRIMARY KEY AUTOINCREMENT,mid INTEGER,name NVARCHAR,type INTEGER,thumb NVARCHAR,pid INTEGER)";
        //创建album表格
        String albumTableCreateSql = "CREATE TABLE IF NOT EXISTS album(id Integer PRIMARY KEY AUTOINCREMENT,aid INTEGER,name NVARCHAR,year INTEGER,month INTEGER)";

        //创建history表格
        String historyTableCreateSql = "CREATE TABLE IF NOT EXISTS history(id Integer PRIMARY KEY AUTOINCREMENT,name varchar,time datetime)";

        db.execSQL(mediaTableCreateSql1);
        db.execSQL(albumTableCreateSql);

        db.execSQL(historyTableCreateSql);
    }

    /**
     * Empty, so a version change only records the new number without touching any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
