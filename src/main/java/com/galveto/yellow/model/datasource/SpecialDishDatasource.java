/*
 * Reads special-dish rows from the content provider and converts each one through TableCursors.
 * getById returns a single DTO or null, and getAll returns every row as a list.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galveto.yellow.model.TableCursors;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

public class SpecialDishDatasource {

    private Context context;
    private ContentResolver contentResolver;

    public SpecialDishDatasource(Context context) {
        this.context = context;
        contentResolver = this.context.getContentResolver();
    }

    /**
     * Get the special dish by id, or null if there is none
     */
    public SpecialDishDTO getById(Long id) {
        SpecialDishDTO item = null;
        Cursor cursor = contentResolver.query(TableContract.specialDishUri, TableContract.specialDishColumns,
                "_id LIKE ?",
                new String[]{id.toString()}, null);

        // With no matching rows item stays null and is returned. Otherwise the loop overwrites
        // item with each row it converts, so a single matching row is returned as that row.
        if(cursor.getCount() > 0) {
            item = new SpecialDishDTO();
            while(cursor.moveToNext()) {
                item = TableCursors.toSpecialDishDTO(cursor);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return item;
    }
    /**
     * Get all dishes
     */
    public List<SpecialDishDTO> getAll() {
        List<SpecialDishDTO> list =
                new ArrayList<SpecialDishDTO>();
        Cursor cursor = contentResolver.query(TableContract.specialDishUri,
                TableContract.specialDishColumns, null, null, null);

        // An empty result makes isAfterLast true right after moveToFirst, so an empty list is
        // returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            list.add(TableCursors.toSpecialDishDTO(cursor));
        }
        cursor.close();
        return list;
    }

}
