/*
 * Reads and writes a user's favourites on businesses. It is built with an auth token, user and
 * business ids are set through chained setters, and requestFavouritesJson or submitFavourite set a
 * request code (110 list, 101 submit) before running the base get or post; buildUrl and
 * buildParams map the code to endpoint and fields.
 */
package com.galveto.yellow.net.request;

import android.content.Context;

import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFavourite extends Request{
    private boolean wished;
    private String userId;
    private String businessId;


    /**
     * Private so outside code must supply an auth token.
     */
    private RequestFavourite() {
    }

    public RequestFavourite(String authToken) {
        setAuthToken(authToken);
    }


    public RequestFavourite setWished(boolean wished) {
        this.wished = wished;
        return this;
    }

    public RequestFavourite setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public JSONObject requestFavouritesJson() throws IOException, JSONException {
        setRequestCode(110);
        return get();
    }

    /**
     * Code 101 posts is_wished, user_id and business_id to the postfavorites endpoint, while
     * listing reads the favorites endpoint.
     */
    public JSONObject submitFavourite() throws IOException, JSONException {
        setRequestCode(101);
        return post();
    }

    public RequestFavourite setBusinessId(String businessId) {
        this.businessId = businessId;
        return this;
    }

    /**
     * Keeps only entries whose is_wished text is "1", parses the nested business object into a
     * BusinessDTO and sorts the list by distance. A statusCode of 401 is only logged and parsing
     * still continues. Returns null for a null response or one without data, and an empty list
     * when nothing is marked.
     */
    public List<BusinessDTO> fetchFavourites(Context context) throws IOException, JSONException {
        JSONObject json = requestFavouritesJson();
        // Logs whenever a statusCode key is present, whatever its value.
        if(json != null && json.has("statusCode")) {
            AppLog.log("Got wishlists!");
            if (json.getString("statusCode").equals("401")) {
                AppLog.log("Bad status code.");
            }
        }
        if(json != null && json.has("data")) {
            AppLog.log("Got wishlists!");
            JSONArray businessesJson = json.getJSONArray("data");
            int count = businessesJson.length();
            BusinessDatasource dataSource = new BusinessDatasource(context);
            List<BusinessDTO> businesses = new ArrayList<BusinessDTO>();
            for(int i = 0; i < count; i++) {
                // Elements must be JSON objects holding is_wished and business; a missing key
                // throws JSONException out of this method.
                JSONObject businessJson = (JSONObject)businessesJson.get(i);
                if(businessJson.getString("is_wished").equals("1")) {
                    String businessString = businessJson.getJSONObject("business").toString();
                    BusinessDTO currentBusiness = SyncUtils.parseDto(businessString, BusinessDTO.class);
                    businesses.add(currentBusiness);
                }
            }
            Utility.sortByDistance(businesses);
            return businesses;
        }

        return null;
    }

    @Override
    public String buildUrl(int requestCode) {
        String url = null;
        switch(requestCode) {
            case 110:
                url = "https://api.listings.example/apiv3_1/favorites";
                break;
            case 101:
                url = "https://api.listings.example/apiv3_1/postfavorites";
                break;
            case 111:
                url = "https://api.listings.example/apiv3_1/businessdetails";
                break;
            default:
                break;
        }

        return url;
    }

    @Override
    public  Params buildParams(int requestCode) {
        // Stays null for an unknown code, so the base validity check refuses to send.
        Params params = null;
        AppLog.log("Making params.");
        switch(requestCode) {

            case 110:
                params = new Params();
                params.add("user_id", userId);
                break;
            case 101:
                // true is sent as "1" and false as "0", matching the text fetchFavourites filters
                // on.
                String wishedValue = String.valueOf(wished?1:0);
                params = new Params();
                params.add("is_wished", wishedValue);
                params.add("user_id", userId);
                params.add("business_id", businessId);
                break;
            case 111:
                params = new  Params();
                params.add("user_id", userId);
                params.add("business_id", businessId);
                break;
            default:
                break;
        }
        if(params != null) {
            AppLog.log("Generated params: ");
            AppLog.log(params.toString());
        } else
            AppLog.log("No params made.");

        return  params;
    }
}
