/*
 * Builds business listing, search and detail requests from the request code: 8687687 fetches one
 * business, 442342432 searches by term, and any other code pages through listings with location
 * and city filters.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.net.Params;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBusiness extends PaginatedRequest {
    private String userId;
    private String businessId;

    @Override
    public String buildUrl(int requestCode) {
        if(requestCode == 8687687) {
            return "https://api.listings.example/apiv3_1/businessdetails";
        } else if(requestCode == 442342432) {
            return "https://api.listings.example/apiv3_1/searchbusiness";
        }

        return "https://api.listings.example/apiv3_1/business";
    }

    @Override
    public  Params buildParams(int requestCode) {
        Params params = new Params();
        if(requestCode == 8687687) {
            // The details call reads the business id from the inherited sort key, not from
            // businessId.
            params.add("business_id", getSortKey());
            params.add("user_id", userId);
        } else if(requestCode == 442342432) {
            // For search, the businessId field carries the search term.
            params.add("term", businessId);
            if(userId != null)
                params.add("user_id", userId);
            params.add("page", String.valueOf(getPage()));
            addLocationParams(params);
            addCityParams(params);
        } else {
            params.add("page", String.valueOf(getPage()));
            addLocationParams(params);
            addCityParams(params);
        }

        return params;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public JSONObject fetchBusinessDetails() throws IOException, JSONException {
        // Goes through getRawResponse, so the base validity check is not applied, and parses the
        // raw body as one JSON object; a body that is not an object throws JSONException. An auth
        // token must already be set with setAuthToken.
        setRequestCode(8687687);
        return new JSONObject(getRawResponse());
    }

}
