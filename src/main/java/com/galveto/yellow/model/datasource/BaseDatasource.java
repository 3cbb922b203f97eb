/*
 * Abstract contract that each datasource implements. Each one builds delete, update and insert
 * operations for a uri and reads all rows as a list of T. The constructor accepts a context but
 * does nothing with it. Subclasses extend the raw type, so their overrides take Object.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import java.util.List;

/********************************************************************************
 *
 * BaseDatasource class is abstraction for all SQLite database oriented Datasource.
 *
 *
 ********************************************************************************/

public abstract class BaseDatasource<T> {

    public BaseDatasource(Context context) {
    }

    public abstract ContentProviderOperation buildDelete(Uri uri);

    public abstract List<T> getAll();

    public abstract ContentProviderOperation buildUpdate(Uri uri, T object);

    public abstract ContentProviderOperation buildInsert(Uri uri, T object);

}
