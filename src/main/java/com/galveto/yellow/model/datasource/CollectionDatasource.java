/*
 * Reads and writes collection rows through the content resolver. The build methods create
 * operations for the _id, name, image_url, businesses and count columns, and queryAll maps each
 * row of a five-column query through TableCursors.toYellowCollectionDTO. getAll simply returns
 * queryAll's list. The Object overloads cast to YellowCollectionDTO and pass it to the typed
 * builders.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.TableCursors;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 *
 * CollectionDatasource class is offline SQLite Database for manuplating with Yellow Collections.
 *
 *
 ********************************************************************************/

public class CollectionDatasource extends BaseDatasource {
    /**
     * Kept only so the constructor can obtain the content resolver from it.
     */
    private Context context;
    private ContentResolver contentResolver;
    public CollectionDatasource(Context context) {
        super(context);
        this.context = context;
        contentResolver = this.context.getContentResolver();
    }

    @Override
    public ContentProviderOperation buildDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri)
                .build();
    }

    /**
     * No selection is added, so the rows changed are those the uri addresses; _id and count are
     * rewritten along with the other columns.
     */
    public ContentProviderOperation buildUpdate(Uri uri, YellowCollectionDTO collectionDTO) {
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", collectionDTO.getId())
                .withValue("name", collectionDTO.getName())
                .withValue("image_url", collectionDTO.getImageUrl())
                .withValue("businesses", collectionDTO.getBusinesses())
                .withValue("count", collectionDTO.getCount())

                .build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // An argument that is not a YellowCollectionDTO makes this cast throw ClassCastException.
        return buildUpdate(uri, (YellowCollectionDTO) object);
    }

    @Override
    public List<YellowCollectionDTO> getAll() {
        return queryAll();
    }

    public ContentProviderOperation buildInsert(Uri uri, YellowCollectionDTO collectionDTO) {
        // The uri argument is ignored; the insert always targets yellowCollectionUri.
        return ContentProviderOperation.newInsert(TableContract.yellowCollectionUri)
                .withValue("_id", collectionDTO.getId())
                .withValue("name", collectionDTO.getName())
                .withValue("image_url", collectionDTO.getImageUrl())
                .withValue("businesses", collectionDTO.getBusinesses())
                .withValue("count", collectionDTO.getCount())
                .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsert(uri, (YellowCollectionDTO) object);
    }

    public List<YellowCollectionDTO> queryAll()
    {
        List<YellowCollectionDTO> collectionDTOs = new ArrayList<>();

        // No selection or sort order is given, so every collection comes back in provider order,
        // and toYellowCollectionDTO sees only these five columns.
        Cursor cursor = contentResolver.query(TableContract.yellowCollectionUri, new String[]{
                        "_id",
                        "name",
                        "image_url",
                        "businesses",
                        "count",

                },
                null,
                null,
                null);

        // On an empty table moveToFirst returns false and isAfterLast is true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            collectionDTOs.add(TableCursors.toYellowCollectionDTO(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return collectionDTOs;
    }
}
