package com.qh.tesla.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ralrono.th.greeandao.TbAlbumDao;
import ralrono.th.greeandao.TbMediaDao;

public class MigrationOpenHelper extends ralrono.th.greeandao.MediaDaoMaster.MediaOpenHelper {

    public MigrationOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println();
        Log.i("MigrationOpenHelper", "onUpgrade: oldVersion = " + oldVersion + "    newVersion = " + newVersion);
        // Steps from version 5 onward are applied in order, so 5 to 7 runs both steps.
        // DEFAULT 0 gives rows that already exist a value of 0 in the new column.
        if (5 == oldVersion && newVersion >= 6) {
            String sql = "ALTER TABLE TB_MEDIA ADD COLUMN " + TbMediaDao.Properties.VideoType.columnName + " INTEGER DEFAULT 0 ";
            db.execSQL(sql);
        }
        if ((5 == oldVersion || 6 == oldVersion) && newVersion >= 7) {

            String sql = "ALTER TABLE TB_ALBUM ADD COLUMN " + TbAlbumDao.Properties.Version7Column.columnName + " INTEGER DEFAULT 0 ";
            db.execSQL(sql);

        }
    }
}
