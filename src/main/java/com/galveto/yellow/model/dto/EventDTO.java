/*
 * Holds one event parsed from JSON and passes it between Android components as a Parcelable; the
 * SerializedName annotations map snake_case keys such as business_id onto the fields. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, and each of the four
 * Long ids is preceded by a presence byte. checkEquals treats another event as a filter in which
 * null fields match anything. compareTo sorts by distance or by validFrom, depending on a mode set
 * on each instance through setCompareMode. Because only the receiver's mode is consulted, every
 * event in a list should get the same mode before sorting.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;
import com.galveto.yellow.util.DateUtility;

import java.text.ParseException;

/**
 * Defines properties of Event Object.
 * Derives methods for serialization and equality check
 */
public class EventDTO extends BaseDTO implements Parcelable, BaseColumns, Comparable<EventDTO> {
    /**
     * Android calls createFromParcel to rebuild an event from the bytes that writeToParcel
     * produced; newArray only allocates an empty array of the requested size.
     */
    public static final Creator<EventDTO> CREATOR = new Creator<EventDTO>() {
        @Override
        public EventDTO createFromParcel(Parcel in) {
            return new EventDTO(in);
        }

        @Override
        public EventDTO[] newArray(int size) {
            return new EventDTO[size];
        }
    };
    /**
     * Sort modes read by compareTo; BY_FRESHNESS works out to 2.
     */
    public static final int BY_DISTANCE = 1;
    public static final int BY_FRESHNESS = BY_DISTANCE + 1;
    /**
     * Exposed through the overridden getId. It is written to the Parcel but is not one of the
     * fields checkEquals compares.
     */
    private Long id;
    /**
     * The ids stay boxed Longs so a missing JSON value remains null. checkEquals treats that null
     * as a wildcard, and writeToParcel marks it with a 0 byte.
     */
    @SerializedName(value = "business_id")
    private Long businesId;

    @SerializedName(value = "business_category_id")
    private Long businesCategoryId;

    @SerializedName(value = "business_type_id")
    private Long businesTypeId;

    private String name;

    @SerializedName(value = "business_name")
    private String businessName;

    private String description;

    private String address;

    @SerializedName(value = "features")
    private String features;
    private String voucher;
    private String keywords;
    /**
     * Coordinates are kept as text and compared with equalsIgnoreCase, so "1.50" and "1.5" do not
     * match in checkEquals.
     */
    private String latitude;
    private String longitude;
    private String website;
    private String facebook;

    @SerializedName(value = "cover_image")
    private String coverImage;

    @SerializedName(value = "contact_person")
    private String contactPerson;

    @SerializedName(value = "phone_number")
    private String phone;

    /**
     * Parsed by DateUtility.parseDateTime only when sorting BY_FRESHNESS; everywhere else it is
     * stored, parceled and compared as plain text.
     */
    @SerializedName(value = "valid_from")
    private String validFrom;

    @SerializedName(value = "valid_to")
    private String validTo;

    @SerializedName(value = "event_time")
    private String eventTime;

    /**
     * The flag fields are kept as the strings received, so any wording the source sends survives,
     * and checkEquals compares them case-insensitively.
     */
    @SerializedName(value = "is_valid")
    private String isValid;
    private String featured;
    private String recommended;
    /**
     * Primitive, so it is 0 when never set. It drives BY_DISTANCE ordering and is not compared by
     * checkEquals.
     */
    private float distance;
    /**
     * The JSON key must be spelled "occurence" exactly for the value to be filled in. The field is
     * parceled but not compared.
     */
    @SerializedName(value = "occurence")
    private int occurence;

    /**
     * Sort mode for this instance only. It is not written to the Parcel, so an event rebuilt from
     * a Parcel starts again at BY_DISTANCE.
     */
    private int mCompareMode = BY_DISTANCE;

    /**
     * Leaves every reference field null and distance and occurence at 0 until setters or JSON
     * parsing fill them.
     */
    public EventDTO() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: four nullable Longs, twenty strings, then
     * distance and occurence. Reordering either side shifts every later field into the wrong slot.
     */
    protected EventDTO(Parcel in) {
        // A 0 marker means the id was null and no long follows; any other marker means the next
        // value is the long itself.
        id = in.readByte() == 0 ? null : in.readLong();
        businesId = in.readByte() == 0 ? null : in.readLong();
        businesCategoryId = in.readByte() == 0 ? null : in.readLong();
        businesTypeId = in.readByte() == 0 ? null : in.readLong();
        name = in.readString();
        businessName = in.readString();
        description = in.readString();
        address = in.readString();
        features = in.readString();
        voucher = in.readString();
        keywords = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        website = in.readString();
        facebook = in.readString();
        coverImage = in.readString();
        contactPerson = in.readString();
        phone = in.readString();
        validFrom = in.readString();
        validTo = in.readString();
        eventTime = in.readString();
        isValid = in.readString();
        featured = in.readString();
        recommended = in.readString();
        distance = in.readFloat();
        occurence = in.readInt();
    }

    /**
     * Treats the argument as a filter. Each non-null field on it must equal the same field here,
     * and null fields on it match anything. Example: a probe with only name set to "Jazz Night"
     * matches every event whose name is exactly "Jazz Night". id, businessName, distance and
     * occurence are never compared.
     */
    @Override
    public boolean checkEquals(BaseDTO base) {
        if (base instanceof EventDTO) {
            EventDTO eventDTO = (EventDTO) base;
            // The ids and name use equals, so case matters. The string fields from description on
            // use equalsIgnoreCase, so "Main St" matches "main st". When the probe has a value and
            // this event holds null, the result is false.
            return ((eventDTO.getBusinesId() == null) || eventDTO.getBusinesId().equals(businesId)) &&
                    ((eventDTO.getBusinesCategoryId() == null) || eventDTO.getBusinesCategoryId().equals(businesCategoryId)) &&
                    ((eventDTO.getBusinesTypeId() == null) || eventDTO.getBusinesTypeId().equals(businesTypeId)) &&
                    ((eventDTO.getName() == null) || eventDTO.getName().equals(name)) &&
                    ((eventDTO.getDescription() == null) || eventDTO.getDescription().toString().equalsIgnoreCase(description)) &&
                    ((eventDTO.getFeatures() == null) || eventDTO.getFeatures().toString().equalsIgnoreCase(features)) &&
                    ((eventDTO.getAddress() == null) || eventDTO.getAddress().toString().equalsIgnoreCase(address)) &&
                    ((eventDTO.getVoucher() == null) || eventDTO.getVoucher().toString().equalsIgnoreCase(voucher)) &&
                    ((eventDTO.getKeywords() == null) || eventDTO.getKeywords().equalsIgnoreCase(keywords)) &&
                    ((eventDTO.getLatitude() == null) || eventDTO.getLatitude().equalsIgnoreCase(latitude)) &&
                    ((eventDTO.getLongitude() == null) || eventDTO.getLongitude().equalsIgnoreCase(longitude)) &&
                    ((eventDTO.getWebsite() == null) || eventDTO.getWebsite().equalsIgnoreCase(website)) &&
                    ((eventDTO.getFacebook() == null) || eventDTO.getFacebook().equalsIgnoreCase(facebook)) &&
                    ((eventDTO.getCoverImage() == null) || eventDTO.getCoverImage().equalsIgnoreCase(coverImage)) &&
                    ((eventDTO.getContactPerson() == null) || eventDTO.getContactPerson().equalsIgnoreCase(contactPerson)) &&
                    ((eventDTO.getPhone() == null) || eventDTO.getPhone().equalsIgnoreCase(phone)) &&
                    ((eventDTO.getValidFrom() == null) || eventDTO.getValidFrom().equalsIgnoreCase(validFrom)) &&
                    ((eventDTO.getValidTo() == null) || eventDTO.getValidTo().equalsIgnoreCase(validTo)) &&
                    ((eventDTO.getEventTime() == null) || eventDTO.getEventTime().equalsIgnoreCase(eventTime)) &&
                    ((eventDTO.getIsValid() == null) || eventDTO.getIsValid().equalsIgnoreCase(isValid)) &&
                    ((eventDTO.getFeatured() == null) || eventDTO.getFeatured().equalsIgnoreCase(featured)) &&
                    ((eventDTO.getRecommended() == null) || eventDTO.getRecommended().equalsIgnoreCase(recommended));

        } else {
            // Anything that is not an EventDTO goes to the superclass equals instead of the
            // field-by-field match.
            return super.equals(base);
        }
    }

    /**
     * Ordering depends on mCompareMode. By distance, nearer events come first. By freshness, the
     * event whose validFrom parses as later comes first; equal values compare as 0. An unknown mode, or a validFrom
     * that fails to parse, falls back to distance ordering, and the parse error is only printed.
     */
    @Override
    public int compareTo(EventDTO another) {
        // Float.compare puts smaller distances first; 1.5 against 3.0 gives a negative result. NaN
        // sorts after every other value.
        if (mCompareMode == BY_DISTANCE) {
            return Float.compare(this.distance, another.getDistance());
        } else if (mCompareMode == BY_FRESHNESS) {
            try {
                // Negating reverses the order. If this validFrom parses to 2000 and the other to
                // 1000, Long.compare is positive, and the negated result puts this event first.
                return -Long.compare(DateUtility.parseDateTime(validFrom), DateUtility.parseDateTime(another.validFrom));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return Float.compare(this.distance, another.getDistance());

    }


    /**
     * Returns 0 because the event holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return address;
    }


    public Long getBusinesCategoryId() {
        return businesCategoryId;
    }

    public Long getBusinesId() {
        return businesId;
    }

    public Long getBusinesTypeId() {
        return businesTypeId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getDescription() {
        return description;
    }

    public float getDistance() {
        return distance;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFeatured() {
        return featured;
    }

    public String getFeatures() {
        return features;
    }

    /**
     * Overrides the BaseDTO accessor so shared code can read the id. It may be null when the
     * source had none.
     */
    @Override
    public Long getId() {
        return id;
    }

    public String getIsValid() {
        return isValid;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }


    public String getName() {
        return name;
    }

    public int getOccurence() {
        return occurence;
    }

    public String getPhone() {
        return phone;
    }

    public String getRecommended() {
        return recommended;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public String getVoucher() {
        return voucher;
    }

    public String getWebsite() {
        return website;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBusinesCategoryId(Long businesCategoryId) {
        this.businesCategoryId = businesCategoryId;
    }

    public void setBusinesId(Long businesId) {
        this.businesId = businesId;
    }

    public void setBusinesTypeId(Long businesTypeId) {
        this.businesTypeId = businesTypeId;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    /**
     * Affects only this instance's compareTo. Values other than BY_DISTANCE and BY_FRESHNESS are
     * accepted without a check.
     */
    public void setCompareMode(int compareMode) {
        this.mCompareMode = compareMode;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOccurence(int occurence) {
        this.occurence = occurence;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Defines the Parcel layout that the Parcel constructor mirrors; mCompareMode is left out.
     * writeString accepts null, so only the Long ids need explicit markers.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 0 alone for null, or 1 followed by the value, so the reader knows whether to call
        // readLong.
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(id);
        }
        if (businesId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(businesId);
        }
        if (businesCategoryId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(businesCategoryId);
        }
        if (businesTypeId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(businesTypeId);
        }
        dest.writeString(name);
        dest.writeString(businessName);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeString(features);
        dest.writeString(voucher);
        dest.writeString(keywords);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(website);
        dest.writeString(facebook);
        dest.writeString(coverImage);
        dest.writeString(contactPerson);
        dest.writeString(phone);
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeString(eventTime);
        dest.writeString(isValid);
        dest.writeString(featured);
        dest.writeString(recommended);
        // distance and occurence are primitives and need no null marker.
        dest.writeFloat(distance);
        dest.writeInt(occurence);
    }
}
