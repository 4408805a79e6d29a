/*
 * Maps TbMessages objects to the one-column SQLite table TB_MESSAGES through greenDAO's
 * AbstractDao: createTable and dropTable manage the schema, bindValues fills the compiled insert
 * or update statement, and readKey and the two readEntity methods rebuild objects from a cursor
 * row. The id is the only value that moves in either direction; greenDAO reads it through getKey,
 * and after an insert updateKeyAfterInsert stores the row id SQLite chose back on the entity.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_MESSAGES" (entity TbMessages).
 */
public class TbMessagesDao extends AbstractDao<TbMessages, Long> {

    public static final String TABLENAME = "TB_MESSAGES";

    public static class Properties {
        /**
         * Ordinal 0 must agree with the column's place in createTable, with bind index 1 and with
         * cursor position offset + 0; the true flag marks it as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public TbMessagesDao(DaoConfig config) {
        super(config);
    }

    public TbMessagesDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An INTEGER PRIMARY KEY column is SQLite's rowid, so a row inserted with a null id
        // receives a new row id.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_MESSAGES\" (" +
                "\"_id\" INTEGER PRIMARY KEY);"); // 0: id
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_MESSAGES\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TbMessages entity) {
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public TbMessages readEntity(Cursor cursor, int offset) {
        TbMessages entity = new TbMessages();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TbMessages entity, int offset) {
        entity.setId(DaoColumns.getLong(cursor, offset));
    }

    @Override
    protected Long updateKeyAfterInsert(TbMessages entity, long rowId) {
        // The passed rowId is what the insert returned, so a new entity leaves insert carrying its
        // database key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TbMessages entity) {
        // A null entity, or one never inserted, gives a null key instead of an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
