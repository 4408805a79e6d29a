/*
 * Maps TbMessage objects to the five-column TB_MESSAGE table for greenDAO: _id, TYPE, CONTENT,
 * SENDER, RECEIVER. That order is shared by the Properties ordinals, createTable, the bind indices
 * in bindValues and the cursor positions in readEntity, so a column change has to be made in all
 * of them at once. After an insert, updateKeyAfterInsert copies the row id into the entity.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_MESSAGE" (entity TbMessage).
 */
public class TbMessageDao extends AbstractDao<TbMessage, Long> {

    public static final String TABLENAME = "TB_MESSAGE";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
        public final static Property Sender = new Property(3, String.class, "sender", false, "SENDER");
        public final static Property Receiver = new Property(4, String.class, "receiver", false, "RECEIVER");
    }

    public TbMessageDao(DaoConfig config) {
        super(config);
    }

    public TbMessageDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Quoted identifiers and INTEGER PRIMARY KEY make _id SQLite's rowid; ifNotExists true
        // adds IF NOT EXISTS, so an existing table is left as it is.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_MESSAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"TYPE\" INTEGER," + // 1: type
                "\"CONTENT\" TEXT," + // 2: content
                "\"SENDER\" TEXT," + // 3: sender
                "\"RECEIVER\" TEXT);"); // 4: receiver
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_MESSAGE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TbMessage entity) {
        // Clears the reused statement so every parameter starts as NULL, then binds ordinal N at
        // index N + 1, e.g. RECEIVER, ordinal 4, at index 5.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getType());
        DaoColumns.bind(stmt, 3, entity.getContent());
        DaoColumns.bind(stmt, 4, entity.getSender());
        DaoColumns.bind(stmt, 5, entity.getReceiver());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public TbMessage readEntity(Cursor cursor, int offset) {
        TbMessage entity = new TbMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TbMessage entity, int offset) {
        // Reads relative to offset, so RECEIVER is at offset + 4 and a nonzero offset can read
        // this entity from a wider cursor.
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setType(DaoColumns.getInt(cursor, offset + 1));
        entity.setContent(DaoColumns.getString(cursor, offset + 2));
        entity.setSender(DaoColumns.getString(cursor, offset + 3));
        entity.setReceiver(DaoColumns.getString(cursor, offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(TbMessage entity, long rowId) {
        // Since _id is the rowid, the row id from the insert is the new _id, stored in the entity
        // and returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TbMessage entity) {
        // Gives null for a null entity or one not yet inserted, instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
