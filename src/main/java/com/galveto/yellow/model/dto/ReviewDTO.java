/*
 * Holds one review entry with the reviewer's name and ids, the review text and title, a rating, a
 * count and an image link, and passes it between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel move all ten fields in the same order. All of them are strings
 * except rating, a float, and count, an int. The setters are plain assignments except setUserId,
 * which also logs the new value through AppLog.
 */
package com.galveto.yellow.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.galveto.yellow.util.AppLog;

public class ReviewDTO implements Parcelable {
    public static final Creator<ReviewDTO> CREATOR = new Creator<ReviewDTO>() {
        @Override
        public ReviewDTO createFromParcel(Parcel in) {
            return new ReviewDTO(in);
        }

        @Override
        public ReviewDTO[] newArray(int size) {
            return new ReviewDTO[size];
        }
    };
    private String name;
    private String fbId;
    private String modified;
    private String created;
    private String review;
    private String title;
    private String userId;
    /**
     * rating and count are primitives, so they read 0 until set.
     */
    private float rating;
    private int count;
    private String imageUrl;

    public ReviewDTO() {
    }

    /**
     * Order must match writeToParcel: name, fbId, modified, created, review, title, userId,
     * rating, count, imageUrl.
     */
    protected ReviewDTO(Parcel in) {
        name = in.readString();
        fbId = in.readString();
        modified = in.readString();
        created = in.readString();
        review = in.readString();
        title = in.readString();
        userId = in.readString();
        rating = in.readFloat();
        count = in.readInt();
        imageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return count;
    }

    public String getCreated() {
        return created;
    }

    public String getFbId() {
        return fbId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public float getRating() {
        return rating;
    }

    public String getReview() {
        return review;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The Parcel constructor assigns userId directly, so only calls through this setter produce
     * the log line.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        AppLog.log("Set user_id: " + this.userId);
    }

    /**
     * Strings may be null because writeString accepts null. The two primitives follow userId, and
     * imageUrl comes last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fbId);
        dest.writeString(modified);
        dest.writeString(created);
        dest.writeString(review);
        dest.writeString(title);
        dest.writeString(userId);
        dest.writeFloat(rating);
        dest.writeInt(count);
        dest.writeString(imageUrl);
    }
}
