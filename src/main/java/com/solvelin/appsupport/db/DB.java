/*
 * Base SQLiteOpenHelper whose helpers each wrap one SQLiteDatabase call, while subclasses still
 * supply the schema callbacks. Writes open the writable database, and query can log a SELECT
 * through DBD before running it on the readable one.
 */
package com.solvelin.appsupport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvotec.debug.D;

public abstract class DB extends SQLiteOpenHelper {


    public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        super(context, name, factory, dbVersion);
    }

    public void debug() {
        SQLiteDatabase database = getWritableDatabase();
        DBD.debugAllTables(database, 99);
    }

    public void delete(String table, String whereClause, String... whereArgs) {
        getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public long insert(String table, ContentValues contentValues) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return getWritableDatabase().insert(table, null, contentValues);
    }

    public Cursor query(String sql) {
        return query(sql, true);
    }

    public Cursor query(String sql, boolean debug) {
        // Logging needs the trimmed text to begin with upper-case SELECT; DBD.d then runs the
        // statement a second time on its own cursor and closes it.
        if (debug && sql.trim().startsWith("SELECT")) {
            D.printOutsideCallers(0);
            DBD.d(getWritableDatabase(), sql);
        }
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void update(String table, long id, ContentValues values) {
        // Rows are matched on a column named id, and the affected-row count is dropped.
        getWritableDatabase().update(table, values, "id=" + id, null);
    }

    public void update(String table, String id, ContentValues values) {
        getWritableDatabase().update(table, values, "id=" + id, null);
    }

}
