/*
 * Maps HistoryMedia objects to the 16-column TB_MEDIA_PUB_HISTORY table for greenDAO, in one
 * column order shared by Properties, createTable, bindValues and readEntity. Unlike in TB_MEDIA,
 * ORIGIN_URL is a stored column here. The entity keeps its id as an Integer while the DAO's key
 * type is Long, so readKey, updateKeyAfterInsert and getKey convert between the two. Inserts go
 * through bindValues, then updateKeyAfterInsert writes the row id back into the entity.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_MEDIA_PUB_HISTORY" (entity HistoryMedia).
 */
public class TbMediaPubHistoryDao extends AbstractDao<HistoryMedia, Long> {

    /**
     * Must match the literal table name in createTable and dropTable, which spell it out instead
     * of using this constant.
     */
    public static final String TABLENAME = "TB_MEDIA_PUB_HISTORY";

    public static class Properties {
        /**
         * Declared as Integer.class to match HistoryMedia's id, even though the DAO is typed on a
         * Long key.
         */
        public final static Property Id = new Property(0, Integer.class, "id", true, "_id");
        public final static Property AlbumId = new Property(1, Integer.class, "albumId", false, "ALBUM_ID");
        public final static Property Copyright = new Property(2, String.class, "copyright", false, "COPYRIGHT");
        public final static Property DataPath = new Property(3, String.class, "dataPath", false, "DATA_PATH");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Duration = new Property(5, Integer.class, "duration", false, "DURATION");
        public final static Property MedPubId = new Property(6, Integer.class, "medPubId", false, "MED_PUB_ID");
        public final static Property MediaId = new Property(7, Integer.class, "mediaId", false, "MEDIA_ID");
        public final static Property Name = new Property(8, String.class, "name", false, "NAME");
        public final static Property OriginUrl = new Property(9, String.class, "originUrl", false, "ORIGIN_URL");
        public final static Property PictureUrl = new Property(10, String.class, "pictureUrl", false, "PICTURE_URL");
        public final static Property TimeUpdated = new Property(11, String.class, "timeUpdated", false, "TIME_UPDATED");
        public final static Property Type = new Property(12, Integer.class, "type", false, "TYPE");
        public final static Property UserId = new Property(13, String.class, "userId", false, "USER_ID");
        public final static Property Version = new Property(14, String.class, "version", false, "VERSION");
        public final static Property YearMonth = new Property(15, String.class, "yearMonth", false, "YEAR_MONTH");
    }

    public TbMediaPubHistoryDao(DaoConfig config) {
        super(config);
    }

    public TbMediaPubHistoryDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement gains IF NOT EXISTS and does nothing on an existing
        // table; _id is INTEGER PRIMARY KEY, so it is SQLite's rowid.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_MEDIA_PUB_HISTORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"ALBUM_ID\" INTEGER," + // 1: albumId
                "\"COPYRIGHT\" TEXT," + // 2: copyright
                "\"DATA_PATH\" TEXT," + // 3: dataPath
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"DURATION\" INTEGER," + // 5: duration
                "\"MED_PUB_ID\" INTEGER," + // 6: medPubId
                "\"MEDIA_ID\" INTEGER," + // 7: mediaId
                "\"NAME\" TEXT," + // 8: name
                "\"ORIGIN_URL\" TEXT," + // 9: originUrl
                "\"PICTURE_URL\" TEXT," + // 10: pictureUrl
                "\"TIME_UPDATED\" TEXT," + // 11: timeUpdated
                "\"TYPE\" INTEGER," + // 12: type
                "\"USER_ID\" TEXT," + // 13: userId
                "\"VERSION\" TEXT," + // 14: version
                "\"YEAR_MONTH\" TEXT);"); // 15: yearMonth
    }

    /**
     * ifExists true adds IF EXISTS so that dropping a missing table does nothing; with false that
     * case is an error.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_MEDIA_PUB_HISTORY\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HistoryMedia entity) {
        // Resets every parameter of the reused statement to NULL, so no value from the previous
        // history row is left; after that, ordinal N binds at index N + 1, e.g. YEAR_MONTH,
        // ordinal 15, at 16.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getAlbumId());
        DaoColumns.bind(stmt, 3, entity.getCopyright());
        DaoColumns.bind(stmt, 4, entity.getDataPath());
        DaoColumns.bind(stmt, 5, entity.getDescription());
        DaoColumns.bind(stmt, 6, entity.getDuration());
        DaoColumns.bind(stmt, 7, entity.getMedPubId());
        DaoColumns.bind(stmt, 8, entity.getMediaId());
        DaoColumns.bind(stmt, 9, entity.getName());
        DaoColumns.bind(stmt, 10, entity.getOriginUrl());
        DaoColumns.bind(stmt, 11, entity.getPictureUrl());
        DaoColumns.bind(stmt, 12, entity.getTimeUpdated());
        DaoColumns.bind(stmt, 13, entity.getType());
        DaoColumns.bind(stmt, 14, entity.getUserId());
        DaoColumns.bind(stmt, 15, entity.getVersion());
        DaoColumns.bind(stmt, 16, entity.getYearMonth());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from _id as a Long, while readEntity reads the same column with getInt
        // into the Integer id.
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public HistoryMedia readEntity(Cursor cursor, int offset) {
        // Builds an empty entity and fills it through the three-argument overload, so the column
        // mapping is written only once.
        HistoryMedia entity = new HistoryMedia();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HistoryMedia entity, int offset) {
        // Columns are read at offset plus ordinal; with offset 0, ORIGIN_URL comes from column 9
        // and YEAR_MONTH from column 15.
        entity.setId(DaoColumns.getInt(cursor, offset));
        entity.setAlbumId(DaoColumns.getInt(cursor, offset + 1));
        entity.setCopyright(DaoColumns.getString(cursor, offset + 2));
        entity.setDataPath(DaoColumns.getString(cursor, offset + 3));
        entity.setDescription(DaoColumns.getString(cursor, offset + 4));
        entity.setDuration(DaoColumns.getInt(cursor, offset + 5));
        entity.setMedPubId(DaoColumns.getInt(cursor, offset + 6));
        entity.setMediaId(DaoColumns.getInt(cursor, offset + 7));
        entity.setName(DaoColumns.getString(cursor, offset + 8));
        entity.setOriginUrl(DaoColumns.getString(cursor, offset + 9));
        entity.setPictureUrl(DaoColumns.getString(cursor, offset + 10));
        entity.setTimeUpdated(DaoColumns.getString(cursor, offset + 11));
        entity.setType(DaoColumns.getInt(cursor, offset + 12));
        entity.setUserId(DaoColumns.getString(cursor, offset + 13));
        entity.setVersion(DaoColumns.getString(cursor, offset + 14));
        entity.setYearMonth(DaoColumns.getString(cursor, offset + 15));
    }

    @Override
    protected Long updateKeyAfterInsert(HistoryMedia entity, long rowId) {
        // The entity gets the row id narrowed to int, and the full long is returned as the key;
        // for rowId 42 the entity id becomes 42 and the key 42L. The two agree only while row ids
        // stay within int range.
        entity.setId((int) rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryMedia entity) {
        // Gives null for a null entity or a null id; otherwise the Integer id is widened, e.g. id
        // 7 becomes key 7L.
        return entity != null && entity.getId() != null ? Long.valueOf(entity.getId().longValue()) : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Always true; HistoryMedia has a setter for each mapped field, including setId, which
        // updateKeyAfterInsert uses.
        return true;
    }
}
