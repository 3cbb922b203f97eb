/*
 * Fetches reviews in two modes chosen by constructor: the business constructor serves
 * fetchBusinessReviews, which posts code 611 for a business's reviews and parses each entry as a
 * user review, and the user constructor serves fetchUserReviews, which gets code 612 for one
 * user's ratings and parses each as a business review. Both fetch methods catch JSON and IO errors
 * and return null on failure, non-success status or missing data. reviewCount is shared state
 * filled as a side effect of parsing user reviews.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.model.dto.ReviewDTO;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestReviews extends PaginatedRequest {
	private String businessId;
    private String userId;
	private int pageSize;
    /**
     * Last positive count seen while parsing user reviews; stays 0 until then.
     */
    private int reviewCount;
	/**
	 * When true, the page number is left out of the 611 request.
	 */
	private boolean unpaged;

    public RequestReviews(String userId) {
        this.userId = userId;
    }

	public RequestReviews(String businessId, int pageSize, boolean unpaged) {
		this.businessId = businessId;
		this.pageSize = pageSize;
		this.unpaged = unpaged;
	}

	@Override
	public String buildUrl(int requestCode) {
		String url = null;
		switch (requestCode) {
        case 612:
            url = "https://api.listings.example/apiv3_1/ratings";
            break;
		case 611:
			url = "https://api.listings.example/apiv3_1/review";
			break;

		default:
			break;
		}
		return url;
	}

	@Override
	public Params buildParams(int requestCode) {
		Params params = null;
		switch (requestCode) {
        case 612:
            params = new Params();
            params.add("user_id", userId);
            break;
		case 611:
			params = new Params();
			params.add("business_id", businessId);
			if(!unpaged)
				params.add("page", String.valueOf(getPage()));
			break;
		default:
			break;
		}
		return params;
	}

	public List<ReviewDTO> fetchBusinessReviews() {
		setRequestCode(611);
		// Needs an auth token from setAuthToken first, or post returns null and this method
		// returns null.
		try {
			JSONObject json = post();
			// getString throws JSONException when status is absent; the catch below turns that
			// into a null result.
			if (json != null && json.getString("status").equals(
					"success")) {
				AppLog.log("Reviews JSON: " + json);
				if (json.has("data")) {
					JSONArray reviewArray = json.getJSONArray("data");
					int count = reviewArray.length();
					// An empty data array yields an empty list, not null.
					List<ReviewDTO> reviews = new ArrayList<ReviewDTO>(count);
					for(int i = 0; i < count; i++) {
						reviews.add(parseUserReview(reviewArray.getJSONObject(i)));
					}

					return reviews;
				}
			} else if (json != null && !json.getString("status").equals(
					"success")) {
				AppLog.log("Reviews JSON: " + json);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Uses get, so the user id travels in the query string built by buildFullUrl.
     */
    public List<ReviewDTO> fetchUserReviews() {
        setRequestCode(612);
        try {
            JSONObject json = get();
            if (json != null && json.getString("status").equals(
                    "success")) {
                AppLog.log("Reviews JSON: " + json);
                if (json.has("data")) {
                    JSONArray reviewArray = json.getJSONArray("data");
                    int count = reviewArray.length();
                    List<ReviewDTO> reviews = new ArrayList<ReviewDTO>(count);
                    for(int i = 0; i < count; i++) {
                        reviews.add(parseBusinessReview(reviewArray.getJSONObject(i)));
                    }

                    return reviews;
                }
            } else if (json != null && !json.getString("status").equals(
                    "success")) {
                AppLog.log("Reviews JSON: " + json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private ReviewDTO parseBusinessReview(JSONObject businessReviewJson) throws JSONException {
        ReviewDTO review = new ReviewDTO();
        review.setCreated(businessReviewJson.getString("created"));
        review.setModified(businessReviewJson.getString("modified"));

        String reviewText = businessReviewJson.getString("review");
        // Skips empty text and the literal text "null", so those fields stay unset on the DTO.
        if(reviewText != null && !reviewText.isEmpty() && !reviewText.equals("null"))
            review.setReview(reviewText);

        String reviewTitle = businessReviewJson.getString("review_title");
        if(reviewTitle != null && !reviewTitle.isEmpty() && !reviewTitle.equals("null"))
            review.setTitle(reviewTitle);

        // aggregate_rating is required and is narrowed from double to float.
        review.setRating((float)businessReviewJson.getDouble("aggregate_rating"));

        // optJSONObject lets a review lack a business; when present, the business must have name
        // and logo keys or getString throws.
        JSONObject businessJson = businessReviewJson.optJSONObject("business");
        if(businessJson != null) {
            String businessName = businessJson.getString("name");
            if (businessName != null && !businessName.isEmpty() && !businessName.equals("null"))
                review.setName(businessName);

            String imageUrl = businessJson.getString("logo");
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null"))
                review.setImageUrl(imageUrl);
        }

        return review;
    }

    private ReviewDTO parseUserReview(JSONObject reviewJson) throws JSONException {
		ReviewDTO review = new ReviewDTO();
        String userId = reviewJson.getString("user_id");
        AppLog.log("Got user_id: "+userId);
        review.setUserId(userId);
		review.setCreated(reviewJson.getString("created"));
        review.setFbId(reviewJson.getString("fb_id"));
		review.setModified(reviewJson.getString("modified"));

		String userName = reviewJson.getString("user_name");
		if(userName != null && !userName.isEmpty() && !userName.equals("null"))
			review.setName(userName);

		String reviewText = reviewJson.getString("review");
		if(reviewText != null && !reviewText.isEmpty() && !reviewText.equals("null"))
			review.setReview(reviewText);

		String reviewTitle = reviewJson.getString("title");
		if(reviewTitle != null && !reviewTitle.isEmpty() && !reviewTitle.equals("null"))
			review.setTitle(reviewTitle);

		review.setRating((float)reviewJson.getDouble("aggregate_rating"));

		// count is required; getInt throws JSONException if it is missing or not a number.
		int count = reviewJson.getInt("count");
		review.setCount(count);

        // Only positive counts overwrite reviewCount, so for entries with counts 5 then 0 it stays
        // 5, and with 5 then 7 it becomes 7.
        if(count > 0)
            reviewCount = count;

		return review;
	}

    /**
     * Returns 0 until fetchBusinessReviews has parsed an entry with a positive count.
     */
    public int getReviewCount() {
        return reviewCount;
    }
}
