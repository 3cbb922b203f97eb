/*
 * Holds one business listing. Gson fills it from JSON, using the SerializedName keys where the
 * JSON names differ from the field names. It is passed between Android components as a Parcelable,
 * and it is ordered by distance. The Parcel constructor and writeToParcel must handle the fields
 * in the same order and with the same null flags for the Long ids, or values shift into the wrong
 * fields. checkEquals stops at the first field that matches between two instances and reports it.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class BusinessDTO extends BaseDTO implements Comparable<BusinessDTO>, Parcelable, BaseColumns {

    private Long id;
    /**
     * Gson reads this field from the JSON key given in the annotation rather than from the field
     * name; the same holds for every annotated field below.
     */
    @SerializedName(value = "parent_id")
	private Long parentId;
    @SerializedName(value = "yellow_id")
	private Long yellowId;
    @SerializedName(value = "category_id")
    private Long categoryId;
    @SerializedName(value = "type_id")
	private Long typeId;
	private String name;
    /**
     * Filled from the singular JSON key "description" although the field and its accessors use the
     * plural.
     */
    @SerializedName(value = "description")
	private String descriptions;
	private String keywords;
	private String amenities;
	private String logo;
    @SerializedName(value = "contact_person")
	private String contactPerson;
	private String phone;
	private String email;
	private String website;
	private String address1;
	private String address2;
    @SerializedName(value = "location_milestone")
	private String milestone;
    /**
     * Latitude and longitude are kept as the raw strings received, so checkEquals compares them as
     * text, ignoring case, not as numbers.
     */
    @SerializedName(value = "latitude")
	private String lat;
    @SerializedName(value = "longitude")
	private String lon;
    @SerializedName(value = "facebook_url")
	private String facebookUrl;
    @SerializedName(value = "twitter_url")
    private String twitterUrl;
    @SerializedName(value = "operating_hours")
	private String operatingHours;
	private String active;
    /**
     * Filled from the JSON key "subscriber".
     */
    @SerializedName(value = "subscriber")
	private String isSubscriber;
	private String images;
	private String featured;
	private String recommended;
    /**
     * Filled from the JSON key "cuisines"; the field, getter and setter all keep the spelling
     * cusines.
     */
    @SerializedName(value = "cuisines")
    private String cusines;
    @SerializedName(value = "min_price")
    private String minPrice;
    @SerializedName(value = "max_price")
    private String maxPrice;
    /**
     * A primitive float, so it is 0 until setDistance is called; compareTo sorts on it, and it is
     * written last in the parcel.
     */
    private float distance;

	/**
	 * Gson uses a no-argument constructor when one exists, and callers build instances through the
	 * setters.
	 */
	public BusinessDTO() {
	}
	
	/**
	 * Rebuilds an instance from a Parcel in exactly the order writeToParcel wrote it. Each Long is
	 * preceded by a presence byte: 0 means null and no long follows, any other value means a long
	 * follows. For example, an id of 7 is read as byte 1 then 7, and a null id as byte 0 alone.
	 */
	protected BusinessDTO(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
		if (in.readByte() == 0) {
			parentId = null;
		} else {
			parentId = in.readLong();
		}
		if (in.readByte() == 0) {
			yellowId = null;
		} else {
			yellowId = in.readLong();
		}
		if (in.readByte() == 0) {
            categoryId = null;
        } else {
            categoryId = in.readLong();
        }
		if (in.readByte() == 0) {
			typeId = null;
		} else {
			typeId = in.readLong();
		}
		// Parcel.readString returns null for a string written as null, so the String fields need
		// no separate flag byte.
		name = in.readString();
		descriptions = in.readString();
		keywords = in.readString();
		amenities = in.readString();
		logo = in.readString();
		contactPerson = in.readString();
		phone = in.readString();
		email = in.readString();
		website = in.readString();
		address1 = in.readString();
		address2 = in.readString();
		milestone = in.readString();
		lat = in.readString();
		lon = in.readString();
        facebookUrl = in.readString();
        twitterUrl = in.readString();
		operatingHours = in.readString();
		active = in.readString();
        isSubscriber = in.readString();
		images = in.readString();
		featured = in.readString();
		recommended = in.readString();
		cusines = in.readString();
        minPrice = in.readString();
        maxPrice = in.readString();
        // The float is read last, matching the final writeFloat; it has no null flag because it
        // cannot be null.
        distance = in.readFloat();
	}

    @Override
    public Long getId() {
        return id;
    }

	public Long getParentId() {
		return parentId;
	}

	public Long getYellowId() {
		return yellowId;
	}

    public Long getCategoryId() {
        return categoryId;
    }

	public Long getTypeId() {
		return typeId;
	}

	public String getName() {
		return name;
	}

	public String getDescriptions() {
		return descriptions;
	}

	public String getKeywords() {
		return keywords;
	}

	public String getAmenities() {
		return amenities;
	}

	public String getLogo() {
		return logo;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getMilestone() {
		return milestone;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

	public String getOperatingHours() {
		return operatingHours;
	}

	public String getActive() {
		return active;
	}

	public String getIsSubscriber() {
		return isSubscriber;
	}

	public String getImages() {
		return images;
	}

	public String getFeatured() {
		return featured;
	}

	public String getRecommended() {
		return recommended;
	}

    public String getCusines() {
	    return cusines;
    }

    public String getMinPrice() {
        return minPrice;
    }

    public String getMaxPrice() {
        return maxPrice;
    }

    public float getDistance() {
        return distance;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public void setYellowId(Long yellowId) {
		this.yellowId = yellowId;
	}

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setAmenities(String amenities) {
		this.amenities = amenities;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setMilestone(String milestone) {
		this.milestone = milestone;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

	public void setOperatingHours(String operatingHours) {
		this.operatingHours = operatingHours;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public void setIsSubscriber(String isSubscriber) {
		this.isSubscriber = isSubscriber;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public void setFeatured(String featured) {
		this.featured = featured;
	}

	public void setRecommended(String recommended) {
		this.recommended = recommended;
	}

    public void setCusines(String cusines) {
	    this.cusines = cusines;
    }

    public void setMinPrice(String minPrice) {
        this.minPrice = minPrice;
    }

    public void setMaxPrice(String maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Concatenates every field in declaration order; null fields appear as the text null.
     */
    @Override
	public String toString() {
		return "BusinessDTO [id=" + id + ", parentId=" + parentId + ", yellowId=" + yellowId
				+ ", categoryId=" + categoryId + ", typeId=" + typeId + ", name=" + name
				+ ", descriptions=" + descriptions + ", keywords=" + keywords + ", amenities="
				+ amenities + ", logo=" + logo + ", contactPerson=" + contactPerson + ", phone="
				+ phone + ", email=" + email + ", website=" + website + ", address1=" + address1
				+ ", address2=" + address2 + ", milestone=" + milestone + ", lat=" + lat
				+ ", lon=" + lon + ", facebookUrl=" + facebookUrl + ", twitterUrl=" + twitterUrl + ", operatingHours="
				+ operatingHours + ", active=" + active + ", isSubscriber=" + isSubscriber
				+ ", images=" + images + ", featured=" + featured + ", recommended=" + recommended
				+ ", cusines=" + cusines + ", minPrice=" + minPrice + ", maxPrice=" + maxPrice
                +", distance=" + distance + "]";
	}

    /**
     * Returns true if any non-null property of the given DTO matches this one
     */
   @Override
   public boolean checkEquals(BaseDTO o) {
		// The else-if chain stops at the first match, so at most one field decides the result, and
		// the id is never compared.
		boolean isUpdated = false;
		// Only a BusinessDTO can match; any other type and null make instanceof false, so the
		// result stays false with no fallback to equals.
		if (o instanceof BusinessDTO) {
			BusinessDTO businessDTO = (BusinessDTO) o;
			// Text fields are compared with equalsIgnoreCase and Long fields with equals. A null
			// field on the argument is skipped, while a non-null argument value never matches a
			// null field here. For example, if the argument has only phone "555" and this phone is
			// "555", the result is true; if all of the argument's fields are null, it is false.
			if(businessDTO.getName() != null && businessDTO.getName().equalsIgnoreCase(name))
				isUpdated = true;
			else if(businessDTO.getParentId() != null && businessDTO.getParentId().equals(parentId))
				isUpdated = true;
			else if(businessDTO.getYellowId() != null && businessDTO.getYellowId().equals(yellowId))
				isUpdated = true;
            else if(businessDTO.getCategoryId() != null && businessDTO.getCategoryId().equals(categoryId))
                isUpdated = true;
			else if(businessDTO.getTypeId() != null && businessDTO.getTypeId().equals(typeId))
				isUpdated = true;
			else if(businessDTO.getDescriptions() != null && businessDTO.getDescriptions().equalsIgnoreCase(descriptions))
				isUpdated = true;
			else if(businessDTO.getKeywords() != null && businessDTO.getKeywords().equalsIgnoreCase(keywords))
				isUpdated = true;
			else if(businessDTO.getAmenities() != null && businessDTO.getAmenities().equalsIgnoreCase(amenities))
				isUpdated = true;
			else if(businessDTO.getLogo() != null && businessDTO.getLogo().equalsIgnoreCase(logo))
				isUpdated = true;
			else if(businessDTO.getContactPerson() != null && businessDTO.getContactPerson().equalsIgnoreCase(contactPerson))
				isUpdated = true;
			else if(businessDTO.getPhone() != null && businessDTO.getPhone().equalsIgnoreCase(phone))
				isUpdated = true;
			else if(businessDTO.getEmail() != null && businessDTO.getEmail().equalsIgnoreCase(email))
				isUpdated = true;
			else if(businessDTO.getWebsite() != null && businessDTO.getWebsite().equalsIgnoreCase(website))
				isUpdated = true;
            else if(businessDTO.getAddress1() != null && businessDTO.getAddress1().equalsIgnoreCase(address1))
				isUpdated = true;
			else if(businessDTO.getAddress2() != null && businessDTO.getAddress2().equalsIgnoreCase(address2))
				isUpdated = true;
			else if(businessDTO.getMilestone() != null && businessDTO.getMilestone().equalsIgnoreCase(milestone))
				isUpdated = true;
			else if(businessDTO.getLat() != null && businessDTO.getLat().equalsIgnoreCase(lat))
				isUpdated = true;
			else if(businessDTO.getLon() != null && businessDTO.getLon().equalsIgnoreCase(lon))
				isUpdated = true;
            else if(businessDTO.getFacebookUrl() != null && businessDTO.getFacebookUrl().equalsIgnoreCase(facebookUrl))
                isUpdated = true;
            else if(businessDTO.getTwitterUrl() != null && businessDTO.getTwitterUrl().equalsIgnoreCase(twitterUrl))
                isUpdated = true;
			else if(businessDTO.getOperatingHours() != null && businessDTO.getOperatingHours().equalsIgnoreCase(operatingHours))
				isUpdated = true;
			else if(businessDTO.getActive() != null && businessDTO.getActive().equalsIgnoreCase(active))
				isUpdated = true;
			else if(businessDTO.getIsSubscriber() != null && businessDTO.getIsSubscriber().equalsIgnoreCase(isSubscriber))
				isUpdated = true;
			else if(businessDTO.getImages() != null && businessDTO.getImages().equalsIgnoreCase(images))
				isUpdated = true;
			else if(businessDTO.getFeatured() != null && businessDTO.getFeatured().equalsIgnoreCase(featured))
				isUpdated = true;
            else if(businessDTO.getRecommended() != null && businessDTO.getRecommended().equalsIgnoreCase(recommended))
                isUpdated = true;
            else if(businessDTO.getCusines() != null && businessDTO.getCusines().equalsIgnoreCase(cusines))
                isUpdated = true;
            else if(businessDTO.getMinPrice() != null && businessDTO.getMinPrice().equalsIgnoreCase(minPrice))
                isUpdated = true;
            else if(businessDTO.getMaxPrice() != null && businessDTO.getMaxPrice().equalsIgnoreCase(maxPrice))
                isUpdated = true;
		}
		// false unless at least one non-null field of the argument matched.
		return isUpdated;
	}

    /**
     * Orders businesses by distance
     */
    @Override
    public int compareTo(BusinessDTO o) {
        // Ascending by distance, so with 1.5 and 3.0 the result is negative and the nearer
        // business sorts first. Float.compare places NaN after every other value and -0.0 before
        // 0.0. A null argument throws NullPointerException.
        return Float.compare(this.distance, o.getDistance());
    }

    /**
     * Android unmarshals Parcelables through this static CREATOR field; createFromParcel delegates
     * to the protected Parcel constructor.
     */
    public static final Creator<BusinessDTO> CREATOR = new Creator<BusinessDTO>() {
		@Override
		public BusinessDTO createFromParcel(Parcel in) {
			return new BusinessDTO(in);
		}

		@Override
		public BusinessDTO[] newArray(int size) {
			// Returns an array of the given length with every slot null.
			return new BusinessDTO[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 declares that the parcelled contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Mirrors the Parcel constructor field for field. Adding, removing or reordering a field
		// here without the same change there breaks every value read after that point.
		if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        if (parentId == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(parentId);
		}
		if (yellowId == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(yellowId);
		}
		if (categoryId == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(categoryId);
		}
		if (typeId == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(typeId);
		}
		// writeString accepts null, and readString returns it as null.
		dest.writeString(name);
		dest.writeString(descriptions);
		dest.writeString(keywords);
		dest.writeString(amenities);
		dest.writeString(logo);
		dest.writeString(contactPerson);
		dest.writeString(phone);
		dest.writeString(email);
		dest.writeString(website);
		dest.writeString(address1);
		dest.writeString(address2);
		dest.writeString(milestone);
		dest.writeString(lat);
		dest.writeString(lon);
        dest.writeString(facebookUrl);
        dest.writeString(twitterUrl);
		dest.writeString(operatingHours);
		dest.writeString(active);
        dest.writeString(isSubscriber);
		dest.writeString(images);
		dest.writeString(featured);
		dest.writeString(recommended);
		dest.writeString(cusines);
        dest.writeString(minPrice);
        dest.writeString(maxPrice);
        // distance goes last, matching the read order.
        dest.writeFloat(distance);

	}
}
