/*
 * Deal record that Gson fills from JSON, that moves between Android components as a Parcelable,
 * and that sorts through compareTo. writeToParcel and the Parcel constructor must handle fields in
 * the same order, or every later field is misread. checkEquals treats a partly filled deal as a
 * filter over full ones. The sort order depends on a per-instance compare mode that is neither
 * parcelled nor set by Gson's annotated keys.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;
import com.galveto.yellow.util.DateUtility;

import java.text.ParseException;

public class DealDTO extends BaseDTO implements Parcelable, BaseColumns, Comparable<DealDTO> {


    private Long id;
    /**
     * Gson reads these fields from the annotated keys, so the Java field names can change without
     * touching JSON parsing.
     */
    @SerializedName(value = "business_id")
    private Long businesId;
    @SerializedName(value = "business_category_id")
    private Long businesCategoryId;
    @SerializedName(value = "business_type_id")
    private Long businesTypeId;
    @SerializedName(value = "name")
    private String dealsName;
    @SerializedName(value = "business_name")
    private String businessName;
    @SerializedName(value = "description")
    private String dealsDescription;
    @SerializedName(value = "features")
    private String dealsFeatures;
    /**
     * voucher, website and facebook have no annotation, so Gson uses their field names as keys.
     */
    private String voucher;
    private String website;
    private String facebook;
    @SerializedName(value = "cover_image")
    private String coverImage;
    @SerializedName(value = "contact_person")
    private String contactPerson;
    @SerializedName(value = "phone_number")
    private String phone;
    @SerializedName(value = "valid_from")
    private String validFrom;
    @SerializedName(value = "valid_to")
    private String validTo;
    @SerializedName(value = "offer_time")
    private String offerTime;
    /**
     * isValid, featured and recommended are kept as strings, so checkEquals compares text, and
     * "TRUE" matches "true".
     */
    @SerializedName(value = "is_valid")
    private String isValid;
    private String featured;
    private String recommended;
    @SerializedName(value = "occurence")
    private int occurence;
    /**
     * Has no annotation, so it stays 0.0f unless a JSON key named distance or setDistance supplies
     * a value. compareTo orders on it.
     */
    private float distance;

    /**
     * Values for setCompareMode. Any other value makes compareTo fall back to distance order.
     */
    public static final int BY_DISTANCE = 1;
    public static final int BY_FRESHNESS = 2;
    /**
     * Reads fields in exactly the order writeToParcel wrote them. Each nullable Long begins with a
     * flag byte, where 0 means null and no long follows. Example: id null and businesId 42 are
     * read as byte 0, byte 1, long 42.
     */
    protected DealDTO(Parcel in) {
        id = in.readByte() == 0x00 ? null : in.readLong();
        businesId = in.readByte() == 0x00 ? null : in.readLong();
        businesCategoryId = in.readByte() == 0x00 ? null : in.readLong();
        businesTypeId = in.readByte() == 0x00 ? null : in.readLong();
        dealsName = in.readString();
        businessName = in.readString();
        dealsDescription = in.readString();
        dealsFeatures = in.readString();
        voucher = in.readString();
        website = in.readString();
        facebook = in.readString();
        coverImage = in.readString();
        contactPerson = in.readString();
        phone = in.readString();
        validFrom = in.readString();
        validTo = in.readString();
        offerTime = in.readString();
        isValid = in.readString();
        featured = in.readString();
        recommended = in.readString();
        // These must stay the last two reads, float then int, to mirror writeToParcel.
        distance=in.readFloat();
        occurence=in.readInt();
    }

    /**
     * Used by Gson and for building sparse templates to pass to checkEquals.
     */
    public DealDTO() {
    }

    /**
     * Template match: each null field in baseDTO matches anything here. id, businessName,
     * distance and occurence are never compared. dealsName compares case-sensitively and the
     * other strings ignore case. A non-DealDTO always gives false.
     */
    @Override
    public boolean checkEquals(BaseDTO baseDTO) {

        if(baseDTO instanceof DealDTO){
            DealDTO deal= (DealDTO) baseDTO;
            // Example: a template with only businesCategoryId set to 3 matches every deal in
            // category 3. A null field here fails against a non-null template value rather than
            // throwing.
            if(((deal.getBusinesId() == null) || (deal.getBusinesId().equals(businesId)))
                    &&((deal.getBusinesCategoryId() == null) || (deal.getBusinesCategoryId().equals(businesCategoryId)))
                    &&((deal.getBusinesTypeId() == null) || (deal.getBusinesTypeId().equals(businesTypeId)))
                    &&((deal.getDealsName() == null) || (deal.getDealsName().equals(dealsName)))
                    &&((deal.getDealsDescription() == null) || (deal.getDealsDescription().toString().equalsIgnoreCase(dealsDescription)))
                    &&((deal.getDealsFeatures() == null) || (deal.getDealsFeatures().toString().equalsIgnoreCase(dealsFeatures)))
                    &&((deal.getVoucher() == null) || (deal.getVoucher().toString().equalsIgnoreCase(voucher)))
                    &&((deal.getWebsite() == null) || (deal.getWebsite().equalsIgnoreCase(website)))
                    &&((deal.getFacebook() == null) || (deal.getFacebook().equalsIgnoreCase(facebook)))
                    &&((deal.getCoverImage() == null) || (deal.getCoverImage().equalsIgnoreCase(coverImage)))
                    &&((deal.getContactPerson() == null) || (deal.getContactPerson().equalsIgnoreCase(contactPerson)))
                    &&((deal.getPhone() == null) || (deal.getPhone().equalsIgnoreCase(phone)))
                    &&((deal.getValidFrom() == null) || (deal.getValidFrom().equalsIgnoreCase(validFrom)))
                    &&((deal.getValidTo() == null) || (deal.getValidTo().equalsIgnoreCase(validTo)))
                    &&((deal.getOfferTime() == null) || (deal.getOfferTime().equalsIgnoreCase(offerTime)))
                    &&((deal.getIsValid() == null) || (deal.getIsValid().equalsIgnoreCase(isValid)))
                    &&((deal.getFeatured() == null) || (deal.getFeatured().equalsIgnoreCase(featured)))
                    &&((deal.getRecommended()==null) || (deal.getRecommended().equalsIgnoreCase(recommended)))
                        ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled form carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no null Long, so a flag byte records null. The four Long fields repeat this
        // pattern, and the constructor depends on it.
        if (id == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(id);
        }
        if (businesId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(businesId);
        }
        if (businesCategoryId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(businesCategoryId);
        }
        if (businesTypeId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(businesTypeId);
        }
        // writeString accepts null and readString gives it back, so the string fields need no flag
        // byte.
        dest.writeString(dealsName);
        dest.writeString(businessName);
        dest.writeString(dealsDescription);
        dest.writeString(dealsFeatures);
        dest.writeString(voucher);
        dest.writeString(website);
        dest.writeString(facebook);
        dest.writeString(coverImage);
        dest.writeString(contactPerson);
        dest.writeString(phone);
        dest.writeString(validFrom);
        dest.writeString(validTo);
        dest.writeString(offerTime);
        dest.writeString(isValid);
        dest.writeString(featured);
        dest.writeString(recommended);
        // Primitives, written last. Their order here must match the reads in the constructor.
        dest.writeFloat(distance);
        dest.writeInt(occurence);
    }


    /**
     * Android finds this public static CREATOR to rebuild deals from a Parcel. createFromParcel
     * hands off to the protected constructor.
     */
    public static final Creator<DealDTO> CREATOR =new Creator<DealDTO>() {
        @Override
        public DealDTO createFromParcel(Parcel in) {
            return new DealDTO(in);
        }

        @Override
        public DealDTO[] newArray(int size) {
            return new DealDTO[size];
        }
    };




    /**
     * Overrides BaseDTO. The id is never compared in checkEquals, so templates cannot select by
     * it.
     */
    @Override
    public Long getId() {
        return id;
    }

    public Long getBusinesId() {
        return businesId;
    }

    public void setBusinesId(Long businesId) {
        this.businesId = businesId;
    }

    public Long getBusinesCategoryId() {
        return businesCategoryId;
    }

    public void setBusinesCategoryId(Long businesCategoryId) {
        this.businesCategoryId = businesCategoryId;
    }

    public Long getBusinesTypeId() {
        return businesTypeId;
    }

    public void setBusinesTypeId(Long businesTypeId) {
        this.businesTypeId = businesTypeId;
    }

    public String getDealsName() {
        return dealsName;
    }

    public void setDealsName(String dealsName) {
        this.dealsName = dealsName;
    }

    public String getDealsDescription() {
        return dealsDescription;
    }

    public void setDealsDescription(String dealsDescription) {
        this.dealsDescription = dealsDescription;
    }

    public String getDealsFeatures() {
        return dealsFeatures;
    }

    public void setDealsFeatures(String dealsFeatures) {
        this.dealsFeatures = dealsFeatures;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public void setOfferTime(String offerTime) {
        this.offerTime = offerTime;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public String getRecommended() {
        return recommended;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }

    /**
     * compareTo reads the other deal's distance through this getter.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public int getOccurence() {
        return occurence;
    }

    public void setOccurence(int occurence) {
        this.occurence = occurence;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Defaults to BY_FRESHNESS. It is not written to the parcel, so a deal rebuilt from a Parcel
     * starts back in freshness mode.
     */
    private int mCompareMode=BY_FRESHNESS;

    /**
     * Only the mode of the deal whose compareTo runs is used. Give every deal in a list the same
     * mode before sorting, or pairs can order differently depending on which side is asked.
     */
    public void setCompareMode(int compareMode) {
        mCompareMode=compareMode;
    }
    @Override
    public int compareTo(DealDTO another) {
        // Ascending by distance: comparing 1.5 with 3.0 gives -1, so the nearer deal comes first.
        // Equal distances give 0.
        if(mCompareMode==BY_DISTANCE){
            return Float.compare(distance, another.getDistance());
        }else if(mCompareMode==BY_FRESHNESS){
            // A later validFrom on this deal gives -1, and equal validFrom values give 0. If
            // either date fails to parse, the stack trace is printed and the order falls through
            // to distance below.
            try {
                // newer deals sort first
                return -Long.compare(DateUtility.parseDateTime(this.validFrom), DateUtility.parseDateTime(another.validFrom));
            } catch (ParseException e) {
                // After the trace is printed, control leaves the if chain and reaches the distance
                // comparison below.
                e.printStackTrace();
            }
        }
        // Reached for a mode other than the two constants, or after a validFrom fails to parse.
        return Float.compare(distance, another.getDistance());
    }

    @Override
    public String toString() {
        // Lists every field, occurence and distance included, but not the compare mode.
        return "DealDTO{" +
                ", id=" + id +
                ", businesId=" + businesId +
                ", businesCategoryId=" + businesCategoryId +
                ", businesTypeId=" + businesTypeId +
                ", dealsName='" + dealsName + '\'' +
                ", dealsDescription='" + dealsDescription + '\'' +
                ", dealsFeatures='" + dealsFeatures + '\'' +
                ", voucher='" + voucher + '\'' +
                ", website='" + website + '\'' +
                ", facebook='" + facebook + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", contactPerson='" + contactPerson + '\'' +
                ", phone='" + phone + '\'' +
                ", validFrom='" + validFrom + '\'' +
                ", validTo='" + validTo + '\'' +
                ", offerTime='" + offerTime + '\'' +
                ", isValid='" + isValid + '\'' +
                ", featured='" + featured + '\'' +
                ", recommended='" + recommended + '\'' +
                ", occurence=" + occurence +
                ", distance=" + distance +
                '}';
    }


}
