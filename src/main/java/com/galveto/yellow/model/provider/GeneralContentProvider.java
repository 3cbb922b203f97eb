/*
 * Routes content URIs under one authority to tables in an encrypted SQLCipher database, so the
 * rest of the app can insert, query, update and delete through the ContentResolver. A static
 * UriMatcher turns each URI into an integer code, and every operation switches on that code to
 * pick the table and, for single-row URIs, to add an _id filter. All four operations open the
 * database through the DatabaseManager made in onCreate, passing the shared static password.
 * Writes notify observers of the request URI, and queries register that URI on the returned cursor
 * so those notifications reach it; search suggestions take their own path through a projection
 * map.
 */
package com.galveto.yellow.model.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galveto.yellow.model.DatabaseManager;
import com.galveto.yellow.util.AppLog;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Content Provider for all the [general] data I/O for this application
 */

public class GeneralContentProvider extends ContentProvider {

    /**
     * Used only by the suggestion branch of query. The query builder translates each column the
     * search framework asks for into the SQL expression stored here; for example, a request for
     * SUGGEST_COLUMN_TEXT_1 reads BUSINESS.name aliased to that column name. Keys are the
     * requested names, and values are the SQL that replaces them.
     */
    private static final HashMap<String, String> suggestionProjectionMap =
            new HashMap<>();

    static {
        // Kept under its own name because Android cursor adapters, which display suggestion rows,
        // need a column called _id.
        suggestionProjectionMap.put(BaseColumns._ID, "_id");
        suggestionProjectionMap.put(
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                "name AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        // The second suggestion line shows the business keywords, beneath the name given by the
        // entry above.
        suggestionProjectionMap.put(
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                "keywords AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        // Copies the row id into the column the search framework uses to identify the picked row,
        // so the launched intent can refer to the chosen business.
        suggestionProjectionMap.put(
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        // A picked suggestion searches for the business name (SearchableActivity reads this
        // column, and the search view puts it in the search intent).
        suggestionProjectionMap.put(
                SearchManager.SUGGEST_COLUMN_QUERY,
                "name AS " + SearchManager.SUGGEST_COLUMN_QUERY);
    }

    /**
     * Passed to DatabaseManager on every open by all four data operations. It is static and not
     * final, so one value is shared by every instance of this provider in the process.
     */
    private static String databasePassword = "DB_PASSWORD_PLACEHOLDER";
    /**
     * Built once when the class loads and read by every data operation. match returns the
     * registered code, or NO_MATCH (-1) for anything unregistered, and that lands in the default
     * branch of each switch and throws.
     */
    private static final UriMatcher uriMatcher;

    // Static Initializer
    static {

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS", 1);
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS" + "/#", 2);

        // Code 3 is the search-suggestion route, and the suggestion path is accepted bare or with
        // one trailing segment of any text ('*'). The search text itself is read from
        // selectionArgs in query, not from this segment.
        uriMatcher.addURI("com.galveto.yellow", SearchManager.SUGGEST_URI_PATH_QUERY, 3);
        uriMatcher.addURI("com.galveto.yellow", SearchManager.SUGGEST_URI_PATH_QUERY, 3);
        uriMatcher.addURI("com.galveto.yellow", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 3);

        // From here on, each table takes an even code for the whole table and the next odd code
        // for one row by _id, up to 22 and 23.
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_AMENITIES", 4);
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_AMENITIES" + "/#", 5);

        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_CUISINES", 6);
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_CUISINES" + "/#", 7);

        uriMatcher.addURI("com.galveto.yellow", "DEALS", 8);
        uriMatcher.addURI("com.galveto.yellow", "DEALS" + "/#", 9);

        uriMatcher.addURI("com.galveto.yellow", "EVENTS", 10);
        uriMatcher.addURI("com.galveto.yellow", "EVENTS" + "/#", 11);

        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_MENU", 12);
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_MENU" + "/#", 13);

        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_OPERATING_HOURS", 14);
        uriMatcher.addURI("com.galveto.yellow", "BUSINESS_OPERATING_HOURS" + "/#", 15);

        uriMatcher.addURI("com.galveto.yellow", "SPECIAL_DISH", 16);
        uriMatcher.addURI("com.galveto.yellow", "SPECIAL_DISH" + "/#", 17);

        uriMatcher.addURI("com.galveto.yellow", "USER_LOG", 18);
        uriMatcher.addURI("com.galveto.yellow", "USER_LOG" + "/#", 19);

        uriMatcher.addURI("com.galveto.yellow", "BATCH_USER_LOG", 20);
        uriMatcher.addURI("com.galveto.yellow", "BATCH_USER_LOG" + "/#", 21);

        uriMatcher.addURI("com.galveto.yellow", "YELLOW_COLLECTION", 22);
        uriMatcher.addURI("com.galveto.yellow", "YELLOW_COLLECTION" + "/#", 23);

    }


    /**
     * Assigned in onCreate. Every data operation dereferences it to open the database, so none of
     * them can run before onCreate.
     */
    private DatabaseManager databaseManager;

    /**
     * Deletes from the table picked by the URI code and returns the row count that
     * SQLiteDatabase.delete reports. Table codes pass the caller's where and args through
     * unchanged, so a null where removes every row of that table. Row codes filter by _id and AND
     * in the caller's where when one is given. Code 3 has no branch here, so it throws
     * IllegalArgumentException like any unknown URI.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int matchedId = uriMatcher.match(uri);
        // The writable database is opened before the code is checked, so an unknown URI still
        // opens it before the exception is thrown.
        SQLiteDatabase database = databaseManager.getWritableDatabase(databasePassword);
        int deleted;

        switch (matchedId) {
            case 1:
                deleted = database.delete("BUSINESS", where, selectionArgs);
                break;
            case 2:
                // The matcher guarantees digits here, so the clause becomes e.g. "_id=42". With a
                // caller where of "name=?", the final clause is "_id=42 and (name=?)" and the
                // caller's args bind to that placeholder.
                String lastBusinessId = uri.getLastPathSegment();
                // With no caller filter, the id is the whole clause and selectionArgs are dropped,
                // since no placeholder is left to bind. For example, BUSINESS/42 deletes with
                // "_id=42" and null args.
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("BUSINESS",
                            BaseColumns._ID + "=" + lastBusinessId, null);
                } else {
                    deleted = database.delete("BUSINESS",
                            BaseColumns._ID + "=" + lastBusinessId + " and (" + where + ")", selectionArgs);
                }
                break;
            case 4:
                deleted = database.delete("BUSINESS_AMENITIES",
                        where, selectionArgs);
                break;
            case 5:
                // Same id-plus-filter composition as code 2, and each row code below repeats it
                // for its own table.
                String lastBusinessAmenitiesId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("BUSINESS_AMENITIES",
                            BaseColumns._ID + "=" + lastBusinessAmenitiesId, null);
                } else {
                    deleted = database.delete("BUSINESS_AMENITIES",
                            BaseColumns._ID + "=" + lastBusinessAmenitiesId + " and (" + where + ")", selectionArgs);
                }
                break;
            case 6:
                deleted = database.delete("BUSINESS_CUISINES",
                        where, selectionArgs);
                break;
            case 7:
                String lastBusinessCuisinesId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("BUSINESS_CUISINES",
                            BaseColumns._ID + "=" + lastBusinessCuisinesId, null);
                } else {
                    deleted = database.delete("BUSINESS_CUISINES",
                            BaseColumns._ID + "=" + lastBusinessCuisinesId + " and (" + where + ")", selectionArgs);
                }
                break;
            case 8:
                deleted = database.delete("DEALS",
                        where, selectionArgs);
                break;
            case 9:
                String lastDealsId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("DEALS",
                            BaseColumns._ID + "=" + lastDealsId, null);
                } else {
                    deleted = database.delete("DEALS",
                            BaseColumns._ID + "=" + lastDealsId + " and (" + where + ")", selectionArgs);
                }
                break;

            case 10:
                deleted = database.delete("EVENTS",
                        where, selectionArgs);
                break;

            case 11:
                String lastEventsId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("EVENTS",
                            BaseColumns._ID + "=" + lastEventsId, null);
                } else {
                    deleted = database.delete("EVENTS",
                            BaseColumns._ID + "=" + lastEventsId + " and (" + where + ")", selectionArgs);
                }
                break;


            case 12:
                deleted = database.delete("BUSINESS_MENU",
                        where, selectionArgs);
                break;

            case 13:
                String lastBusinessMenuId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("BUSINESS_MENU",
                            BaseColumns._ID + "=" + lastBusinessMenuId, null);
                } else {
                    deleted = database.delete("BUSINESS_MENU",
                            BaseColumns._ID + "=" + lastBusinessMenuId + " and (" + where + ")", selectionArgs);
                }
                break;

            case 14:
                deleted = database.delete("BUSINESS_OPERATING_HOURS",
                        where, selectionArgs);
                break;

            case 15:
                String lastBusinessOperatingHoursId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("BUSINESS_OPERATING_HOURS",
                            BaseColumns._ID + "=" + lastBusinessOperatingHoursId, null);
                } else {
                    deleted = database.delete("BUSINESS_OPERATING_HOURS",
                            BaseColumns._ID + "=" + lastBusinessOperatingHoursId + " and (" + where + ")", selectionArgs);
                }
                break;

            case 16:
                deleted = database.delete("SPECIAL_DISH",
                        where, selectionArgs);
                break;

            case 17:
                String lastSpecialDishId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("SPECIAL_DISH",
                            BaseColumns._ID + "=" + lastSpecialDishId, null);
                } else {
                    deleted = database.delete("SPECIAL_DISH",
                            BaseColumns._ID + "=" + lastSpecialDishId + " and (" + where + ")", selectionArgs);
                }
                break;

            case 18:
                deleted = database.delete("USER_LOG",
                        where, selectionArgs);
                break;

            case 19:
                String lastUserLogId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("USER_LOG",
                            BaseColumns._ID + "=" + lastUserLogId, null);
                } else {
                    deleted = database.delete("USER_LOG",
                            BaseColumns._ID + "=" + lastUserLogId + " and (" + where + ")", selectionArgs);
                }
                break;
            case 20:
                deleted = database.delete("BATCH_USER_LOG",
                        where, selectionArgs);
                break;

            case 21:
                String lastUserLogBatchId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("BATCH_USER_LOG",
                            BaseColumns._ID + "=" + lastUserLogBatchId, null);
                } else {
                    deleted = database.delete("BATCH_USER_LOG",
                            BaseColumns._ID + "=" + lastUserLogBatchId + " and (" + where + ")", selectionArgs);
                }
                break;

            case 22:
                deleted = database.delete("YELLOW_COLLECTION",
                        where, selectionArgs);
                break;

            case 23:
                String lastYellowCollectionId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(where)) {
                    deleted = database.delete("YELLOW_COLLECTION",
                            BaseColumns._ID + "=" + lastYellowCollectionId, null);
                } else {
                    deleted = database.delete("YELLOW_COLLECTION",
                            BaseColumns._ID + "=" + lastYellowCollectionId + " and (" + where + ")", selectionArgs);
                }
                break;

            // Suggestion URIs (code 3) reach this branch as well, because delete has no case for
            // them.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Runs after every matched delete, even when zero rows were removed, and notifies
        // observers of the exact request URI. Cursors that query registered on that URI are told
        // to refresh.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }


    /**
     * Returns null for every URI, so no MIME type is reported for any table or row.
     */
    @Override
    public String getType(Uri uri) {
        // Not implemented
        return null;
    }

    /**
     * Inserts into the table for a table code and returns that row's URI, built from the table's
     * TableContract base URI plus the new row id. insertOrThrow raises SQLException when the
     * insert fails instead of returning -1, so no URI ending in -1 is produced. Row codes refuse
     * inserts, and code 3 and unknown URIs throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        SQLiteDatabase database = databaseManager.getWritableDatabase(databasePassword);
        // Java assertions are disabled unless turned on, so by default this line does not stop a
        // null database at run time.
        assert database != null;
        long id;

        final int match = uriMatcher.match(uri);

        Uri returnUri;

        switch (match) {

            case 1:
                id = database.insertOrThrow("BUSINESS",
                        null, contentValues);
                // For example, a new BUSINESS row with id 15 returns TableContract.businessUri
                // followed by "/15".
                returnUri = Uri.parse(TableContract.businessUri + "/" + id);

                break;

            // A row URI already names an id, while a new id comes from the database, so inserting
            // at one is refused.
            case 2:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 4:
                id = database.insertOrThrow("BUSINESS_AMENITIES",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.businessAmenitiesUri + "/" + id);
                break;

            case 5:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 6:
                id = database.insertOrThrow("BUSINESS_CUISINES",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.businessCuisinesUri + "/" + id);
                break;

            case 7:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 8:
                id = database.insertOrThrow("DEALS",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.dealsUri + "/" + id);
                break;

            case 9:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 10:
                id = database.insertOrThrow("EVENTS",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.eventsUri + "/" + id);
                break;

            case 11:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 12:
                id = database.insertOrThrow("BUSINESS_MENU",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.businessMenuUri + "/" + id);
                break;

            case 13:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 14:
                id = database.insertOrThrow("BUSINESS_OPERATING_HOURS",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.businessOperatingHoursUri + "/" + id);
                break;

            case 15:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);
            case 16:
                id = database.insertOrThrow("SPECIAL_DISH",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.specialDishUri + "/" + id);
                break;

            case 17:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);
            case 18:
                id = database.insertOrThrow("USER_LOG",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.userLogUri + "/" + id);
                break;

            case 19:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 20:
                id = database.insertOrThrow("BATCH_USER_LOG",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.batchUserLogUri + "/" + id);
                break;

            case 21:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);

            case 22:
                id = database.insertOrThrow("YELLOW_COLLECTION",
                        null, contentValues);
                returnUri = Uri.parse(TableContract.yellowCollectionUri + "/" + id);
                break;

            case 23:
                throw new UnsupportedOperationException(
                        "Insert not supported on URI: " + uri);


            // Code 3 (search suggestions) has no insert branch and also throws here.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        Context context = getContext();
        assert context != null;

        // Observers of the table URI that was inserted into are notified, not observers of the
        // returned row URI; false keeps the change from requesting a network sync.
        context.getContentResolver().notifyChange(uri, null, false);

        return returnUri;
    }


    @Override
    public boolean onCreate() {
        Context context = getContext();
        databaseManager = new DatabaseManager(getContext());

        // Native libraries must be loaded before the encrypted database is opened.

        SQLiteDatabase.loadLibs(context);

        // A freshly constructed object is never null, so this always returns true and the provider
        // always reports a successful start.
        return databaseManager != null;
    }

    /**
     * Returns a cursor over the table picked by the URI code, with its notification URI set to the
     * request URI so later insert, update or delete notifications reach it. Table codes apply the
     * caller's where and args through SelectionBuilder. Row codes first add an _id=? filter bound
     * to the last path segment, then the caller's filter. Code 3 runs a separate LIKE search over
     * BUSINESS for suggestions, and unknown URIs throw UnsupportedOperationException.
     */
    @Override
    public Cursor query(Uri uri,
                        String[] projection,
                        String where,
                        String[] selectionArgs,
                        String sortOrder) {


        // Reads use getReadableDatabase with the same shared password as the writes.
        SQLiteDatabase database =
                databaseManager.getReadableDatabase(databasePassword);


        // A new builder is made on each call, so filters from one query never carry over to the
        // next.
        SelectionBuilder builder = new SelectionBuilder();
        int match = uriMatcher.match(uri);
        Cursor result;


        /* Match the table to the proper database handler */
        switch (match) {

            case 1:
                builder.setTable("BUSINESS")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);
                Context context = getContext();
                assert context != null;

                // Ties the cursor to the request URI, so a later notifyChange on that URI lets
                // anything watching this cursor reload.
                result.setNotificationUri(context.getContentResolver(), uri);
                break;

            case 2:
                // The id is bound as an argument rather than written into the SQL text. For
                // BUSINESS/42 the filter is _id=? with "42", and any caller where is added after
                // it.
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("BUSINESS").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Search suggestions: the typed text arrives as the first selection argument, and the
            // result columns are shaped by suggestionProjectionMap instead of the caller's raw
            // column names.
            case 3:
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

                queryBuilder.setTables("BUSINESS");

                // Wraps the text for a substring LIKE match; for example, "piz" becomes "%piz%".
                // Only this one argument is bound, so the caller's where must hold exactly one
                // placeholder, and any further caller args are dropped.
                String query = "%" + selectionArgs[0] + "%";
                String[] searchArgs = new String[]{
                        query
                };


                // With the map set, each requested suggestion column is rewritten to its SQL from
                // the map before the query runs.
                queryBuilder.setProjectionMap(suggestionProjectionMap);

                 // Passes no grouping or having clause, and sortOrder comes straight from the
                 // caller.
                 result = queryBuilder.query(database,
                        projection,
                        where,
                        searchArgs,
                        null,
                        null,
                        sortOrder);



                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 4:
                builder.setTable("BUSINESS_AMENITIES")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 5:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("BUSINESS_AMENITIES").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 6:
                builder.setTable("BUSINESS_CUISINES")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 7:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("BUSINESS_CUISINES").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 8:
                builder.setTable("DEALS")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 9:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("DEALS").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 10:
                builder.setTable("EVENTS")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 11:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("EVENTS").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 12:
                builder.setTable("BUSINESS_MENU")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 13:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("BUSINESS_MENU").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 14:
                builder.setTable("BUSINESS_OPERATING_HOURS")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 15:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("BUSINESS_OPERATING_HOURS").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 16:
                builder.setTable("SPECIAL_DISH")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 17:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("SPECIAL_DISH").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 18:
                builder.setTable("USER_LOG")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 19:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("USER_LOG").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 20:
                builder.setTable("BATCH_USER_LOG")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 21:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("BATCH_USER_LOG").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 22:
                builder.setTable("YELLOW_COLLECTION")
                        .where(where, selectionArgs);

                result = builder.query(database, projection, sortOrder);

                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;

            case 23:
                builder.where(BaseColumns._ID + "=?", uri.getLastPathSegment());
                builder.setTable("YELLOW_COLLECTION").where(where, selectionArgs);
                result = builder.query(database, projection, sortOrder);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            // Only query handles code 3; any unregistered path ends here.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }


        // The caller owns the returned cursor and must close it.
        return result;
    }

    // Used to update the data
    @Override
    public int update(Uri uri,
                      ContentValues contentValues,
                      String where,
                      String[] selectionArgs) {

        // A fresh builder per call, so one update's filters never leak into another.
        SelectionBuilder builder = new SelectionBuilder();
        SQLiteDatabase database = databaseManager.getWritableDatabase(databasePassword);
        int match = uriMatcher.match(uri);
        // Logs every code, including -1 for an unregistered URI just before it throws.
        AppLog.log("UPDATE MATCH ID:: " + match);
        int updatedRows;

        /* Match the table to the proper database handler */
        switch (match) {
            case 1:
                updatedRows = builder.setTable("BUSINESS")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 2:
                String lastBusinessId = uri.getLastPathSegment();
                // For BUSINESS/42 this binds "42" to the _id placeholder, then chains the caller's
                // where and args if there are any.
                updatedRows = builder.setTable("BUSINESS")
                        .where(BaseColumns._ID + "=?", lastBusinessId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 4:
                updatedRows = builder.setTable("BUSINESS_AMENITIES")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 5:
                String lastBusinessAmenitieId = uri.getLastPathSegment();
                updatedRows = builder.setTable("BUSINESS_AMENITIES")
                        .where(BaseColumns._ID + "=?", lastBusinessAmenitieId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 6:
                // Table codes from 6 onward log their full values before updating, while codes 1
                // and 4 and all row codes do not.
                AppLog.log("MCP: cuisines updates values:: " + contentValues);
                updatedRows = builder.setTable("BUSINESS_CUISINES")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 7:
                String lastBusinessCuisineId = uri.getLastPathSegment();
                updatedRows = builder.setTable("BUSINESS_CUISINES")
                        .where(BaseColumns._ID + "=?", lastBusinessCuisineId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 8:
                AppLog.log("MCP: deals updates values:: " + contentValues);
                updatedRows = builder.setTable("DEALS")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 9:
                String lastDealId = uri.getLastPathSegment();
                updatedRows = builder.setTable("DEALS")
                        .where(BaseColumns._ID + "=?", lastDealId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 10:
                AppLog.log("MCP: events updates values:: " + contentValues);
                updatedRows = builder.setTable("EVENTS")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 11:
                String lastEventId = uri.getLastPathSegment();
                updatedRows = builder.setTable("EVENTS")
                        .where(BaseColumns._ID + "=?", lastEventId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 12:
                AppLog.log("MCP: MENUS updates values:: " + contentValues);
                updatedRows = builder.setTable("BUSINESS_MENU")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 13:
                String lastBusinessMenuId = uri.getLastPathSegment();
                updatedRows = builder.setTable("BUSINESS_MENU")
                        .where(BaseColumns._ID + "=?", lastBusinessMenuId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 14:
                AppLog.log("MCP: oph updates values:: " + contentValues);
                updatedRows = builder.setTable("BUSINESS_OPERATING_HOURS")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 15:
                String lastOperatingHoursId = uri.getLastPathSegment();
                updatedRows = builder.setTable("BUSINESS_OPERATING_HOURS")
                        .where(BaseColumns._ID + "=?", lastOperatingHoursId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 16:
                AppLog.log("special dishes: oph updates values:: " + contentValues);
                updatedRows = builder.setTable("SPECIAL_DISH")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 17:
                String lastSpecialDishId = uri.getLastPathSegment();
                updatedRows = builder.setTable("SPECIAL_DISH")
                        .where(BaseColumns._ID + "=?", lastSpecialDishId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;
            case 18:
                AppLog.log("USER LOGS: oph updates values:: " + contentValues);
                updatedRows = builder.setTable("USER_LOG")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 19:
                String lastUserLogId = uri.getLastPathSegment();
                updatedRows = builder.setTable("USER_LOG")
                        .where(BaseColumns._ID + "=?", lastUserLogId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 20:
                AppLog.log("BATCH USER LOGS: oph updates values:: " + contentValues);
                updatedRows = builder.setTable("BATCH_USER_LOG")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 21:
                String lastUserLogBatchId = uri.getLastPathSegment();
                updatedRows = builder.setTable("BATCH_USER_LOG")
                        .where(BaseColumns._ID + "=?", lastUserLogBatchId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 22:
                AppLog.log("YELLOW COLLECTIONS: oph updates values:: " + contentValues);
                updatedRows = builder.setTable("YELLOW_COLLECTION")
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;

            case 23:
                String lastYellowCollectionId = uri.getLastPathSegment();
                updatedRows = builder.setTable("YELLOW_COLLECTION")
                        .where(BaseColumns._ID + "=?", lastYellowCollectionId)
                        .where(where, selectionArgs)
                        .update(database, contentValues);
                break;



            // Code 3 and unregistered URIs end here.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }


        // Notify observers of the changed data

        Context context = getContext();
        assert context != null;

        // Notifies observers of the request URI even when no row changed, without requesting a
        // network sync.
        context.getContentResolver().notifyChange(uri, null, false);


        return updatedRows;
    }

}
