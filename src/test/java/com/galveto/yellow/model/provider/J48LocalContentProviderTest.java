package com.galveto.yellow.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J-48: the local cache as the manifest registers it, through ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class J48LocalContentProviderTest {

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertBusiness(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("keywords", "food");
        return resolver.insert(TableContract.businessUri, values);
    }

    private String nameOf(Uri uri) {
        Cursor cursor = resolver.query(uri, TableContract.businessColumns, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(5) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheResolver() {
        Uri row = insertBusiness(7, "Momo House");
        assertEquals(Uri.withAppendedPath(TableContract.businessUri, "7"), row);
        assertEquals("Momo House", nameOf(row));

        ContentValues change = new ContentValues();
        change.put("name", "Momo Palace");
        assertEquals(1, resolver.update(row, change, null, null));
        assertEquals("Momo Palace", nameOf(row));

        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(null, nameOf(row));
    }

    @Test
    public void itemUriAndCallerSelectionBothApply() {
        insertBusiness(1, "Thakali Kitchen");
        insertBusiness(2, "Newari Bhoj");
        Uri second = Uri.withAppendedPath(TableContract.businessUri, "2");
        ContentValues change = new ContentValues();
        change.put("name", "renamed");

        assertEquals(0, resolver.update(second, change, "name=?", new String[]{"Thakali Kitchen"}));
        assertEquals(1, resolver.update(second, change, "name=?", new String[]{"Newari Bhoj"}));
        assertEquals("Thakali Kitchen", nameOf(Uri.withAppendedPath(TableContract.businessUri, "1")));
    }

    @Test
    public void suggestionQueryFindsABusinessByPartOfItsName() {
        insertBusiness(1, "Thakali Kitchen");
        insertBusiness(2, "Momo House");
        Uri suggest = Uri.parse("content://com.galveto.yellow/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/mo");
        Cursor cursor = resolver.query(suggest,
                new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID},
                "name LIKE ?", new String[]{"mo"}, null);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("Momo House", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("2", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        } finally {
            cursor.close();
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void insertOnAnItemUriIsRefused() {
        insertBusiness(3, "x");
        resolver.insert(Uri.withAppendedPath(TableContract.businessUri, "3"), new ContentValues());
    }
}
