/*
 * Builds the request parameters and URL for two numeric actions on a user's account: one fetches
 * the user's details and one updates the profile. Callers pass the same action code to buildParams
 * and to buildUrl. For the profile update, setUser must be called first, because every profile
 * field is read from the stored user.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.model.dto.UserDTO;
import com.galveto.yellow.net.Params;

public class RequestUserDetails extends Request {
    private static final String URL_USER_DETAILS = "https://api.listings.example/apiv3_1/userdetails";

    private static final String URL_USER_UPDATE = "https://api.listings.example/apiv3_1/profile";
    private final String userId;

    public void setUser(UserDTO user) {
        this.user = user;
    }

    private UserDTO user;

    public RequestUserDetails(String userId) {
        this.userId = userId;
    }

    @Override
    public Params buildParams(int action) {
        // For any other action code the Params stays empty, and buildUrl returns null for it.
        Params p = new Params();

        // 1231231: retrieve user details
        if (action == 1231231 && userId != null) {
            p.add("user_id", userId);
        }

        // 2321331: update user profile
        if (action == 2321331) {
            if (userId != null) {
                p.add("user_id", userId);
            }

            // Needs an earlier setUser call with a user whose getCity() is set.
            p.add("firstname", user.getFirstName());
            p.add("lastname", user.getLastName());
            p.add("username", user.getUserName());
            p.add("email", user.getEmail());
            p.add("phone", user.getPhone());
            p.add("gender", user.getGender());
            p.add("description", user.getDescription());
            p.add("city_id", user.getCity().getId());

        }

        return p;
    }

    @Override
    public String buildUrl(int action) {
        String url = null;
        switch (action) {
            case 1231231:
                url = URL_USER_DETAILS;
                break;
            case 2321331:
                url = URL_USER_UPDATE;
                break;
        }

        return url;
    }

}
