/*
 * Persists RoundVersionEntity as rows of TB_ROUND_VERSION, which pairs a rowid key with a single
 * text column. bindValues writes the id and data to statement parameters 1 and 2, and readEntity
 * reads them back from cursor positions offset and offset + 1. After an insert,
 * updateKeyAfterInsert puts the generated row id on the entity.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_ROUND_VERSION" (entity RoundVersionEntity).
 */
public class TbRoundVersionDao extends AbstractDao<RoundVersionEntity, Long> {

    public static final String TABLENAME = "TB_ROUND_VERSION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 is DATA's place in the table, bound at parameter 2 and read at offset + 1.
         */
        public final static Property Data = new Property(1, String.class, "data", false, "DATA");
    }

    public TbRoundVersionDao(DaoConfig config) {
        super(config);
    }

    public TbRoundVersionDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_ROUND_VERSION\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"DATA\" TEXT);"); // 1: data
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_ROUND_VERSION\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RoundVersionEntity entity) {
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        // Parameter indexes start at 1, one above the cursor positions readEntity uses for the
        // same columns.
        DaoColumns.bind(stmt, 2, entity.getData());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public RoundVersionEntity readEntity(Cursor cursor, int offset) {
        RoundVersionEntity entity = new RoundVersionEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RoundVersionEntity entity, int offset) {
        entity.setId(DaoColumns.getLong(cursor, offset));
        // Reading at offset + 1 instead of 1 keeps this right when the entity's columns do not
        // begin at the start of the cursor row.
        entity.setData(DaoColumns.getString(cursor, offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(RoundVersionEntity entity, long rowId) {
        // The returned key is the one greenDAO uses for the inserted entity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RoundVersionEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
