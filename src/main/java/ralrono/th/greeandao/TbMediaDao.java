/*
 * Maps MediaEntity objects to the 23-column TB_MEDIA table for greenDAO. One column order, from
 * _id at ordinal 0 to VIDEO_TYPE at ordinal 22, is shared by the Properties list, the CREATE TABLE
 * text, the bind indices in bindValues and the cursor positions in readEntity.
 * MediaEntity.originUrl has a place in none of them, so it is neither written nor read. After an
 * insert, updateKeyAfterInsert copies the SQLite row id into the entity, and getKey returns it for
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
 * DAO for table "TB_MEDIA" (entity MediaEntity).
 */
public class TbMediaDao extends AbstractDao<MediaEntity, Long> {

    /**
     * Must match the literal "TB_MEDIA" in createTable and dropTable, which do not use this
     * constant.
     */
    public static final String TABLENAME = "TB_MEDIA";

    /**
     * Exactly 23 entries, ordinals 0 to 22, with no OriginUrl entry, so no query built from these
     * properties can filter or sort on that field.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MediaId = new Property(1, Integer.class, "mediaId", false, "MEDIA_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        public final static Property PictureUrl = new Property(4, String.class, "pictureUrl", false, "PICTURE_URL");
        public final static Property Vid = new Property(5, String.class, "vid", false, "VID");
        public final static Property TimeUpdated = new Property(6, String.class, "timeUpdated", false, "TIME_UPDATED");
        public final static Property Downloaded = new Property(7, Integer.class, "downloaded", false, "DOWNLOADED");
        public final static Property DownloadPath = new Property(8, String.class, "downloadPath", false, "DOWNLOAD_PATH");
        public final static Property Size = new Property(9, Long.class, "size", false, "SIZE");
        public final static Property Description = new Property(10, String.class, "description", false, "DESCRIPTION");
        public final static Property AlbumId = new Property(11, Integer.class, "albumId", false, "ALBUM_ID");
        public final static Property Copyright = new Property(12, String.class, "copyright", false, "COPYRIGHT");
        public final static Property MedPubId = new Property(13, Integer.class, "medPubId", false, "MED_PUB_ID");
        public final static Property IsCollected = new Property(14, Integer.class, "isCollected", false, "IS_COLLECTED");
        public final static Property Playtime = new Property(15, Long.class, "playtime", false, "PLAYTIME");
        public final static Property AlbumYearMonth = new Property(16, String.class, "albumYearMonth", false, "ALBUM_YEAR_MONTH");
        public final static Property AlbumVersion = new Property(17, String.class, "albumVersion", false, "ALBUM_VERSION");
        public final static Property UserId = new Property(18, String.class, "userId", false, "USER_ID");
        public final static Property IsNew = new Property(19, Integer.class, "isNew", false, "IS_NEW");
        public final static Property Duration = new Property(20, Integer.class, "duration", false, "DURATION");
        /**
         * The column name INDEX is an SQL keyword; it works here because createTable double-quotes
         * it, and any raw SQL that names it needs the same quotes.
         */
        public final static Property Index = new Property(21, Integer.class, "index", false, "INDEX");
        public final static Property VideoType = new Property(22, Integer.class, "videoType", false, "VIDEO_TYPE");
    }

    public TbMediaDao(DaoConfig config) {
        super(config);
    }

    public TbMediaDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Every identifier is double-quoted, which is what lets the keyword INDEX serve as a
        // column name; _id is INTEGER PRIMARY KEY and so is SQLite's rowid for the table.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_MEDIA\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"MEDIA_ID\" INTEGER," + // 1: mediaId
                "\"NAME\" TEXT," + // 2: name
                "\"TYPE\" INTEGER," + // 3: type
                "\"PICTURE_URL\" TEXT," + // 4: pictureUrl
                "\"VID\" TEXT," + // 5: vid
                "\"TIME_UPDATED\" TEXT," + // 6: timeUpdated
                "\"DOWNLOADED\" INTEGER," + // 7: downloaded
                "\"DOWNLOAD_PATH\" TEXT," + // 8: downloadPath
                "\"SIZE\" INTEGER," + // 9: size
                "\"DESCRIPTION\" TEXT," + // 10: description
                "\"ALBUM_ID\" INTEGER," + // 11: albumId
                "\"COPYRIGHT\" TEXT," + // 12: copyright
                "\"MED_PUB_ID\" INTEGER," + // 13: medPubId
                "\"IS_COLLECTED\" INTEGER," + // 14: isCollected
                "\"PLAYTIME\" INTEGER," + // 15: playtime
                "\"ALBUM_YEAR_MONTH\" TEXT," + // 16: albumYearMonth
                "\"ALBUM_VERSION\" TEXT," + // 17: albumVersion
                "\"USER_ID\" TEXT," + // 18: userId
                "\"IS_NEW\" INTEGER," + // 19: isNew
                "\"DURATION\" INTEGER," + // 20: duration
                "\"INDEX\" INTEGER," + // 21: index
                "\"VIDEO_TYPE\" INTEGER);"); // 22: videoType
    }

    /**
     * ifExists true gives DROP TABLE IF EXISTS "TB_MEDIA", which does nothing on a missing table;
     * false makes that case an error.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_MEDIA\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MediaEntity entity) {
        // The statement is reused, so clearing first resets every parameter to NULL and no value
        // from the previous media row survives into this one.
        stmt.clearBindings();
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getMediaId());
        DaoColumns.bind(stmt, 3, entity.getName());
        DaoColumns.bind(stmt, 4, entity.getType());
        DaoColumns.bind(stmt, 5, entity.getPictureUrl());
        DaoColumns.bind(stmt, 6, entity.getVid());
        DaoColumns.bind(stmt, 7, entity.getTimeUpdated());
        DaoColumns.bind(stmt, 8, entity.getDownloaded());
        DaoColumns.bind(stmt, 9, entity.getDownloadPath());
        DaoColumns.bind(stmt, 10, entity.getSize());
        DaoColumns.bind(stmt, 11, entity.getDescription());
        DaoColumns.bind(stmt, 12, entity.getAlbumId());
        DaoColumns.bind(stmt, 13, entity.getCopyright());
        DaoColumns.bind(stmt, 14, entity.getMedPubId());
        DaoColumns.bind(stmt, 15, entity.getIsCollected());
        DaoColumns.bind(stmt, 16, entity.getPlaytime());
        DaoColumns.bind(stmt, 17, entity.getAlbumYearMonth());
        DaoColumns.bind(stmt, 18, entity.getAlbumVersion());
        DaoColumns.bind(stmt, 19, entity.getUserId());
        DaoColumns.bind(stmt, 20, entity.getIsNew());
        DaoColumns.bind(stmt, 21, entity.getDuration());
        DaoColumns.bind(stmt, 22, entity.getIndex());
        // The last parameter: VIDEO_TYPE is ordinal 22 and binds at index 23, because statement
        // parameters start at 1 while ordinals start at 0. A new column has to be added at the
        // same time in four places: here at index 24, as ordinal 23 in Properties, in createTable,
        // and in readEntity at offset + 23.
        DaoColumns.bind(stmt, 23, entity.getVideoType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column, the first column of this entity's block, at offset.
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public MediaEntity readEntity(Cursor cursor, int offset) {
        MediaEntity entity = new MediaEntity();
        // Builds an empty entity and fills it through the three-argument overload, so the column
        // mapping is written only once.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MediaEntity entity, int offset) {
        // Each column is read at offset plus its ordinal; for example, with offset 0, SIZE comes
        // from column 9 and VIDEO_TYPE from column 22.
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setMediaId(DaoColumns.getInt(cursor, offset + 1));
        entity.setName(DaoColumns.getString(cursor, offset + 2));
        entity.setType(DaoColumns.getInt(cursor, offset + 3));
        entity.setPictureUrl(DaoColumns.getString(cursor, offset + 4));
        entity.setVid(DaoColumns.getString(cursor, offset + 5));
        entity.setTimeUpdated(DaoColumns.getString(cursor, offset + 6));
        entity.setDownloaded(DaoColumns.getInt(cursor, offset + 7));
        entity.setDownloadPath(DaoColumns.getString(cursor, offset + 8));
        entity.setSize(DaoColumns.getLong(cursor, offset + 9));
        entity.setDescription(DaoColumns.getString(cursor, offset + 10));
        entity.setAlbumId(DaoColumns.getInt(cursor, offset + 11));
        entity.setCopyright(DaoColumns.getString(cursor, offset + 12));
        entity.setMedPubId(DaoColumns.getInt(cursor, offset + 13));
        entity.setIsCollected(DaoColumns.getInt(cursor, offset + 14));
        entity.setPlaytime(DaoColumns.getLong(cursor, offset + 15));
        entity.setAlbumYearMonth(DaoColumns.getString(cursor, offset + 16));
        entity.setAlbumVersion(DaoColumns.getString(cursor, offset + 17));
        entity.setUserId(DaoColumns.getString(cursor, offset + 18));
        entity.setIsNew(DaoColumns.getInt(cursor, offset + 19));
        entity.setDuration(DaoColumns.getInt(cursor, offset + 20));
        entity.setIndex(DaoColumns.getInt(cursor, offset + 21));
        entity.setVideoType(DaoColumns.getInt(cursor, offset + 22));
    }

    @Override
    protected Long updateKeyAfterInsert(MediaEntity entity, long rowId) {
        // Because _id is the rowid, the row id from the insert is the new _id value; it goes into
        // the entity and is also returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MediaEntity entity) {
        // Gives null for a null entity or one not inserted yet, otherwise its Long id unchanged.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Always true; MediaEntity has a setter for every mapped field, including setId, which
        // updateKeyAfterInsert calls.
        return true;
    }
}
