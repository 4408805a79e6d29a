/*
 * Maps TbAlbum objects to the 11-column TB_ALBUM table for greenDAO. The schema in createTable,
 * the Properties ordinals, the bind indices in bindValues and the cursor positions in readEntity
 * all follow one column order from _id to ALBUM_MEDIA_ID, so a column change has to be made in all
 * four places at once. On insert, greenDAO binds the entity through bindValues, then
 * updateKeyAfterInsert stores the SQLite row id into the entity, and getKey reads it back for
 * identity lookups.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_ALBUM" (entity TbAlbum).
 */
public class TbAlbumDao extends AbstractDao<TbAlbum, Long> {

    /**
     * Must match the literal table name in createTable and dropTable, which spell it out instead
     * of using this constant.
     */
    public static final String TABLENAME = "TB_ALBUM";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Aid = new Property(1, Integer.class, "aid", false, "AID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Copyright = new Property(3, String.class, "copyright", false, "COPYRIGHT");
        public final static Property TimeUpdated = new Property(4, String.class, "timeUpdated", false, "TIME_UPDATED");
        public final static Property YearsMonth = new Property(5, String.class, "yearsMonth", false, "YEARS_MONTH");
        public final static Property Gift = new Property(6, Integer.class, "gift", false, "GIFT");
        public final static Property CbsNumber = new Property(7, String.class, "cbsNumber", false, "CBS_NUMBER");
        public final static Property IsNew = new Property(8, Integer.class, "isNew", false, "IS_NEW");
        public final static Property UserId = new Property(9, String.class, "userId", false, "USER_ID");
        /**
         * The constant is named Version7Column, but its property is albumMediaId and its column
         * ALBUM_MEDIA_ID at ordinal 10; queries must refer to that column through this constant
         * name.
         */
        public final static Property Version7Column = new Property(10, Integer.class, "albumMediaId", false, "ALBUM_MEDIA_ID");
    }

    public TbAlbumDao(DaoConfig config) {
        super(config);
    }

    public TbAlbumDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Identifiers are double-quoted so that SQLite reads them as names, whatever words they
        // are; _id is INTEGER PRIMARY KEY, which in SQLite makes it the table's rowid.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_ALBUM\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"AID\" INTEGER," + // 1: aid
                "\"NAME\" TEXT," + // 2: name
                "\"COPYRIGHT\" TEXT," + // 3: copyright
                "\"TIME_UPDATED\" TEXT," + // 4: timeUpdated
                "\"YEARS_MONTH\" TEXT," + // 5: yearsMonth
                "\"GIFT\" INTEGER," + // 6: gift
                "\"CBS_NUMBER\" TEXT," + // 7: cbsNumber
                "\"IS_NEW\" INTEGER," + // 8: isNew
                "\"USER_ID\" TEXT," + // 9: userId
                "\"ALBUM_MEDIA_ID\" INTEGER);"); // 10: albumMediaId
    }

    /**
     * With ifExists false the SQL is DROP TABLE "TB_ALBUM", which fails when the table is missing;
     * passing true adds IF EXISTS so the call does nothing in that case.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_ALBUM\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TbAlbum entity) {
        // Clearing resets every parameter of the reused statement to NULL first, so no value from
        // the previous album survives; then ordinal N binds at index N + 1, e.g. ALBUM_MEDIA_ID,
        // ordinal 10, at index 11.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getAid());
        DaoColumns.bind(stmt, 3, entity.getName());
        DaoColumns.bind(stmt, 4, entity.getCopyright());
        DaoColumns.bind(stmt, 5, entity.getTimeUpdated());
        DaoColumns.bind(stmt, 6, entity.getYearsMonth());
        DaoColumns.bind(stmt, 7, entity.getGift());
        DaoColumns.bind(stmt, 8, entity.getCbsNumber());
        DaoColumns.bind(stmt, 9, entity.getIsNew());
        DaoColumns.bind(stmt, 10, entity.getUserId());
        DaoColumns.bind(stmt, 11, entity.getAlbumMediaId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public TbAlbum readEntity(Cursor cursor, int offset) {
        TbAlbum entity = new TbAlbum();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TbAlbum entity, int offset) {
        // Reads relative to offset, so with offset 0 the key comes from column 0 and albumMediaId
        // from column 10; a nonzero offset lets the same code read this entity from a wider
        // cursor.
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setAid(DaoColumns.getInt(cursor, offset + 1));
        entity.setName(DaoColumns.getString(cursor, offset + 2));
        entity.setCopyright(DaoColumns.getString(cursor, offset + 3));
        entity.setTimeUpdated(DaoColumns.getString(cursor, offset + 4));
        entity.setYearsMonth(DaoColumns.getString(cursor, offset + 5));
        entity.setGift(DaoColumns.getInt(cursor, offset + 6));
        entity.setCbsNumber(DaoColumns.getString(cursor, offset + 7));
        entity.setIsNew(DaoColumns.getInt(cursor, offset + 8));
        entity.setUserId(DaoColumns.getString(cursor, offset + 9));
        entity.setAlbumMediaId(DaoColumns.getInt(cursor, offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(TbAlbum entity, long rowId) {
        // Because _id is the rowid, the row id SQLite returns for the insert is exactly the new
        // _id value, which both goes into the entity and is returned as its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TbAlbum entity) {
        // Returns null for a null entity instead of throwing, and null for an entity that has not
        // been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
