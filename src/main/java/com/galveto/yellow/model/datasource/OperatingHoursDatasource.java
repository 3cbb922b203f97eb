/*
 * Reads business operating-hours rows from the content provider into BusinessOperatingHoursDTO
 * lists, and builds ContentProviderOperation objects for insert, update and delete batches. getAll
 * maps each column by position itself, while getByBusinessId hands each row to TableCursors. The
 * generic buildInsert, buildUpdate and buildDelete overrides take an untyped Object, cast it to
 * the DTO and forward to the typed builders.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.TableCursors;
import com.galveto.yellow.model.dto.BusinessOperatingHoursDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

public class OperatingHoursDatasource extends BaseDatasource {

    private Context context;
    /**
     * Obtained once in the constructor and reused by every query in this class.
     */
    private ContentResolver contentResolver;

    public OperatingHoursDatasource(Context context) {
        super(context);
        this.context = context;
        contentResolver = this.context.getContentResolver();
    }

    @Override
    public List<BusinessOperatingHoursDTO> getAll() {
        List<BusinessOperatingHoursDTO> list = new ArrayList<BusinessOperatingHoursDTO>();
        // No selection, arguments or sort order, so every row comes back in the provider's default
        // order.
        Cursor cursor = contentResolver.query(TableContract.businessOperatingHoursUri,
                TableContract.operatingHoursColumns, null, null, null);
        assert cursor != null;

        while (cursor.moveToNext()) {
            // Columns are read by index 0 to 5, so TableContract.operatingHoursColumns must list
            // id, business id, day, opening time, closing time and set in exactly this order.
            String id=cursor.getString(0);
            String businessId =cursor.getString(1);
            String day =cursor.getString(2);
            String openingTime=cursor.getString(3);
            String closingTime=cursor.getString(4);
            String set=cursor.getString(5);
            BusinessOperatingHoursDTO item = new BusinessOperatingHoursDTO();
            // Long.valueOf parses the column text, so a null or non-numeric id or business id
            // throws NumberFormatException and ends the whole read.
            item.setId(Long.valueOf(id));
            item.setBusinessId(Long.valueOf(businessId));
            item.setDays(day);
            item.setOpeningTime(openingTime);
            item.setClosingTime(closingTime);
            item.setSet(set);
            list.add(item);
        }
        // The cursor is closed only after all rows have been copied into DTOs; the returned list
        // does not depend on it.
        cursor.close();
        return list;
    }

    public List<BusinessOperatingHoursDTO> getByBusinessId(Long businessId) {
        List<BusinessOperatingHoursDTO> list =
                new ArrayList<BusinessOperatingHoursDTO>();
        // The id's text is bound as the LIKE argument with no wildcards, so 42 matches the
        // business id "42" but not "420"; a null businessId throws NullPointerException on
        // toString.
        Cursor cursor = contentResolver.query(TableContract.businessOperatingHoursUri, TableContract.operatingHoursColumns,
                "business_id LIKE ?",
                new String[]{businessId.toString()}, null);
        // On an empty cursor moveToFirst finds no row and isAfterLast is already true, so the loop
        // is skipped and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(TableCursors.toBusinessOperatingHoursDTO(cursor));
        }
        cursor.close();
        return list;
    }

    public ContentProviderOperation buildInsertOperation(Uri uri,
                                                         BusinessOperatingHoursDTO item) {
        return ContentProviderOperation.newInsert(
                TableContract.businessOperatingHoursUri)
                .withValue("_id", item.getId())
                .withValue("business_id", item.getBusinessId())
                .withValue("days", item.getDays())
                .withValue("opening_time", item.getOpeningTime())
                .withValue("closing_time", item.getClosingTime())
                .withValue("oph_set", item.getSet())
                .build();
    }

    public ContentProviderOperation buildUpdateOperation(Uri uri,
                                                         BusinessOperatingHoursDTO item) {
        // No selection is given, so which rows change is decided by the uri alone; every column,
        // including _id, is overwritten from the DTO.
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", item.getId())
                .withValue("business_id", item.getBusinessId())
                .withValue("days", item.getDays())
                .withValue("opening_time", item.getOpeningTime())
                .withValue("closing_time", item.getClosingTime())
                .withValue("oph_set", item.getSet())
                .build();
    }

    @Override
    public ContentProviderOperation buildDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri).build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // The cast throws ClassCastException when object is not a BusinessOperatingHoursDTO.
        return this.buildUpdateOperation(uri, (BusinessOperatingHoursDTO) object);
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsertOperation(uri, (BusinessOperatingHoursDTO) object);
    }
}
