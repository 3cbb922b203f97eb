/*
 * Holds one collection's id, name, image URL and business id text, which Gson fills through the
 * field names and the image_url key. checkEquals compares it with another BaseDTO to detect
 * changes. The Parcel methods copy the five fields in one fixed order so the object can be passed
 * to another screen.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A curated collection of businesses. businesses holds the comma-separated business ids and
 * count how many there are. Gson maps it from the collections list, and it travels between
 * screens as a Parcelable.
 */
public class YellowCollectionDTO extends BaseDTO implements Parcelable {

    /**
     * Boxed, so writeValue and readValue can carry a null id through the parcel.
     */
    private Long id;
    private String name;
    @SerializedName(value = "image_url")
    private String imageUrl;
    private String businesses;
    private int count;

    public YellowCollectionDTO() {
    }

    protected YellowCollectionDTO(Parcel in) {
        // readValue returns what writeValue wrote, either a Long or null, so the cast holds.
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        imageUrl = in.readString();
        businesses = in.readString();
        count = in.readInt();
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBusinesses() {
        return businesses;
    }

    public void setBusinesses(String businesses) {
        this.businesses = businesses;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * True when the argument is a collection whose id or any non-null field differs from this one.
     */
    @Override
    public boolean checkEquals(BaseDTO baseDTO) {
        if (!(baseDTO instanceof YellowCollectionDTO)) {
            // Any other type falls back to the inherited equals.
            return super.equals(baseDTO);
        }
        YellowCollectionDTO other = (YellowCollectionDTO) baseDTO;
        // Null fields on the other object are skipped, so a partial object counts as unchanged in
        // those fields, but count is always compared. Example: if the other's name is "Cafes" and
        // this one's is "Bars", with everything else equal, the result is true.
        return (other.getId() != null && !other.getId().equals(id))
                || (other.getName() != null && !other.getName().equals(name))
                || (other.getImageUrl() != null && !other.getImageUrl().equals(imageUrl))
                || (other.getBusinesses() != null && !other.getBusinesses().equals(businesses))
                || other.getCount() != count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the Parcel constructor's order: id, name, imageUrl, businesses, count.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(businesses);
        dest.writeInt(count);
    }

    public static final Creator<YellowCollectionDTO> CREATOR = new Creator<YellowCollectionDTO>() {
        @Override
        public YellowCollectionDTO createFromParcel(Parcel in) {
            return new YellowCollectionDTO(in);
        }

        @Override
        public YellowCollectionDTO[] newArray(int size) {
            return new YellowCollectionDTO[size];
        }
    };
}
