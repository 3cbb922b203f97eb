/*
 * Exercises the app's content provider only through the application's ContentResolver. It checks
 * single-row insert, query, update and delete on item URIs, how an item id combines with a
 * caller's selection, the insert and update operations that each datasource builds for batches,
 * the search-suggestion path, and the refusal of inserts on item URIs. The helpers insert a
 * business row with fixed keywords, read back its name, and wrap one operation in applyBatch on
 * the provider's authority. Tests reuse ids 1 and 2, so each depends on starting with empty
 * tables.
 */
package com.galveto.yellow.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.datasource.AmenitiesDatasource;
import com.galveto.yellow.model.datasource.BaseDatasource;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.datasource.CollectionDatasource;
import com.galveto.yellow.model.datasource.CuisinesDatasource;
import com.galveto.yellow.model.datasource.DealsDatasource;
import com.galveto.yellow.model.datasource.EventsDatasource;
import com.galveto.yellow.model.datasource.OperatingHoursDatasource;
import com.galveto.yellow.model.dto.BaseDTO;
import com.galveto.yellow.model.dto.BusinessAmenitiesDTO;
import com.galveto.yellow.model.dto.BusinessCuisinesDTO;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.BusinessOperatingHoursDTO;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.model.dto.YellowCollectionDTO;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J-48: the local cache as the manifest registers it, through ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class J48LocalContentProviderTest {

    /**
     * JUnit creates a new test instance for every test, so this resolver is fetched again each
     * time.
     */
    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insertBusiness(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("keywords", "food");
        // Returns the new row's item URI; id 7, for example, gives the business URI with "/7"
        // appended, as the first test asserts.
        return resolver.insert(TableContract.businessUri, values);
    }

    private String nameOf(Uri uri) {
        Cursor cursor = resolver.query(uri, TableContract.businessColumns, null, null, null);
        try {
            // The column at index 5 of businessColumns holds the name, as the asserted values
            // show. The result is null when no row matches, for example after a delete.
            return cursor.moveToFirst() ? cursor.getString(5) : null;
        } finally {
            // Closing in finally releases the cursor even when moving or reading throws.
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
        // Update and delete return the number of rows they touched, so 1 means that exactly the
        // item row changed.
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

        // On the item URI for id 2, the id and the caller's selection must both match. A selection
        // naming row 1 therefore changes nothing, and one naming row 2 changes one row.
        assertEquals(0, resolver.update(second, change, "name=?", new String[]{"Thakali Kitchen"}));
        assertEquals(1, resolver.update(second, change, "name=?", new String[]{"Newari Bhoj"}));
        // Although the OR selection would match both rows, the item id narrows the delete to row
        // 2, so row 1 keeps its name.
        assertEquals(1, resolver.delete(second, "name=? or name=?", new String[]{"renamed", "Thakali Kitchen"}));
        assertEquals("Thakali Kitchen", nameOf(Uri.withAppendedPath(TableContract.businessUri, "1")));
    }

    private void apply(ContentProviderOperation operation) throws Exception {
        // applyBatch takes an ArrayList, so the single operation is copied into one.
        resolver.applyBatch("com.galveto.yellow", new ArrayList<>(Collections.singletonList(operation)));
    }

    /** Through the base type, as the sync calls them: an insert adds the row, an update rewrites it. */
    private void insertThenUpdate(BaseDatasource datasource, Uri table, BaseDTO dto) throws Exception {
        // The insert goes to the table URI and the update to that row's item URI. The count
        // staying at 1 shows that the update rewrites the row rather than adding another.
        apply(datasource.buildInsert(table, dto));
        assertEquals(1, datasource.getAll().size());
        apply(datasource.buildUpdate(Uri.withAppendedPath(table, dto.getId().toString()), dto));
        assertEquals(1, datasource.getAll().size());
    }

    @Test
    public void datasourcesBuildInsertsAndUpdatesOfTheirRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BusinessAmenitiesDTO amenity = new BusinessAmenitiesDTO();
        amenity.setId(1L);
        insertThenUpdate(new AmenitiesDatasource(context), TableContract.businessAmenitiesUri, amenity);
        BusinessCuisinesDTO cuisine = new BusinessCuisinesDTO();
        cuisine.setId(1L);
        insertThenUpdate(new CuisinesDatasource(context), TableContract.businessCuisinesUri, cuisine);
        YellowCollectionDTO collection = new YellowCollectionDTO();
        collection.setId(1L);
        insertThenUpdate(new CollectionDatasource(context), TableContract.yellowCollectionUri, collection);
        BusinessDTO business = new BusinessDTO();
        business.setId(1L);
        insertThenUpdate(new BusinessDatasource(context), TableContract.businessUri, business);
        DealsDatasource deals = new DealsDatasource(context);
        DealDTO deal = new DealDTO();
        deal.setId(1L);
        deal.setBusinesId(1L);
        insertThenUpdate(deals, TableContract.dealsUri, deal);
        deal.setId(2L);
        deal.setBusinesId(12L);
        // A second deal under business 12 checks that queryByBusinessId(1) returns only the deal
        // linked to business 1.
        apply(deals.buildInsert(TableContract.dealsUri, deal));
        assertEquals(1, deals.queryByBusinessId(1L).size());

        OperatingHoursDatasource hours = new OperatingHoursDatasource(context);
        BusinessOperatingHoursDTO monday = new BusinessOperatingHoursDTO();
        monday.setId(1L);
        monday.setBusinessId(1L);
        monday.setClosingTime("22:00");
        monday.setSet("1");
        insertThenUpdate(hours, TableContract.businessOperatingHoursUri, monday);
        // The closing time set on the DTO comes back after the insert and update round trip.
        assertEquals("22:00", hours.getAll().get(0).getClosingTime());

        EventsDatasource events = new EventsDatasource(context);
        EventDTO event = new EventDTO();
        event.setId(1L);
        event.setBusinesId(2L);
        event.setBusinesCategoryId(2L);
        event.setBusinesTypeId(3L);
        insertThenUpdate(events, TableContract.eventsUri, event);
        assertEquals(Long.valueOf(3), events.getById(1L).getBusinesTypeId());
        event.setId(2L);
        event.setBusinesId(25L);
        apply(events.buildInsert(TableContract.eventsUri, event));
        // The type id also comes back on the second event, which was inserted alone. Filtering by
        // business 2 then finds only the first event.
        assertEquals(Long.valueOf(3), events.getById(2L).getBusinesTypeId());
        assertEquals(1, events.queryByBusinessId(2L).size());
    }

    @Test
    public void suggestionQueryFindsABusinessByPartOfItsName() {
        insertBusiness(1, "Thakali Kitchen");
        insertBusiness(2, "Momo House");
        // The last path segment and the selection argument both carry "mo". Only the business
        // whose name contains it is expected back, and "Thakali Kitchen" is left out.
        Uri suggest = Uri.parse("content://com.galveto.yellow/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/mo");
        Cursor cursor = resolver.query(suggest,
                new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID},
                "name LIKE ?", new String[]{"mo"}, null);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("Momo House", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // The suggestion's intent data id is the business row's id, given as text.
            assertEquals("2", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        } finally {
            cursor.close();
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void insertOnAnItemUriIsRefused() {
        // The row is inserted first, so the later failure comes from inserting on an item URI, not
        // from a missing row.
        insertBusiness(3, "x");
        resolver.insert(Uri.withAppendedPath(TableContract.businessUri, "3"), new ContentValues());
    }
}
