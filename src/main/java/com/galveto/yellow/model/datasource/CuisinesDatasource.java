/*
 * Maps cuisine rows to and from BusinessCuisinesDTO objects through the content resolver taken
 * from the constructor's context. The build methods create ContentProviderOperation values for the
 * _id, name and descriptions columns without applying them. getAll runs the query at once and
 * returns one DTO per row. The Object overloads cast their argument and hand it to the typed
 * overloads.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.dto.BusinessCuisinesDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 *
 * CuisinesDatasource class is  SQLite Datasource
 *
 *
 ********************************************************************************/

public class CuisinesDatasource extends BaseDatasource{
    /**
     * Obtained once in the constructor and used only by getAll.
     */
    private final ContentResolver contentResolver;

    public CuisinesDatasource(Context context) {
        super(context);
        contentResolver = context.getContentResolver();
    }

    @Override
    public ContentProviderOperation buildDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri)
                .build();
    }

    /**
     * No selection is added, so the rows changed are those the uri addresses; _id is written along
     * with name and descriptions.
     */
    public ContentProviderOperation buildUpdate(Uri uri, BusinessCuisinesDTO dto) {
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", dto.getId())
                .withValue("name", dto.getName())
                .withValue("descriptions", dto.getDescriptions())
                .build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // An argument that is not a BusinessCuisinesDTO makes this cast throw ClassCastException.
        return buildUpdate(uri, (BusinessCuisinesDTO) object);
    }

    @Override
    public List<BusinessCuisinesDTO> getAll() {
        List<BusinessCuisinesDTO> cuisinesDTOs= new ArrayList<BusinessCuisinesDTO>();
        Cursor cursor = contentResolver.query(TableContract.businessCuisinesUri, TableContract.amenitiesColumns,
                null, null, null);
        // The assert only states the expectation; when assertions are not enabled, a null cursor
        // fails at moveToNext instead.
        assert cursor != null;
        while (cursor.moveToNext()) {
            // Columns are read by position 0, 1 and 2, so the projection must list id, name and
            // descriptions in that order.
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String descriptions = cursor.getString(2);
            BusinessCuisinesDTO dto = new BusinessCuisinesDTO();
            // A null or non-numeric id makes Long.valueOf throw NumberFormatException.
            dto.setId(Long.valueOf(id));
            dto.setName(name);
            dto.setDescriptions(descriptions);
            cuisinesDTOs.add(dto);
        }
        cursor.close();
        return cuisinesDTOs;
    }

    public ContentProviderOperation buildInsert(Uri uri, BusinessCuisinesDTO cuisinesDTO) {
        // The uri argument is ignored; the insert always targets businessCuisinesUri.
        return ContentProviderOperation.newInsert(TableContract.businessCuisinesUri)
                .withValue("_id", cuisinesDTO.getId())
                .withValue("name", cuisinesDTO.getName())
                .withValue("descriptions", cuisinesDTO.getDescriptions())
                .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsert(uri, (BusinessCuisinesDTO) object);
    }
}
