/*
 * Sends a check-in (code 301, POST) or lists a user's check-ins (code 311, GET) against the same
 * endpoint. The class never sets a request code or auth token itself, so the caller must call
 * setRequestCode and setAuthToken before post or get.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.net.Params;
import com.galveto.yellow.util.AppLog;

public class RequestCheckin extends Request {
	private String postId;
	private String fbPlaceId;
	private String userId;
	private String businessId;

	public RequestCheckin(String userId, String fbPlaceId, String businessId,
                          String postId) {
		this.userId = userId;
		this.fbPlaceId = fbPlaceId;
		this.businessId = businessId;
		this.postId = postId;
	}

    @Override
    public String buildUrl(int requestCode) {
        String url = null;

        switch(requestCode) {
            case 301:
                url = "https://api.listings.example/apiv3_1/checkins";
                break;
            case 311:
                url = "https://api.listings.example/apiv3_1/checkins";
                break;
            default:
                break;
        }

        return url;
    }

	/**
	 * All four ids must be non-empty for a check-in to be built.
	 */
	private boolean hasPostParams() {
		if (postId == null || postId.isEmpty() || fbPlaceId == null
				|| fbPlaceId.isEmpty() || userId == null || userId.isEmpty()
				|| businessId == null || businessId.isEmpty())
			return false;

		return true;
	}

	/**
	 * Only the user id is needed for listing.
	 */
	private boolean hasGetParams() {
		if (userId == null || userId.isEmpty())
			return false;

		return true;
	}

    @Override
    public Params buildParams(int requestCode) {
        Params params = null;
        // When required fields are missing, params stays null, so the base validity check stops
        // post or get from sending and they return null.
        if (requestCode == 301) {
            if (hasPostParams()) {
                params = new Params();
                params.add("post_id", postId);
                params.add("fb_place_id", fbPlaceId);
                params.add("user_id", userId);
                params.add("business_id", businessId);
            } else {
                AppLog.log("Validate params (POST) : " + params);
            }
        }
        if (requestCode == 311) {
            if (hasGetParams()) {
                params = new Params();
                params.add("user_id", userId);
            } else {
                AppLog.log("Validate params (GET) : " + params);
            }
        }

        return params;
    }
}
