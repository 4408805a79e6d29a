package ralrono.th.greeandao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * Column reads and binds shared by the DAOs: a NULL column reads as null, and a null value is left
 * unbound (NULL; for the primary key SQLite then assigns the row id).
 */
final class DaoColumns {

    static Long getLong(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    static Integer getInt(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    static String getString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static void bind(SQLiteStatement stmt, int index, Object value) {
        if (value instanceof String) {
            stmt.bindString(index, (String) value);
        } else if (value != null) {
            stmt.bindLong(index, ((Number) value).longValue());
        }
    }
}
