/*
 * Stores RecommendEntity in TB_RECOMMEND: a rowid key plus two integer columns (recId, gift) and
 * three text columns (version, yearsMonth, mediaIds). One column order is shared by Properties,
 * the CREATE statement, bindValues and readEntity, and every method depends on it. Reads build a
 * new entity and fill it through the three-argument readEntity, and inserts end with
 * updateKeyAfterInsert copying the new row id onto the entity.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_RECOMMEND" (entity RecommendEntity).
 */
public class TbRecommendDao extends AbstractDao<RecommendEntity, Long> {

    public static final String TABLENAME = "TB_RECOMMEND";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Each ordinal is its column's position: bindValues binds that column at ordinal + 1,
         * because statement parameters count from 1, and readEntity reads it at offset + ordinal.
         * Adding or reordering a column therefore means changing the Properties, createTable,
         * bindValues and readEntity together.
         */
        public final static Property RecId = new Property(1, Integer.class, "recId", false, "REC_ID");
        public final static Property Gift = new Property(2, Integer.class, "gift", false, "GIFT");
        public final static Property Version = new Property(3, String.class, "version", false, "VERSION");
        public final static Property YearsMonth = new Property(4, String.class, "yearsMonth", false, "YEARS_MONTH");
        public final static Property MediaIds = new Property(5, String.class, "mediaIds", false, "MEDIA_IDS");
    }

    public TbRecommendDao(DaoConfig config) {
        super(config);
    }

    public TbRecommendDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The names here must match each Property's column name, since greenDAO builds its queries
        // from those names.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_RECOMMEND\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"REC_ID\" INTEGER," + // 1: recId
                "\"GIFT\" INTEGER," + // 2: gift
                "\"VERSION\" TEXT," + // 3: version
                "\"YEARS_MONTH\" TEXT," + // 4: yearsMonth
                "\"MEDIA_IDS\" TEXT);"); // 5: mediaIds
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_RECOMMEND\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RecommendEntity entity) {
        stmt.clearBindings();
        // For an entity with id 7, parameter 1 takes 7 and parameters 2 to 6 take recId, gift,
        // version, yearsMonth and mediaIds, in the Properties order.
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getRecId());
        DaoColumns.bind(stmt, 3, entity.getGift());
        DaoColumns.bind(stmt, 4, entity.getVersion());
        DaoColumns.bind(stmt, 5, entity.getYearsMonth());
        DaoColumns.bind(stmt, 6, entity.getMediaIds());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public RecommendEntity readEntity(Cursor cursor, int offset) {
        RecommendEntity entity = new RecommendEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RecommendEntity entity, int offset) {
        // offset marks where this entity's columns begin in the cursor row and is zero for a plain
        // query; with offset 3, the id comes from column 3 and mediaIds from column 8.
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setRecId(DaoColumns.getInt(cursor, offset + 1));
        entity.setGift(DaoColumns.getInt(cursor, offset + 2));
        entity.setVersion(DaoColumns.getString(cursor, offset + 3));
        entity.setYearsMonth(DaoColumns.getString(cursor, offset + 4));
        entity.setMediaIds(DaoColumns.getString(cursor, offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(RecommendEntity entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RecommendEntity entity) {
        // The key comes straight from the entity, so it stays null until the entity is inserted or
        // given an id.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
