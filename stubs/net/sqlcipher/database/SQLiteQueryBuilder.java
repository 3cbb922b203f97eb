// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder, written for this project:
// passes the query to Android's android.database.sqlite.SQLiteQueryBuilder.
package net.sqlcipher.database;

import android.database.Cursor;

import java.util.Map;

/**
 * Keeps all its state in the wrapped Android builder and runs the query on the Android database
 * inside the wrapper.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        builder.setProjectionMap(columnMap);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return builder.query(db.db, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
