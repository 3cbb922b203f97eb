/*
 * Maps amenity rows to and from BusinessAmenitiesDTO objects through the content resolver taken
 * from the constructor's context. The build methods only create ContentProviderOperation values
 * for the _id, name and descriptions columns, so nothing is written until a caller applies them.
 * getAll queries the amenities URI at once and returns every row. The Object overloads required by
 * the raw BaseDatasource cast their argument and hand it to the typed overloads.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.dto.BusinessAmenitiesDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 *
 * AmenitiesDatasource class is  SQLite datasource
 *
 *
 ********************************************************************************/

public class AmenitiesDatasource extends BaseDatasource{
    /**
     * Obtained once in the constructor and used only by getAll.
     */
    private final ContentResolver contentResolver;


    public AmenitiesDatasource(Context context) {
        super(context);
        contentResolver = context.getContentResolver();
    }

    @Override
    public ContentProviderOperation buildDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri)
                .build();
    }

    /**
     * No selection is added, so the rows changed are those the uri itself addresses; _id is
     * written along with name and descriptions.
     */
    public ContentProviderOperation buildUpdate(Uri uri, BusinessAmenitiesDTO dto) {
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", dto.getId())
                .withValue("name", dto.getName())
                .withValue("descriptions", dto.getDescriptions())
                .build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // An argument that is not a BusinessAmenitiesDTO makes this cast throw ClassCastException.
        return buildUpdate(uri, (BusinessAmenitiesDTO) object);
    }

    @Override
    public List<BusinessAmenitiesDTO> getAll() {
        Cursor cursor = contentResolver.query(TableContract.businessAmenitiesUri, TableContract.cuisinesColumns,
                null, null, null);
        // The assert only states the expectation; when assertions are not enabled, a null cursor
        // fails at moveToNext instead.
        assert cursor != null;
        List<BusinessAmenitiesDTO> ammenitiesDTOs = new ArrayList<BusinessAmenitiesDTO>();
        while (cursor.moveToNext()) {
            // Columns are read by position 0, 1 and 2, so the projection must list id, name and
            // descriptions in that order.
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String descriptions = cursor.getString(2);
            BusinessAmenitiesDTO dto = new BusinessAmenitiesDTO();
            // A null or non-numeric id makes Long.valueOf throw NumberFormatException.
            dto.setId(Long.valueOf(id));
            dto.setDescriptions(descriptions);
            dto.setName(name);
            ammenitiesDTOs.add(dto);
        }
        cursor.close();
        return ammenitiesDTOs;
    }

    public ContentProviderOperation buildInsert(Uri uri, BusinessAmenitiesDTO amenitiesDTO) {
        // The uri argument is not used; the insert always targets businessAmenitiesUri.
        return ContentProviderOperation.newInsert(TableContract.businessAmenitiesUri)
                .withValue("_id", amenitiesDTO.getId())
                .withValue("name", amenitiesDTO.getName())
                .withValue("descriptions", amenitiesDTO.getDescriptions())
                .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsert(uri, (BusinessAmenitiesDTO) object);
    }
}
