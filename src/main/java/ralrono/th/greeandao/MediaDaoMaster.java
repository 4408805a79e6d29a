/*
 * Sets up the greenDAO database for eleven entity tables: static helpers create or drop every
 * table, an open helper ties those helpers to SQLite's version check, and the master registers
 * each DAO class and hands out sessions. Callers open a database through MediaOpenHelper or
 * DevOpenHelper, wrap it in a MediaDaoMaster, then call newSession to reach the DAOs. The schema
 * version 7 appears in both the helper and the master constructor, so the two must change
 * together.
 */
package ralrono.th.greeandao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class MediaDaoMaster extends AbstractDaoMaster {

    /**
     * With ifNotExists false each CREATE fails if the table already exists; onCreate passes false
     * because it runs only on a new database or one whose tables were just dropped.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TbMediaDao.createTable(db, ifNotExists);
        TbRecommendDao.createTable(db, ifNotExists);
        TbMessagesDao.createTable(db, ifNotExists);
        TbMessageDao.createTable(db, ifNotExists);
        TbUserDao.createTable(db, ifNotExists);
        TbVersionDao.createTable(db, ifNotExists);
        TbNoticeDao.createTable(db, ifNotExists);
        TbADDao.createTable(db,ifNotExists);
        TbAlbumDao.createTable(db,ifNotExists);
        TbRoundVersionDao.createTable(db,ifNotExists);
        TbMediaPubHistoryDao.createTable(db,ifNotExists);
    }

    /**
     * Drops the same tables createAllTables makes; keep the two lists matching, or an upgrade
     * leaves an old table in place and the following create fails on it.
     */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TbMediaDao.dropTable(db, ifExists);
        TbRecommendDao.dropTable(db, ifExists);
        TbMessagesDao.dropTable(db, ifExists);
        TbMessageDao.dropTable(db, ifExists);
        TbUserDao.dropTable(db, ifExists);
        TbVersionDao.dropTable(db, ifExists);
        TbNoticeDao.dropTable(db, ifExists);
        TbADDao.dropTable(db,ifExists);
        TbAlbumDao.dropTable(db,ifExists);
        TbRoundVersionDao.dropTable(db,ifExists);
        TbMediaPubHistoryDao.dropTable(db,ifExists);
    }

    public static abstract class MediaOpenHelper extends SQLiteOpenHelper {
        public MediaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // SQLiteOpenHelper compares version 7 with the version stored in the database; a lower
            // stored value triggers onUpgrade, and a missing one triggers onCreate.
            super(context, name, factory, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version 7");
            MediaDaoMaster.createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every upgrade, from any older version, discards all stored rows: ifExists true skips
            // tables that are absent, then onCreate rebuilds them empty.
            MediaDaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static class DevOpenHelper extends MediaOpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            super.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * registerDaoClass builds one DaoConfig per DAO in daoConfigMap; MediaDaoSession reads its
     * configs from that map, so a DAO left out here makes session construction fail.
     */
    public MediaDaoMaster(SQLiteDatabase db) {
        super(db, 7);
        registerDaoClass(TbMediaDao.class);
        registerDaoClass(TbRecommendDao.class);
        registerDaoClass(TbMessagesDao.class);
        registerDaoClass(TbMessageDao.class);
        registerDaoClass(TbUserDao.class);
        registerDaoClass(TbVersionDao.class);
        registerDaoClass(TbNoticeDao.class);
        registerDaoClass(TbADDao.class);
        registerDaoClass(TbAlbumDao.class);
        registerDaoClass(TbRoundVersionDao.class);
        registerDaoClass(TbMediaPubHistoryDao.class);
    }

    /**
     * Session scope caches loaded entities within the session, so loading the same key twice
     * returns the same object.
     */
    public MediaDaoSession newSession() {
        return new MediaDaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    public MediaDaoSession newSession(IdentityScopeType type) {
        return new MediaDaoSession(this.db, type, this.daoConfigMap);
    }
}
