/*
 * Submits a user's rating of a business as a POST to the ratings endpoint under code 211. Callers
 * chain setters for ids and a RatingsDTO, set an auth token via setAuthToken, then call
 * submitRatings.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.net.Params;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestRatings extends Request {
	String businessId;
	String userId;
	String fbPostId;
	/**
	 * Optional; when null, no score fields are sent.
	 */
	RatingsDTO ratings;

	public RequestRatings setFbPostId(String fbPostId) {
		this.fbPostId = fbPostId;
		return this;
	}

	public RequestRatings setBusinessId(String businessId) {
		this.businessId = businessId;
		return this;
	}

	public RequestRatings setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public JSONObject submitRatings() throws IOException, JSONException {
		setRequestCode(211);
		return post();
	}

	public RatingsDTO getRatings() {
		return ratings;
	}

	public RequestRatings setRatings(RatingsDTO ratings) {
		this.ratings = ratings;
		return this;
	}

	@Override
	public String buildUrl(int requestCode) {
		String url = null;
		switch (requestCode) {
		case 211:
			url = "https://api.listings.example/apiv3_1/postratings";
			break;
		default:
			break;
		}

		return url;
	}

	@Override
	public  Params buildParams(int requestCode) {
		// Any code other than 211 leaves params null, so post returns null without sending.
		Params params = null;
		switch (requestCode) {
		case 211:
			params = new Params();
			params.add("user_id", userId);
			params.add("business_id", businessId);
			if(fbPostId != null)
				params.add("fb_post_id", fbPostId);
			addRatingParams(params);
			break;
		}

		return params;
	}
	
	/**
	 * Copies the score fields as their String.valueOf text, sends will_revisit as "1" or "0", and
	 * adds review text and title only when non-empty. With no RatingsDTO set, only the id fields
	 * are posted.
	 */
	private void addRatingParams(Params params) {
		if (ratings != null) {
			params.add("aggregate_rating", String.valueOf(ratings.getOverall()));
			params.add("ambiance", String.valueOf(ratings.getAmbiance()));
			params.add("food", String.valueOf(ratings.getFood()));
			params.add("price", String.valueOf(ratings.getPrice()));
			params.add("service", String.valueOf(ratings.getServices()));
			params.add("will_revisit", ratings.isWillRevisit() ? "1" : "0");
			String review = ratings.getReviewDetail();
			if (review != null && !review.isEmpty())
				params.add("review", review);
			String reviewTitle = ratings.getReviewTitle();
			if (reviewTitle != null && !reviewTitle.isEmpty())
				params.add("review_title", reviewTitle);
		}
	}
}
