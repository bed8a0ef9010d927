/*
 * Every call goes straight to the wrapped platform database, so statements, cursors and errors are
 * those of android.database.sqlite.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: SQLCipher's native library cannot
 * load on this host, so this class keeps SQLCipher's API (only the members the app calls) and hands
 * every call on to android.database.sqlite.SQLiteDatabase. The database is NOT encrypted.
 */
public class SQLiteDatabase {

    /** SQLCipher's cursor factory type; the stand-in takes none (pass null). */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
}
