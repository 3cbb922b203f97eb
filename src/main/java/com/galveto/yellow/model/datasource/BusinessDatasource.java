/*
 * Reads business rows through the content resolver and builds insert, update and delete operations
 * that write the full set of business columns from a BusinessDTO. getAll and getByIds request only
 * eight summary columns, as does queryAll, which getAll calls, and hand each row to
 * TableCursors.toBusinessSummaryDTO. getById requests the businessColumns projection and maps rows
 * with TableCursors.toBusinessDTO. getByIds turns a comma-separated id string into a parameterised
 * IN clause. The Object overloads cast to BusinessDTO and pass it to the typed builders.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.TableCursors;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 *
 * BusinessDatasource class is Business offline SQLite Database.
 *
 *
 ********************************************************************************/

public class BusinessDatasource extends BaseDatasource {
    /**
     * Set once in the constructor and shared by getByIds, getById and queryAll.
     */
    private ContentResolver contentResolver;

    public BusinessDatasource(Context context) {
        super(context);
        contentResolver = context.getContentResolver();
    }

    @Override
    public ContentProviderOperation buildDelete(Uri uri) {
        return ContentProviderOperation.newDelete(uri)
                .build();
    }

    /**
     * No selection is added, so the rows changed are those the uri addresses; the same column list
     * as buildInsert is written, including _id.
     */
    public ContentProviderOperation buildUpdate(Uri uri, BusinessDTO businessDTO) {
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", businessDTO.getId())
                .withValue("parent_id", businessDTO.getParentId())
                .withValue("yellow_id", businessDTO.getYellowId())
                .withValue("category_id", businessDTO.getCategoryId())
                .withValue("type_id", businessDTO.getTypeId())
                .withValue("name", businessDTO.getName())
                .withValue("descriptions", businessDTO.getDescriptions())
                .withValue("keywords", businessDTO.getKeywords())
                .withValue("amenities", businessDTO.getAmenities())
                .withValue("logo", businessDTO.getLogo())
                .withValue("contactPerson", businessDTO.getContactPerson())
                .withValue("phone", businessDTO.getPhone())
                .withValue("email", businessDTO.getEmail())
                .withValue("website", businessDTO.getWebsite())
                .withValue("address1", businessDTO.getAddress1())
                .withValue("address2", businessDTO.getAddress2())
                .withValue("milestone", businessDTO.getMilestone())
                .withValue("lat", businessDTO.getLat())
                .withValue("lon", businessDTO.getLon())
                .withValue("facebook_url", businessDTO.getFacebookUrl())
                .withValue("twitter_url", businessDTO.getTwitterUrl())
                .withValue("operating_hours", businessDTO.getOperatingHours())
                .withValue("active", businessDTO.getActive())
                .withValue("is_subscriber", businessDTO.getIsSubscriber())
                .withValue("images", businessDTO.getImages())
                .withValue("isFeatured", businessDTO.getFeatured())
                .withValue("isRecommended", businessDTO.getRecommended())
                .withValue("cuisines", businessDTO.getCusines())
                .withValue("min_price", businessDTO.getMinPrice())
                .withValue("max_price", businessDTO.getMaxPrice())
                .build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // An argument that is not a BusinessDTO makes this cast throw ClassCastException.
        return buildUpdate(uri, (BusinessDTO) object);
    }


    public ContentProviderOperation buildInsert(Uri uri, BusinessDTO businessDTO) {
        // The uri argument is ignored; the insert always targets businessUri.
        return ContentProviderOperation.newInsert(TableContract.businessUri)
                .withValue("_id", businessDTO.getId())
                .withValue("parent_id", businessDTO.getParentId())
                .withValue("yellow_id", businessDTO.getYellowId())
                .withValue("category_id", businessDTO.getCategoryId())
                .withValue("type_id", businessDTO.getTypeId())
                .withValue("name", businessDTO.getName())
                .withValue("descriptions", businessDTO.getDescriptions())
                .withValue("keywords", businessDTO.getKeywords())
                .withValue("amenities", businessDTO.getAmenities())
                .withValue("logo", businessDTO.getLogo())
                .withValue("contactPerson", businessDTO.getContactPerson())
                .withValue("phone", businessDTO.getPhone())
                .withValue("email", businessDTO.getEmail())
                .withValue("website", businessDTO.getWebsite())
                .withValue("address1", businessDTO.getAddress1())
                .withValue("address2", businessDTO.getAddress2())
                .withValue("milestone", businessDTO.getMilestone())
                .withValue("lat", businessDTO.getLat())
                .withValue("lon", businessDTO.getLon())
                .withValue("facebook_url", businessDTO.getFacebookUrl())
                .withValue("twitter_url", businessDTO.getTwitterUrl())
                .withValue("operating_hours", businessDTO.getOperatingHours())
                .withValue("active", businessDTO.getActive())
                .withValue("is_subscriber", businessDTO.getIsSubscriber())
                .withValue("images", businessDTO.getImages())
                .withValue("isFeatured", businessDTO.getFeatured())
                .withValue("isRecommended", businessDTO.getRecommended())
                .withValue("cuisines", businessDTO.getCusines())
                .withValue("min_price", businessDTO.getMinPrice())
                .withValue("max_price", businessDTO.getMaxPrice())
                .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsert(uri, (BusinessDTO) object);
    }

    /*
  Get list of Business from offline database
   */
    @Override
    public List<BusinessDTO> getAll() {
        // Goes through queryAll, so only summary columns are filled, and an exception during the
        // query yields an empty or partial list instead of propagating.
        return queryAll();
    }

    /*
   Get list of Business which matches Ids in collection database
    */
    public List<BusinessDTO> getByIds(String ids) {
        AppLog.log("BusinessIds = " + ids);
        List<BusinessDTO> businessDTOs= new ArrayList<>();
        // Only the ends of the whole string are trimmed, so spaces around inner commas stay in
        // each id: "3, 7" passes " 7" as an argument. A null ids throws NullPointerException here.
        ids = ids.trim();
        // split drops trailing empty strings, so a string of only commas gives an empty array and
        // the query is skipped. An empty string gives one empty argument.
        String[] businessList = ids.split(",");
        AppLog.logTagged("YELLOW COLLECTION BUSINESS NAME: ","business list string : " + businessList.toString());

        StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        // The result has one placeholder per array element. For "3,7,9" the loop runs for i = 1
        // and 2 and adds "?, " twice, then "?)" closes the clause, giving "_id IN (?, ?, ?)".
        if (businessList.length > 0) {
            for (int i = 1; i < businessList.length; i++) {
                sb.append("?, ");
            }
            sb.append("?)");

            // The ids are bound as selection arguments, not joined into the SQL. No sort order is
            // given, so rows come back in provider order rather than in the order of ids, and ids
            // with no row are simply absent.
            Cursor cursor = contentResolver.query(TableContract.businessUri, new String[]{
                            "_id",
                            "name",
                            "logo",
                            "address1",
                            "address2",
                            "lat",
                            "lon",
                            "images"

                    },
                    sb.toString(),
                    businessList,
                    null);

            // On an empty result moveToFirst returns false and isAfterLast is true, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BusinessDTO businessDTO = TableCursors.toBusinessSummaryDTO(cursor);
                AppLog.logTagged("YELLOW COLLECTION BUSINESS NAME: ", "business : " + businessDTO.getId() + " " + businessDTO.getName());
                AppLog.log("collection business : " +businessDTO.getId() +" "+businessDTO.getName());
                businessDTOs.add(businessDTO);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return businessDTOs;
    }

    /*
   Get Business from offline database using id
    */
    public BusinessDTO getById(Long id) {
        // Stays null when no row matches, so callers must check the result for null.
        BusinessDTO businessDTO = null;
        // A Long's text contains no % or _ wildcard, so this LIKE acts as an exact text match on
        // _id: id 1 does not match row 12.
        Cursor cursor = contentResolver.query(TableContract.businessUri, TableContract.businessColumns, "_id LIKE ?", new String[]{id.toString()} , null);
        if(cursor.getCount() > 0) {
        businessDTO = new BusinessDTO();
        while(cursor.moveToNext())
        {
           businessDTO = TableCursors.toBusinessDTO(cursor);
            cursor.moveToNext();

        }
        }
        cursor.close();
        return businessDTO;
    }

    /*
     Get list of Business from offline database
      */
    public List<BusinessDTO> queryAll() {
        // Starts empty, so a failure before the first row returns an empty list.
        List<BusinessDTO> businessDTOs = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Any exception from the query or the mapping is caught and printed, including a null
            // cursor failing at moveToFirst, and the rows read before it are returned.
            cursor = contentResolver.query(TableContract.businessUri, new String[]{
                            "_id",
                            "name",
                            "logo",
                            "address1",
                            "address2",
                            "lat",
                            "lon",
                            "images"
                    },
                    null,
                    null,
                    null);
            // With no selection every business row is read; an empty table makes isAfterLast true
            // at once and the list stays empty.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                businessDTOs.add(TableCursors.toBusinessSummaryDTO(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not mapping failed; the null check covers a query
            // that threw or returned null.
            if(cursor != null)
            cursor.close();
        }

        return businessDTOs;
    }

}
