/*
 * Maps AdEntity objects to the TB_AD table for greenDAO: createTable and dropTable issue the
 * schema SQL, bindValues fills a statement from an entity, and the readEntity overloads rebuild
 * one from a cursor row. All of these use one column order, the Property ordinals: _id, AD_SPACE,
 * AD_TYPE. After an insert, updateKeyAfterInsert puts the new row id into the entity.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_AD" (entity AdEntity).
 */
public class TbADDao extends AbstractDao<AdEntity, Long> {

    public static final String TABLENAME = "TB_AD";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AdSpace = new Property(1, String.class, "adSpace", false, "AD_SPACE");
        public final static Property AdType = new Property(2, Integer.class, "adType", false, "AD_TYPE");
    }

    public TbADDao(DaoConfig config) {
        super(config);
    }

    public TbADDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS "TB_AD" (...), so
        // running it on a database that already has the table does nothing instead of failing.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_AD\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"AD_SPACE\" TEXT," + // 1: adSpace
                "\"AD_TYPE\" INTEGER);"); // 2: adType
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_AD\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AdEntity entity) {
        // The statement is reused across entities, so clearing first resets every parameter to
        // NULL and no value from the previous entity is left; parameters are 1-based, so ordinal N
        // binds at index N + 1.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getAdSpace());
        DaoColumns.bind(stmt, 3, entity.getAdType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public AdEntity readEntity(Cursor cursor, int offset) {
        AdEntity entity = new AdEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AdEntity entity, int offset) {
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setAdSpace(DaoColumns.getString(cursor, offset + 1));
        // offset is where this entity's columns start in the cursor, so AD_TYPE, ordinal 2, is
        // read at offset + 2.
        entity.setAdType(DaoColumns.getInt(cursor, offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(AdEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AdEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
