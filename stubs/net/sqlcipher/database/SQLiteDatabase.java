// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, written for this project: the
// real library's native code does not load off a phone, so this runs over Android's own
// android.database.sqlite. The database is not encrypted; passwords are accepted and not used.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Each method hands its arguments unchanged to the wrapped Android database and returns its
 * result.
 */
public class SQLiteDatabase {

    /** Makes the cursors of a query; only null (the default factory) is passed by the app. */
    public interface CursorFactory {
    }

    /**
     * Package-private so that SQLiteQueryBuilder.query can pass the Android database to Android's
     * builder.
     */
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The real library loads its native libraries here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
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
