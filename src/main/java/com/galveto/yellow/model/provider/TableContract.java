/*
 * Builds the content URIs of the provider tables and lists the column names used as projections.
 * Every URI is the content scheme plus the authority plus one path segment, the table name exactly
 * as written here. The projections pass these strings unchanged into queries, so each name must
 * match a real column exactly.
 */
package com.galveto.yellow.model.provider;

import android.net.Uri;

/**
 * Content URIs of the tables GeneralContentProvider serves, and the column projections the
 * datasources read. TableCursors and the sync code read these columns by position, so each array
 * keeps its table's column order.
 */
public class TableContract {

    /**
     * Must equal the provider's authority declared in the manifest, or none of these URIs will
     * reach the provider.
     */
    public static final String AUTHORITY = "com.galveto.yellow";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Each URI is built once when the class loads and shared by every caller.
     */
    public static final Uri businessUri = BASE_URI.buildUpon().appendPath("BUSINESS").build();
    public static final Uri businessAmenitiesUri = BASE_URI.buildUpon().appendPath("BUSINESS_AMENITIES").build();
    public static final Uri businessCuisinesUri = BASE_URI.buildUpon().appendPath("BUSINESS_CUISINES").build();
    public static final Uri dealsUri = BASE_URI.buildUpon().appendPath("DEALS").build();
    public static final Uri eventsUri = BASE_URI.buildUpon().appendPath("EVENTS").build();
    public static final Uri businessMenuUri = BASE_URI.buildUpon().appendPath("BUSINESS_MENU").build();
    public static final Uri businessOperatingHoursUri = BASE_URI.buildUpon().appendPath("BUSINESS_OPERATING_HOURS").build();
    public static final Uri specialDishUri = BASE_URI.buildUpon().appendPath("SPECIAL_DISH").build();
    public static final Uri userLogUri = BASE_URI.buildUpon().appendPath("USER_LOG").build();
    public static final Uri batchUserLogUri = BASE_URI.buildUpon().appendPath("BATCH_USER_LOG").build();
    public static final Uri yellowCollectionUri = BASE_URI.buildUpon().appendPath("YELLOW_COLLECTION").build();

    /**
     * _id comes first, which Android's cursor adapters expect as the row id column.
     */
    public static final String[] businessColumns = new String[]{
            "_id", "parent_id", "yellow_id", "category_id", "type_id", "name", "descriptions",
            "keywords", "amenities", "logo", "contactPerson", "phone", "email", "website",
            "address1", "address2", "milestone", "lat", "lon", "facebook_url", "twitter_url",
            "operating_hours", "active", "is_subscriber", "images", "isFeatured", "isRecommended",
            "cuisines", "min_price", "max_price"
    };

    public static final String[] dealsColumns = new String[]{
            "_id", "business_id", "business_category_id", "business_type_id", "name",
            "descriptions", "features", "voucher", "website", "facebook", "cover_image",
            "contact_person", "phone_number", "valid_from", "valid_to", "offer_time", "is_valid",
            "isFeatured", "isRecommended"
    };

    public static final String[] eventsColumns = new String[]{
            "_id", "business_id", "business_category_id", "business_type_id", "name",
            "descriptions", "address", "features", "voucher", "keywords", "latitude", "longitude",
            "website", "facebook", "cover_image", "contact_person", "phone_number", "valid_from",
            "valid_to", "event_time", "is_valid", "isFeatured", "isRecommended"
    };

    public static final String[] operatingHoursColumns = new String[]{
            "_id", "business_id", "days", "opening_time", "closing_time", "oph_set"
    };

    public static final String[] specialDishColumns = new String[]{
            "_id", "business_id", "name", "description", "price", "created", "updated",
            "isPublised", "image"
    };

    /**
     * Amenities and cuisines share one three-column layout, so the same index reads the same field
     * in both.
     */
    public static final String[] amenitiesColumns = new String[]{"_id", "name", "descriptions"};

    public static final String[] cuisinesColumns = new String[]{"_id", "name", "descriptions"};
}
