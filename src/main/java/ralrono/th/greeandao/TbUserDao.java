/*
 * Persists TbUser in TB_USER, with a rowid key followed by four text columns: sub, accessToken,
 * refreshToken and nickname. The column order defined by Properties is the order createTable
 * declares, bindValues binds and readEntity reads. readEntity(cursor, offset) builds a blank
 * TbUser and fills it through the three-argument overload, and updateKeyAfterInsert copies the new
 * row id onto the entity after each insert.
 */
package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TB_USER" (entity TbUser).
 */
public class TbUserDao extends AbstractDao<TbUser, Long> {

    public static final String TABLENAME = "TB_USER";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sub = new Property(1, String.class, "sub", false, "SUB");
        /**
         * Ordinal 2 means ACCESS_TOKEN is bound at parameter 3 and read at offset + 2.
         */
        public final static Property AccessToken = new Property(2, String.class, "accessToken", false, "ACCESS_TOKEN");
        public final static Property RefreshToken = new Property(3, String.class, "refreshToken", false, "REFRESH_TOKEN");
        public final static Property Nickname = new Property(4, String.class, "nickname", false, "NICKNAME");
    }

    public TbUserDao(DaoConfig config) {
        super(config);
    }

    public TbUserDao(DaoConfig config, MediaDaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // greenDAO's generated SQL uses these quoted names, so they must match the Properties
        // column names exactly.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TB_USER\" (" +
                "\"_id\" INTEGER PRIMARY KEY," + // 0: id
                "\"SUB\" TEXT," + // 1: sub
                "\"ACCESS_TOKEN\" TEXT," + // 2: accessToken
                "\"REFRESH_TOKEN\" TEXT," + // 3: refreshToken
                "\"NICKNAME\" TEXT);"); // 4: nickname
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TB_USER\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TbUser entity) {
        stmt.clearBindings();
        // The parameter for each field is its ordinal + 1: id at 1 through nickname at 5.
        DaoColumns.bind(stmt, 1, entity.getId());
        DaoColumns.bind(stmt, 2, entity.getSub());
        DaoColumns.bind(stmt, 3, entity.getAccessToken());
        DaoColumns.bind(stmt, 4, entity.getRefreshToken());
        DaoColumns.bind(stmt, 5, entity.getNickname());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return DaoColumns.getLong(cursor, offset);
    }

    @Override
    public TbUser readEntity(Cursor cursor, int offset) {
        TbUser entity = new TbUser();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TbUser entity, int offset) {
        // The readEntity overloads mirror bindValues one position lower; with offset 0, sub is
        // read from column 1 and nickname from column 4.
        entity.setId(DaoColumns.getLong(cursor, offset));
        entity.setSub(DaoColumns.getString(cursor, offset + 1));
        entity.setAccessToken(DaoColumns.getString(cursor, offset + 2));
        entity.setRefreshToken(DaoColumns.getString(cursor, offset + 3));
        entity.setNickname(DaoColumns.getString(cursor, offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(TbUser entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TbUser entity) {
        // A null key means greenDAO has no row to match the entity against, as for one not yet
        // inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows update calls, which rewrite every column through bindValues.
        return true;
    }
}
