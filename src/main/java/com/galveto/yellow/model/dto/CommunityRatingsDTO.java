/*
 * Plain holder pairing an average community rating with the number of raters behind it; the
 * no-argument constructor leaves both at 0, and nothing here checks or relates the two values.
 */
package com.galveto.yellow.model.dto;

public class CommunityRatingsDTO {
    private float communityRatings;
    private int numberOfRaters;

    public CommunityRatingsDTO() {
    }

    public CommunityRatingsDTO(float communityRatings, int numberOfRaters) {
        this.communityRatings = communityRatings;
        this.numberOfRaters = numberOfRaters;
    }

    public float getCommunityRatings() {
        return communityRatings;
    }

    public void setCommunityRatings(float communityRatings) {
        this.communityRatings = communityRatings;
    }

    public int getNumberOfRaters() {
        return numberOfRaters;
    }

    public void setNumberOfRaters(int numberOfRaters) {
        this.numberOfRaters = numberOfRaters;
    }
}
