/*
 * Persists HistoryVersionEntity in TB_VERSION, a rowid key plus one text column named DATA.
 * bindValues writes the two values to statement parameters 1 and 2, readEntity restores them from
 * cursor positions offset and offset + 1, and updateKeyAfterInsert keeps the entity's id equal to
 * the row id SQLite assigned on insert.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_VERSION" (entity HistoryVersionEntity).
 */
public class TbVersionDao extends AbstractDao<HistoryVersionEntity, Long> {

    public static final String TABLENAME = "TB_VERSION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 connects the data field to DATA, bound at parameter 2 and read at offset + 1.
         */
        public final static Property Data = new Property(1, String.class, "data", false, "DATA");
    }

    public TbVersionDao(DaoConfig config) {
        super(config);
    }

    public TbVersionDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists chooses between a statement that ignores an existing table and one that
        // fails on it.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_VERSION\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"DATA\" TEXT);"); // 1: data
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_VERSION\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HistoryVersionEntity entity) {
        // Clearing resets every parameter to NULL, so no value bound for an earlier entity can
        // remain in the reused statement.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getData());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public HistoryVersionEntity readEntity(Cursor cursor, int offset) {
        HistoryVersionEntity entity = new HistoryVersionEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HistoryVersionEntity entity, int offset) {
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setData(DaoColumns.getString(cursor, offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(HistoryVersionEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryVersionEntity entity) {
        // Null for a null entity and for one whose id has not yet been set.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
