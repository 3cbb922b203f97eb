/*
 * Reads and writes event rows through the content resolver. The build methods create insert,
 * update and delete operations for the event columns of an EventDTO, including address, keywords,
 * latitude, longitude and event_time. queryAll, which getAll calls, reads seven summary columns
 * into TableCursors.toEventSummaryDTO. getById and queryByBusinessId read the full eventsColumns
 * projection into TableCursors.toEventDTO. The Object overloads cast to EventDTO and pass it to
 * the typed builders.
 */
package com.galveto.yellow.model.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galveto.yellow.model.TableCursors;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 *
 * EventsDatasource class is offline SQLite Database for Events
 *
 *
 ********************************************************************************/

public class EventsDatasource extends BaseDatasource{
    /**
     * Kept only so the constructor can obtain the content resolver from it.
     */
    private Context context;
    /**
     * Shared by getById, queryAll and queryByBusinessId.
     */
    private ContentResolver contentResolver;

    public EventsDatasource(Context context) {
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
     * No selection is added, so the rows changed are those the uri addresses; every event column,
     * including _id, is rewritten from the DTO.
     */
    public ContentProviderOperation buildUpdate(Uri uri, EventDTO eventDTO) {
        return ContentProviderOperation.newUpdate(uri)
                .withValue("_id", eventDTO.getId())
                .withValue("business_id", eventDTO.getBusinesId())
                .withValue("business_category_id", eventDTO.getBusinesCategoryId())
                .withValue("business_type_id", eventDTO.getBusinesTypeId())
                .withValue("name", eventDTO.getName())
                .withValue("descriptions", eventDTO.getDescription())
                .withValue("address", eventDTO.getAddress())
                .withValue("features", eventDTO.getFeatures())
                .withValue("voucher", eventDTO.getVoucher())
                .withValue("keywords", eventDTO.getKeywords())
                .withValue("latitude", eventDTO.getLatitude())
                .withValue("longitude", eventDTO.getLongitude())

                .withValue("website", eventDTO.getWebsite())
                .withValue("facebook", eventDTO.getFacebook())
                .withValue("cover_image", eventDTO.getCoverImage())
                .withValue("contact_person", eventDTO.getContactPerson())
                .withValue("phone_number", eventDTO.getPhone())

                .withValue("valid_from", eventDTO.getValidFrom())
                .withValue("valid_to", eventDTO.getValidTo())

                .withValue("event_time", eventDTO.getEventTime())
                .withValue("is_valid", eventDTO.getIsValid())
                .withValue("isFeatured", eventDTO.getFeatured())
                .withValue("isRecommended", eventDTO.getRecommended())

                .build();
    }

    @Override
    public ContentProviderOperation buildUpdate(Uri uri, Object object) {
        // An argument that is not an EventDTO makes this cast throw ClassCastException.
        return buildUpdate(uri, (EventDTO) object);
    }

    @Override
    public List<EventDTO> getAll() {
        // Returns summary DTOs only, filled from the seven columns queryAll requests.
        return queryAll();
    }

    public ContentProviderOperation buildInsert(Uri uri, EventDTO eventDTO) {
        // The uri argument is ignored; the insert always targets eventsUri.
        return ContentProviderOperation.newInsert(TableContract.eventsUri)
                .withValue("_id", eventDTO.getId())
                .withValue("business_id", eventDTO.getBusinesId())
                .withValue("business_category_id", eventDTO.getBusinesCategoryId())
                .withValue("business_type_id", eventDTO.getBusinesTypeId())
                .withValue("name", eventDTO.getName())
                .withValue("descriptions", eventDTO.getDescription())
                .withValue("address", eventDTO.getAddress())
                .withValue("features", eventDTO.getFeatures())
                .withValue("voucher", eventDTO.getVoucher())

                .withValue("keywords", eventDTO.getKeywords())
                .withValue("latitude", eventDTO.getLatitude())
                .withValue("longitude", eventDTO.getLongitude())

                .withValue("website", eventDTO.getWebsite())
                .withValue("facebook", eventDTO.getFacebook())
                .withValue("cover_image", eventDTO.getCoverImage())
                .withValue("contact_person", eventDTO.getContactPerson())
                .withValue("phone_number", eventDTO.getPhone())

                .withValue("valid_from", eventDTO.getValidFrom())
                .withValue("valid_to", eventDTO.getValidTo())

                .withValue("event_time", eventDTO.getEventTime())
                .withValue("is_valid", eventDTO.getIsValid())
                .withValue("isFeatured", eventDTO.getFeatured())
                .withValue("isRecommended", eventDTO.getRecommended())

                .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Uri uri, Object object) {
        return buildInsert(uri, (EventDTO) object);
    }

    /*
   Get Event from offline database using id
    */

    public EventDTO getById(Long id) {
        EventDTO eventDTO;

        // A Long's text contains no % or _ wildcard, so this LIKE acts as an exact text match on
        // _id; a null id throws NullPointerException at toString.
        Cursor cursor = contentResolver.query(TableContract.eventsUri, TableContract.eventsColumns, "_id LIKE ?", new String[]{id.toString()}, null);
        // A DTO from the default constructor is returned when no row matches, so the result is
        // never null and callers cannot use null to detect a missing event.
        eventDTO = new EventDTO();
        cursor.moveToFirst();

        // If several rows match, each one replaces the previous, so the last row read is returned.
        while (!cursor.isAfterLast()) {
            eventDTO = TableCursors.toEventDTO(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return eventDTO;
    }

    /*
   Get list of Events from offline database
    */
    public List<EventDTO> queryAll() {
        List<EventDTO> eventDTOs = new ArrayList<>();
        // No selection or sort order is given, so every event comes back in provider order, and
        // toEventSummaryDTO sees only these seven columns.
        Cursor cursor = contentResolver.query(TableContract.eventsUri, new String[]{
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
            EventDTO eventDTO = TableCursors.toEventSummaryDTO(cursor);
            eventDTOs.add(eventDTO);
            cursor.moveToNext();
        }

        cursor.close();
        return eventDTOs;
    }

    /*
   Get list of Events for a business from offline database using Business id
    */
    public List<EventDTO> queryByBusinessId(Long businessId)
    {
        // Each row is read with the full eventsColumns projection through toEventDTO. A null
        // businessId is passed as the text "null" rather than throwing.
        List<EventDTO> eventDTOs = new ArrayList<>();
        // The argument holds only digits for a non-null id, so LIKE matches business_id exactly:
        // events for business 1 do not include those of business 12.
        Cursor cursor = contentResolver.query(TableContract.eventsUri, TableContract.eventsColumns,
                "business_id LIKE ?",
                new String[]{String.valueOf(businessId)},
                null);

        // No matching events leaves isAfterLast true after moveToFirst, so an empty list is
        // returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            EventDTO eventDTO = TableCursors.toEventDTO(cursor);
            eventDTOs.add(eventDTO);
            cursor.moveToNext();
        }
        cursor.close();

        return eventDTOs;
    }
}
