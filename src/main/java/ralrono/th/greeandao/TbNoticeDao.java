/*
 * Persists TbNotice in TB_NOTICE, a table holding nothing but its key, using the same greenDAO
 * pattern as the other DAOs of this package. Writes go from the entity through bindValues into a
 * reused statement, reads go from a cursor row through readEntity, and the generated row id
 * returns to the entity through updateKeyAfterInsert.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_NOTICE" (entity TbNotice).
 */
public class TbNoticeDao extends AbstractDao<TbNotice, Long> {

    public static final String TABLENAME = "TB_NOTICE";

    public static class Properties {
        /**
         * The ordinal, the bind index minus one and the cursor offset step all name the same
         * column, so they must change together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public TbNoticeDao(DaoConfig config) {
        super(config);
    }

    public TbNoticeDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table instead of
        // failing.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_NOTICE\" (" +
                "\"_id\" INTEGER PRIMARY KEY);"); // 0: id
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_NOTICE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TbNotice entity) {
        // greenDAO reuses compiled statements, and clearBindings resets every parameter to NULL
        // first, so no value from the entity bound before can remain.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public TbNotice readEntity(Cursor cursor, int offset) {
        TbNotice entity = new TbNotice();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TbNotice entity, int offset) {
        entity.setId(DaoColumns.getLong(cursor, offset));
    }

    @Override
    protected Long updateKeyAfterInsert(TbNotice entity, long rowId) {
        // SQLite assigned this id because _id is the rowid alias; setting it keeps the entity's
        // key equal to its row's.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TbNotice entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
