/*
 * Reads and writes deal rows through the content resolver. The build methods create insert, update
 * and delete operations for the deal columns of a DealDTO. queryAll, which getAll calls, reads
 * seven summary columns into TableCursors.toDealSummaryDTO. getById and queryByBusinessId read the
 * full dealsColumns projection into TableCursors.toDealDTO. The Object overloads cast to DealDTO
 * and pass it to the typed builders.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.TableCursors;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 *
 * DealsDatasource class is offline SQLite Database for Deals
 *
 *
 ********************************************************************************/

public class DealsDatasource extends BaseDatasource{
    /**
     * Kept only so the constructor can obtain the content resolver from it.
     */
    private Context context;
    /**
     * Shared by getById, queryAll and queryByBusinessId.
     */
    private ContentResolver contentResolver;

    public DealsDatasource(Context context) {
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
     * No selection is added, so the rows changed are those the uri addresses; every deal column,
     * including _id, is rewritten from the DTO.
     */
    public ContentProviderOperation buildUpdate(Uri uri, DealDTO dealDTO) {
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", dealDTO.getId())
                .withValue("business_id", dealDTO.getBusinesId())
                .withValue("business_category_id", dealDTO.getBusinesCategoryId())
                .withValue("business_type_id", dealDTO.getBusinesTypeId())
                .withValue("name", dealDTO.getDealsName())
                .withValue("descriptions", dealDTO.getDealsDescription())
                .withValue("features", dealDTO.getDealsFeatures())
                .withValue("voucher", dealDTO.getVoucher())

                .withValue("website", dealDTO.getWebsite())
                .withValue("facebook", dealDTO.getFacebook())
                .withValue("cover_image", dealDTO.getCoverImage())
                .withValue("contact_person", dealDTO.getContactPerson())
                .withValue("phone_number", dealDTO.getPhone())

                .withValue("valid_from", dealDTO.getValidFrom())
                .withValue("valid_to", dealDTO.getValidTo())

                .withValue("offer_time", dealDTO.getOfferTime())

                .withValue("is_valid", dealDTO.getIsValid())
                .withValue("isFeatured", dealDTO.getFeatured())
                .withValue("isRecommended", dealDTO.getRecommended())

                .build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // An argument that is not a DealDTO makes this cast throw ClassCastException.
        return buildUpdate(uri, (DealDTO) object);
    }

    @Override
    public List<DealDTO> getAll() {
        // Returns summary DTOs only, filled from the seven columns queryAll requests.
        return queryAll();
    }

    public ContentProviderOperation buildInsert(Uri uri, DealDTO dealDTO) {
        // The uri argument is ignored; the insert always targets dealsUri.
        return ContentProviderOperation.newInsert(TableContract.dealsUri)
                .withValue("_id", dealDTO.getId())
                .withValue("business_id", dealDTO.getBusinesId())
                .withValue("business_category_id", dealDTO.getBusinesCategoryId())
                .withValue("business_type_id", dealDTO.getBusinesTypeId())
                .withValue("name", dealDTO.getDealsName())
                .withValue("descriptions", dealDTO.getDealsDescription())
                .withValue("features", dealDTO.getDealsFeatures())
                .withValue("voucher", dealDTO.getVoucher())

                .withValue("website", dealDTO.getWebsite())
                .withValue("facebook", dealDTO.getFacebook())
                .withValue("cover_image", dealDTO.getCoverImage())
                .withValue("contact_person", dealDTO.getContactPerson())
                .withValue("phone_number", dealDTO.getPhone())

                .withValue("valid_from", dealDTO.getValidFrom())
                .withValue("valid_to", dealDTO.getValidTo())

                .withValue("offer_time", dealDTO.getOfferTime())
                .withValue("is_valid", dealDTO.getIsValid())
                .withValue("isFeatured", dealDTO.getFeatured())
                .withValue("isRecommended", dealDTO.getRecommended())

                .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsert(uri, (DealDTO) object);
    }

    public DealDTO getById(Long id) {
        DealDTO dealDTO;

        // A Long's text contains no % or _ wildcard, so this LIKE acts as an exact text match on
        // _id.
        Cursor cursor = contentResolver.query(TableContract.dealsUri, TableContract.dealsColumns, "_id LIKE ?", new String[]{id.toString()}, null
        );
        // A DTO from the default constructor is returned when no row matches, so the result is
        // never null and callers cannot use null to detect a missing deal.
        dealDTO = new DealDTO();
        cursor.moveToFirst();

        // If several rows match, each one replaces the previous, so the last row read is returned.
        while (!cursor.isAfterLast()) {
            dealDTO = TableCursors.toDealDTO(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return dealDTO;
    }

    public List<DealDTO> queryAll() {
        List<DealDTO> dealDTOs = new ArrayList<>();
        // No selection or sort order is given, so every deal comes back in provider order, and
        // toDealSummaryDTO sees only these seven columns.
        Cursor cursor = contentResolver.query(TableContract.dealsUri, new String[]{
                        "_id",
                        "business_id",
                        "name",
                        "descriptions",
                        "cover_image",
                        "valid_from",
                        "valid_to"
                },
                null,
                null,
                null);

        // On an empty table moveToFirst returns false and isAfterLast is true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DealDTO dealDTO = TableCursors.toDealSummaryDTO(cursor);
            dealDTOs.add(dealDTO);
            cursor.moveToNext();
        }

        cursor.close();

        return dealDTOs;
    }

    public List<DealDTO> queryByBusinessId(Long businessId)
    {
        // Each row is read with the full dealsColumns projection through toDealDTO. A null
        // businessId is passed as the text "null" rather than throwing.
        List<DealDTO> dealDTOs = new ArrayList<>();
        // The argument holds only digits for a non-null id, so LIKE matches business_id exactly:
        // deals for business 1 do not include those of business 12.
        Cursor cursor = contentResolver.query(TableContract.dealsUri, TableContract.dealsColumns,

                "business_id LIKE ?",
                new String[]{String.valueOf(businessId)},
                null);

        // No matching deals leaves isAfterLast true after moveToFirst, so an empty list is
        // returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            DealDTO dealDTO = TableCursors.toDealDTO(cursor);
            dealDTOs.add(dealDTO);
            cursor.moveToNext();
        }
        cursor.close();

        return dealDTOs;
    }
}
