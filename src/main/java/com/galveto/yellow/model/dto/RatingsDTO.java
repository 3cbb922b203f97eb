/*
 * Holds scores on five float scales plus a revisit flag and a titled free-text review, and passes
 * them between Android components as a Parcelable. writeToParcel and the Parcel constructor share
 * one order that differs from the field declarations: ambiance, food, price, services, overall,
 * then detail, title, revisit byte, modified and created. The eight-argument constructor and
 * setRatingsDTO fill only the values a user enters. They leave modified and created untouched.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class RatingsDTO implements Parcelable {

    public static final Creator<RatingsDTO> CREATOR = new Creator<RatingsDTO>() {
        @Override
        public RatingsDTO createFromParcel(Parcel in) {
            return new RatingsDTO(in);
        }

        @Override
        public RatingsDTO[] newArray(int size) {
            return new RatingsDTO[size];
        }
    };
    /**
     * Scores are plain floats with no range check here; unset ones stay 0.
     */
    private float overall;
    private float ambiance;
    private float food;
    private float price;
    private float services;
    private boolean willRevisit;
    private String reviewDetail;
    private String reviewTitle;
    /**
     * modified and created are set only through their setters or a Parcel, never by the
     * constructors or setRatingsDTO.
     */
    private String modified;
    private String created;

    public RatingsDTO() {
    }

    /**
     * Leaves modified and created null.
     */
    public RatingsDTO(float overall, float ambiance, float food, float price, float services, boolean willRevisit, String reviewDetail, String reviewTitle) {
        this.overall = overall;
        this.ambiance = ambiance;
        this.food = food;
        this.price = price;
        this.services = services;
        this.willRevisit = willRevisit;
        this.reviewDetail = reviewDetail;
        this.reviewTitle = reviewTitle;
    }

    /**
     * Must read in writeToParcel's order. overall comes fifth, after services, rather than first
     * as it is declared.
     */
    protected RatingsDTO(Parcel in) {
        ambiance = in.readFloat();
        food = in.readFloat();
        price = in.readFloat();
        services = in.readFloat();
        overall = in.readFloat();
        reviewDetail = in.readString();
        reviewTitle = in.readString();
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        willRevisit = in.readByte() != 0;
        modified = in.readString();
        created = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getAmbiance() {
        return ambiance;
    }

    public String getCreated() {
        return created;
    }

    public float getFood() {
        return food;
    }

    public String getModified() {
        return modified;
    }

    public float getOverall() {
        return overall;
    }

    public float getPrice() {
        return price;
    }

    public String getReviewDetail() {
        return reviewDetail;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public float getServices() {
        return services;
    }

    public boolean isWillRevisit() {
        return willRevisit;
    }

    public void setAmbiance(float ambiance) {
        this.ambiance = ambiance;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setFood(float food) {
        this.food = food;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setOverall(float overall) {
        this.overall = overall;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * Copies another instance field by field, except modified and created, which keep this
     * object's values. A null argument throws NullPointerException on the first access.
     */
    public void setRatingsDTO(RatingsDTO ratingsDTO) {
        this.overall = ratingsDTO.overall;
        this.ambiance = ratingsDTO.ambiance;
        this.food = ratingsDTO.food;
        this.price = ratingsDTO.price;
        this.services = ratingsDTO.services;
        this.willRevisit = ratingsDTO.willRevisit;
        this.reviewDetail = ratingsDTO.reviewDetail;
        this.reviewTitle = ratingsDTO.reviewTitle;
    }

    public void setReviewDetail(String reviewDetail) {
        this.reviewDetail = reviewDetail;
    }

    public void setReviewTitle(String reviewTitle) {
        this.reviewTitle = reviewTitle;
    }

    public void setServices(float services) {
        this.services = services;
    }

    public void setWillRevisit(boolean willRevisit) {
        this.willRevisit = willRevisit;
    }

    /**
     * Multi-line text dump. overall is not included, and the text fields have no space after their
     * colons.
     */
    @Override
    public String toString() {
        return "Ambiance: " + ambiance + "\n"
                + "Food: " + food + "\n"
                + "Price: " + price + "\n"
                + "Services: " + services + "\n"
                + "Revisit: " + willRevisit + "\n"
                + "Title:" + reviewTitle + "\n"
                + "Review:" + reviewDetail + "\n"
                + "Created:" + created + "\n"
                + "Modified:" + modified + "\n";
    }

    /**
     * This order defines the Parcel layout, so any change here needs the same change in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(ambiance);
        dest.writeFloat(food);
        dest.writeFloat(price);
        dest.writeFloat(services);
        dest.writeFloat(overall);
        dest.writeString(reviewDetail);
        dest.writeString(reviewTitle);
        // The boolean is stored as a byte: 1 for true, 0 for false.
        dest.writeByte((byte) (willRevisit ? 1 : 0));
        dest.writeString(modified);
        dest.writeString(created);
    }
}
