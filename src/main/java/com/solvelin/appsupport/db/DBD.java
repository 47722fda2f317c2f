/*
 * Logs SQL queries and their results for debugging. rawQuery is the entry point: with log set and
 * a SELECT or EXPLAIN statement it first calls d, which runs the same statement again with log
 * off, times it and prints the rows through debugCursor before closing that cursor. The caller
 * then gets a separate cursor to close. debugAllTables uses this path for each table that
 * getTablesNames returns.
 */
package com.solvelin.appsupport.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * Debug DB class
 */
public class DBD {


    public static void d(SQLiteDatabase database, String sql) {
        d(database, sql, null);
    }

    public static void d(SQLiteDatabase database, String sql, Object[] bindArgs) {
        // Kept false so the rawQuery below does not call back into d.
        final boolean log = false;

        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
        /*
         * log query if multiline
         */
        D.i((sql.contains("\n") ? "\n" : "") + sql);
        /*
         * query
         */
        long t = System.currentTimeMillis();
        Cursor cursor = rawQuery(database, sql, bindArgs, log, false);
        // Elapsed time in seconds, e.g. 250 ms logs as [0.25sec].
        D.i("[" + ((System.currentTimeMillis() - t) / 1000f) + "sec]");
        /*
         * debug cursor
         */
        debugCursor(cursor);
        cursor.close();
    }

    public static void debugAllTables(SQLiteDatabase database, int limit) {
        D.printOutsideCallers(0);
        for (String table : getTablesNames(database)) {
            String sql = "SELECT * FROM " + table + " LIMIT " + limit;
            Cursor c = rawQuery(database, sql, null, true, false);
            // The cursor is only needed for the logging done inside rawQuery, so it is closed at
            // once.
            c.close();
        }
    }

    public static void debugCursor(Cursor cursor) {
        D.printOutsideCallers(0);

        if (null == cursor) {
            D.i("cursor=" + cursor);
            return;
        }
        // Column types are later read from this first row, so a STRING column whose first value is
        // NULL gets the narrow width.
        cursor.moveToFirst();

        int[] ml = new int[cursor.getColumnCount()];
        for (int k = 0; k < cursor.getColumnCount(); k++) {
            // Widths are 10 by default, 25 for a text first value and 100 for a column named
            // detail; e.g. columns id, name, detail give 10, 25, 100.
            int m = 10;
            if (getColumnType(cursor, k).equals("STRING"))
                m = 25;
            if (cursor.getColumnName(k).equals("detail"))
                m = 100;
            ml[k] = m;
        }

        String s = "";
        for (int k = 0; k < cursor.getColumnCount(); k++)
            s += AH.fixedRight(cursor.getColumnName(k), ml[k]) + ", ";
        // Header line: the row count with an r suffix, e.g. "3r", passed through AH.fixedRight at
        // width 5, then the column names.
        D.i(AH.fixedRight(cursor.getCount() + "r", 5) + ": " + s);

        s = "";
        for (int k = 0; k < cursor.getColumnCount(); k++)
            s += AH.fixedRight(getColumnType(cursor, k), ml[k]) + ", ";
        D.i(AH.fixedRight("", 5) + ": " + s);

        if (cursor.getCount() > 0) {
            int row = 0;
            while (true) {
                // log row
                s = "";
                for (int k = 0; k < cursor.getColumnCount(); k++)
                    s += AH.fixedRight(getRowValue(cursor, k), ml[k]) + ", ";
                D.d("Row " + row + ": " + s);
                // next row
                if (++row >= 1000) {
                    D.d("................more rows................");
                    break;
                }
                if (!cursor.moveToNext())
                    break;
            }
        }
        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
    }

    public static String[] getBindArgs(Object[] bindArgs) {
        if (null == bindArgs)
            return null;
        String[] sa = new String[bindArgs.length];
        for (int k = 0; k < bindArgs.length; k++)
            sa[k] = bindArgs[k].toString();
        return sa;
    }

    public static String getColumnType(Cursor cursor, int k) {
        // Reports the type of column k at the cursor's current row; an empty cursor has no row, so
        // it returns "?".
        if (cursor.getCount() > 0) {
            int t = cursor.getType(k);
            switch (t) {
                case Cursor.FIELD_TYPE_NULL:    return "NULL";
                case Cursor.FIELD_TYPE_INTEGER: return "INTEGER";
                case Cursor.FIELD_TYPE_FLOAT:   return "FLOAT";
                case Cursor.FIELD_TYPE_STRING:  return "STRING";
                case Cursor.FIELD_TYPE_BLOB:    return "BLOB";
                default:                        return "??";
            }
        } else
            return "?";
    }

    private static String getRowValue(Cursor cursor, int k) {
        String s;
        try {
            // If reading as text throws, the value is retried as a blob and shown by its length,
            // e.g. a 16-byte blob as [16b]; a null text value shows as ?nul?.
            s = cursor.getString(k);
        } catch (Throwable ignore) {
            try {
                byte[] ba = cursor.getBlob(k);
                s = "[" + (ba.length) + "b]";
            } catch (Throwable ignore2) {
                s = "ERR reading";
            }
        }
        if (s == null)
            s = "?nul?";
        return s;
    }

    public static ArrayList<String> getTablesNames(SQLiteDatabase database) {
        ArrayList<String> tables = new ArrayList<String>();
        // Reads sqlite_master with logging off, so listing tables never runs d.
        Cursor cursor = rawQuery(database, "SELECT name FROM sqlite_master WHERE type='table'", null, false, false);
        while (cursor.moveToNext()) {
            String tname = cursor.getString(0);
            // skip:
            if (tname.equals("android_metadata"))
                continue;
            if (tname.equals("sqlite_sequence"))
                continue;
            tables.add(tname);
        }
        cursor.close();
        return tables;
    }

    public static Cursor rawQuery(SQLiteDatabase database, String sql, Object[] bindArgs, boolean log, boolean logOutsideCallers) {
        // Only statements starting with SELECT, a space then SELECT, or EXPLAIN are logged; others
        // run without output.
        if (log && (sql.startsWith("SELECT") || sql.startsWith(" SELECT") || sql.startsWith("EXPLAIN"))) {
            if (logOutsideCallers)
                D.printOutsideCallers(0);
            if (null != bindArgs) // when you have bind args, better you log query
                D.w("bindArgs=" + bindArgs);
            d(database, sql, bindArgs);
        }

        // The returned cursor is the caller's to close.
        return database.rawQuery(sql, getBindArgs(bindArgs));
    }
}
