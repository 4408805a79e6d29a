/*
 * Opens, versions and caches one writable SQLite database for subclasses. getWritableDatabase
 * reuses the cached handle while it is open and writable. Otherwise it opens the file from
 * getDatabaseFile, runs onCreate or onUpgrade in a transaction when the stored version differs,
 * then calls onOpen.
 */
package com.qh.tesla.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.qh.tesla.app.AppContext;

import java.io.File;

/**
 * BASE DATABASE OPEN HELPER
 */

public abstract class BaseOpenHelper {

    private static final String TAG = "f";

    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;

    private SQLiteDatabase database = null;
    /**
     * Set during an open so that a hook calling getWritableDatabase again on the same thread fails
     * fast; synchronized alone would let that reentrant call through.
     */
    private boolean initializing = false;


    public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);

        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {

        if (database != null && database.isOpen() && !database.isReadOnly()) {
            return database; // The database is already opened for business
        }

        if (initializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            initializing = true;
            if (name == null) {
                db = SQLiteDatabase.create(null);
            } else {
                db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(name).getPath(), factory);
            }

            int version = db.getVersion();
            // A stored version of 0 means a new file and runs onCreate; any other mismatch, higher
            // or lower, runs onUpgrade. For example, stored 1 with helper version 2 calls
            // onUpgrade(db, 1, 2). The version is set in the same transaction, so a throwing hook
            // rolls back both the schema change and the number.
            if (version != this.version) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, this.version);
                    }
                    db.setVersion(this.version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            onOpen(db);
            success = true;

            return db;

        } catch (Exception e) {
            e.printStackTrace();
            // db is closed in the finally block below
            throw new RuntimeException(e);
        } finally {
            initializing = false;

            // On success the new handle replaces the cached one, which is closed first; on failure
            // only the new handle is closed.
            if (success) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                    }
                }
                database = db;
            } else {
                if (db != null)
                    db.close();
            }
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * 获取database file 位置
     */

    public File getDatabaseFile(String database) {

        File file;

        // Uses the internal files directory unless external storage is mounted, in which case the
        // file goes in a sqlite folder under the app's external documents directory, created if
        // absent. The mount state at each call therefore decides which file a name maps to.
        String path = context.getFilesDir().getPath() + "/";
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String mExternalDirectoryPath = AppContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/sqlite/";
            //判断是否存在sqlite，不存在则创建
            String saveDirectoryPath = mExternalDirectoryPath;
            file = new File(saveDirectoryPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            //获取当前程序的存储路径
            path = mExternalDirectoryPath;

        }
        return new File(path + database);
    }
}
