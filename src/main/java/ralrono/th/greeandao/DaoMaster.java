package ralrono.th.greeandao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Name under which db/MigrationOpenHelper reaches the schema's open helper: schema version 7, all
 * tables of MediaDaoMaster created on first open; subclasses supply the upgrade.
 */
public class DaoMaster {

    public static abstract class OpenHelper extends MediaDaoMaster.MediaOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }
    }
}
