/*
 * Collects a table name and WHERE clauses, then runs them as one query or update on an SQLCipher
 * database. Each where call wraps its clause in parentheses and appends its arguments in call
 * order, so the ? placeholders across all clauses line up with the final argument array. Nothing
 * ever resets an instance, so reusing one keeps its earlier clauses.
 */
package com.galveto.yellow.model.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the table, selection and arguments of one query or update. Each where call adds a
 * clause; clauses are joined with AND. An empty selection adds nothing.
 */
public class SelectionBuilder {

    private String table = null;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder setTable(String table) {
        this.table = table;
        return this;
    }

    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from mixing with the ANDs. Example:
        // where("a=? OR b=?", x, y) followed by where("c=?", z) gives (a=? OR b=?) AND (c=?) with
        // the arguments x, y, z.
        this.selection.append("(").append(selection).append(")");
        // An explicit null passed as the varargs array adds no arguments.
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        // Passes no GROUP BY or HAVING; the caller may pass a null orderBy.
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }
}
