/*
 * Opens the SQLite database "Player_Download.db" through one shared helper and, the first time the
 * database is created, builds the player_download_info table, which has one row per download. Each
 * row holds the video id and quality, title, covers, duration, size, progress, status, local path,
 * track index, series fields, watched flag, video type and format. getInstance uses double-checked
 * locking, so callers get the same helper at schema version 1.
 */
package com.qh.tesla.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class DownloadDbHelper extends SQLiteOpenHelper {

    /**
     * getInstance passes only the bare file name to SQLiteOpenHelper, which resolves it inside the
     * app's own database directory rather than at this external-storage path.
     */
    public static final String DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/AliPlayerDemoDownload/Player_Download.db";
    private static DownloadDbHelper instance = null;
    private static int DB_VERSION = 1;
    public DownloadDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /**
     * Only the first call's context is used to build the helper; later calls return that same
     * helper whatever context they pass.
     */
    public static DownloadDbHelper getInstance(Context context){
        if(instance==null){
            synchronized (DownloadDbHelper.class){
                if(instance==null){
                    instance = new DownloadDbHelper(context,"Player_Download.db",DB_VERSION);
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet; "if not exists" keeps the statement
     * harmless if the table is already there. Progress, status, trackindex, watched and vidtype
     * are integer columns, and the rest are text.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {//第一次创建Player_Download表
        sqLiteDatabase.execSQL("create table if not exists player_download_info " +
                "(id integer primary key autoincrement," +
                "vid text," +
                "quality text," +
                "title text," +
                "coverurl text," +
                "duration text," +
                "size text," +
                "progress integer," +
                "status integer," +
                "path text," +
                "trackindex integer," +//轨道信息trackIndex
                "tvid text,"+
                "tvname text,"+
                "watched integer,"+
                "tvcoverurl text,"+
                "vidtype integer,"+
                "format text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
