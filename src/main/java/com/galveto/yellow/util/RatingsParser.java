/*
 * Turns ratings service JSON into DTOs and pushes each successful result to the shared
 * RatingsListener singleton. parseRatings handles a user's own rating through parseRatingDetails;
 * parseCommunityRatings handles the community average and user count. Both return null for a null
 * response or a status other than the one they check, and notify listeners only after parsing
 * finishes, so an exception thrown midway notifies nobody.
 */
package com.galveto.yellow.util;

import com.galveto.yellow.model.dto.CommunityRatingsDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.net.RatingsListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingsParser {

    public static RatingsDTO parseRatings(JSONObject serviceResponse)
            throws JSONException {
        RatingsDTO ratingsDTO = null;
        if(serviceResponse != null) {
            // The status match is case-sensitive: this method needs "success", while
            // parseCommunityRatings needs "Success".
            if(serviceResponse.getString("status").equals("success")) {
                ratingsDTO = parseRatingDetails(serviceResponse);
                RatingsListener.getInstance().notifyRatingsUpdated(ratingsDTO);
            }
        }

        return ratingsDTO;
    }


    private static RatingsDTO parseRatingDetails(JSONObject serviceResponse) throws JSONException {
        RatingsDTO ratingsDTO = new RatingsDTO();
        JSONObject dataJson = serviceResponse.getJSONObject("data");
        // Scores arrive as strings; a missing key throws JSONException and a non-numeric value
        // throws NumberFormatException.
        ratingsDTO.setOverall(Float.parseFloat(dataJson.getString("aggregate_rating")));
        ratingsDTO.setAmbiance(Float.parseFloat(dataJson.getString("ambiance")));
        ratingsDTO.setPrice(Float.parseFloat(dataJson.getString("price")));
        ratingsDTO.setFood(Float.parseFloat(dataJson.getString("food")));
        ratingsDTO.setServices(Float.parseFloat(dataJson.getString("service")));

        String willRevisit = dataJson.getString("will_revisit");
        // Only the exact string "1" means true; "0", "true" or anything else gives false.
        if(willRevisit.equals("1"))
            ratingsDTO.setWillRevisit(true);
        else
            ratingsDTO.setWillRevisit(false);

        // These fields are optional and stay unset when absent.
        if(dataJson.has("review"))
            ratingsDTO.setReviewDetail(dataJson.getString("review"));
        if(dataJson.has("review_title"))
            ratingsDTO.setReviewTitle(dataJson.getString("review_title"));
        if(dataJson.has("modified"))
            ratingsDTO.setModified(dataJson.getString("modified"));
        if(dataJson.has("created"))
            ratingsDTO.setCreated(dataJson.getString("created"));

        AppLog.log("Parsed rating:" + ratingsDTO.toString());

        return ratingsDTO;
    }

    public static CommunityRatingsDTO parseCommunityRatings(JSONObject communityRating)
            throws JSONException {
        CommunityRatingsDTO communityRatingsDTO = null;
        if(communityRating != null) {
            if (communityRating.getString("status").equals("Success")) {
                JSONObject data = communityRating.getJSONObject("data");
                float communityRatingValue =
                        Float.parseFloat(data.getString("community_rating"));
                // no_of_user is also sent as a string, so it is parsed with Integer.parseInt.
                int users = Integer.parseInt(data.getString("no_of_user"));
                communityRatingsDTO = new CommunityRatingsDTO(communityRatingValue, users);
                RatingsListener.getInstance().notifyCommunityRatings(communityRatingsDTO);
            }
        }

        return communityRatingsDTO;
    }
}
