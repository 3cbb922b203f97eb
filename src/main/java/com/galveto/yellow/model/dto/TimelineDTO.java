/*
 * Represents one timeline entry parsed from JSON as a type string plus a nested Details object,
 * and both are Parcelable for passing between Android components. The outer class writes Details
 * with writeValue and reads it back with readValue using the Details class loader. Details must
 * therefore stay Parcelable, with its CREATOR, for the round trip to work. Details keeps the
 * business name, business id, date and description as strings in a fixed parcel order.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TimelineDTO implements Parcelable {

    public static final Parcelable.Creator<TimelineDTO> CREATOR = new Parcelable.Creator<TimelineDTO>() {

        public TimelineDTO createFromParcel(Parcel in) {
            return new TimelineDTO(in);
        }

        public TimelineDTO[] newArray(int size) {
            return (new TimelineDTO[size]);
        }

    };
    /**
     * type is kept as received; nothing here checks it against known values.
     */
    @SerializedName(value = "type")
    private String type;
    @SerializedName(value = "details")
    private Details details;

    /**
     * readValue needs a class loader that can see Details so Android can find its CREATOR. The
     * result is cast back to Details and is null if null was written.
     */
    protected TimelineDTO(Parcel in) {
        this.type = in.readString();
        this.details = ((Details) in.readValue(Details.class.getClassLoader()));
    }

    public int describeContents() {
        return 0;
    }

    public Details getDetails() {
        return details;
    }

    public String getType() {
        return type;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * writeValue records a type tag before the object, which lets readValue rebuild either a
     * Details or null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeValue(details);
    }

    /**
     * Nested object under the JSON key "details"; readValue finds its CREATOR when the outer class
     * is unparceled.
     */
    public static class Details implements Parcelable {

        public static final Creator<Details> CREATOR = new Creator<Details>() {
            @Override
            public Details createFromParcel(Parcel in) {
                return new Details(in);
            }

            @Override
            public Details[] newArray(int size) {
                return new Details[size];
            }
        };
        @SerializedName(value = "business_name")
        private String businessName;
        /**
         * Kept as a String here, unlike the Long business ids in EventDTO.
         */
        @SerializedName(value = "business_id")
        private String businessId;
        @SerializedName(value = "date")
        private String date;
        @SerializedName(value = "description")
        private String description;

        /**
         * Reads the four strings in the same order writeToParcel writes them; swapping either side
         * mixes up the values.
         */
        protected Details(Parcel in) {
            this.businessName = in.readString();
            this.businessId = in.readString();
            this.date = in.readString();
            this.description = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getBusinessId() {
            return businessId;
        }

        public String getBusinessName() {
            return businessName;
        }

        public String getDate() {
            return date;
        }

        public String getDescription() {
            return description;
        }

        public void setBusinessId(String businessId) {
            this.businessId = businessId;
        }

        public void setBusinessName(String businessName) {
            this.businessName = businessName;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(businessName);
            dest.writeString(businessId);
            dest.writeString(date);
            dest.writeString(description);
        }
    }
}
