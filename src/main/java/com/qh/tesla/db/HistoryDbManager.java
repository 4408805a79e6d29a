/*
 * Reads and writes rows of the history table, mapping History content to the name column and
 * History time to the time column. Each public method opens a database through a new
 * AppDatabaseHelper, does one operation, then closes it through closeResources, so no connection
 * outlives a call. The single shared instance comes from getInstance.
 */
package com.qh.tesla.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qh.tesla.bean.History;

import java.util.ArrayList;
import java.util.List;

/**
 * HISTORY TABLE ACCESS TOOL
 */
public class HistoryDbManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile HistoryDbManager instance = null;
    private int dbVersion = 1;
    private String dbName = "info.db";

    private Context context = null;
    private SQLiteDatabase database;

    private final String defaultDbName = "info.db";
    private final String tableName = "history";

    private HistoryDbManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is stored; later calls get the same instance whatever
     * context they pass.
     */
    public static HistoryDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HistoryDbManager.class) {
                if (instance == null) {
                    instance = new HistoryDbManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new helper on every call, so the handle cached in BaseOpenHelper is never reused.
     * With dbVersion 1, the first open of an empty file creates the tables.
     */
    public SQLiteDatabase getWritableDatabase() {
        AppDatabaseHelper helper = createHelper();
        return helper.getWritableDatabase();
    }

    public AppDatabaseHelper createHelper() {
        return new AppDatabaseHelper(
                context,    //context
                dbName,     //dbName
                null,       //CursorFactory
                dbVersion   //dbVersion
        );
    }

    /**
     * insert History msg into database
     */
    public long insertHistory(History History) {
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", History.getContent());
        values.put("time", History.getTime());
        // Returns the new row id, or -1 if the insert fails.
        long insert_result = database.insert("history", null, values);
        this.closeResources(null);
        return insert_result;
    }

    public long deleteHistory(int id){
        database = this.getWritableDatabase();
        // Returns the number of deleted rows, which is 0 when no row has that id.
        long delete_result = database.delete("history", "id=?", new String[]{String.valueOf(id)});
        this.closeResources(null);
        return delete_result;
    }
    public void clearHistory() {
        database = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        database.delete("history", null, null);
        this.closeResources(null);
    }

    public long updateHistory(History History,int id){
        database=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("name",History.getContent());
        values.put("time",History.getTime());
        long update_result=database.update("history",values,"id=?",new String[]{String.valueOf(id)});
        this.closeResources(null);
        return update_result;
    }

    public List<History> getAllHistory() {
        database = this.getWritableDatabase();
        List<History> mList = new ArrayList<History>();
        // Ordered by the time column, highest value first, as SQLite compares the stored values.
        Cursor cRet = database.query("history", null, null, null, null, null, "time desc");
        History History;
        if (cRet != null) {
            while (cRet.moveToNext()) {
                History = new History();
                History.setId(cRet.getInt(cRet.getColumnIndex("id")));
                History.setContent(cRet.getString(cRet.getColumnIndex("name")));
                History.setTime(cRet.getString(cRet.getColumnIndex("time")));

                mList.add(History);
            }
        }
        this.closeResources(cRet);
        return mList;
    }

    /**
     * get History by name
     *
     * @param content name to look up
     * @return History obj, or null if none matches
     */
    public History getHistoryByName(String content) {
        database = this.getWritableDatabase();
        Cursor cRet = database.query(
                "history", null, "name=?", new String[]{content}, null, null, null);
        History History = null;
        // Only the first matching row is read, so with duplicate names one of them is returned;
        // the result is null when none match.
        if (cRet != null && cRet.moveToNext()) {
            History = new History();
            History.setId(cRet.getInt(cRet.getColumnIndex("id")));
            History.setContent(cRet.getString(cRet.getColumnIndex("name")));
            History.setTime(cRet.getString(cRet.getColumnIndex("time")));
        }
        this.closeResources(cRet);
        return History;
    }

    /**
     * Closes the shared database field, then the cursor if one is given; each public method ends
     * here, so after it returns the field points at a closed handle.
     */
    public void closeResources(Cursor cRet) {
        if (database != null) {
            database.close();
        }
        if (cRet != null) {
            cRet.close();
        }
    }
}
