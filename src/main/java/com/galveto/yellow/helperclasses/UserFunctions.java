/*
 * Sends the app's authentication and account requests to the directory server and returns the
 * parsed replies. requestAccessToken talks to the token endpoint directly over HttpURLConnection
 * with a Basic authorization header and a form body, and returns only the access_token field. The
 * other methods fill a Params form and hand it to JSONParser.getJson, passing an auth token where
 * the endpoint takes one, then log the reply. login and register read their fields from a UserDTO
 * and add the device id from SharedPreferencesHelper; suggestBusiness and getDealCoupon are
 * instance methods, while the rest are static.
 */
package com.galveto.yellow.helperclasses;

import android.util.Base64;

import com.galveto.yellow.model.dto.SuggestedBusinessDTO;
import com.galveto.yellow.model.dto.UserDTO;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.util.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the API for all the user related functions like, OAuth,
 * login, sign up etc.
 */
public class UserFunctions {

    /**
     * Requests the access token from the server using the
     * client credentials grant.
     *
     * @param clientId     - the client id to be used
     * @param clientSecret - not used
     * @param userSecret   - not used
     * @return a valid access token from the server or <code>null</code>
     * if the response holds no access token.
     * @throws IOException
     */
    public static String requestAccessToken(String clientId, String clientSecret, String userSecret) throws IOException {
        String authorizationUrl = "https://api.directory.example/oauth/token";
        // JSONParser.serverUrl turns the address string into the URL that the connection is opened
        // from.
        URL url = JSONParser.serverUrl(authorizationUrl);//Build the obj
        // The Basic credentials pair the client id with a fixed secret string, joined by the colon
        // that the Basic scheme requires.
        String authString = clientId + ":CLIENT_SECRET";
        // NO_WRAP keeps the encoded text on one line; the default Android Base64 flags insert line
        // breaks, which would break the header value.
        String authStringEnc = Base64.encodeToString(authString.getBytes("UTF-8"), Base64.NO_WRAP);//encode basic auth string

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");//set the request method.
        // Must be set before getOutputStream, otherwise HttpURLConnection refuses to open a
        // request body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

        // Getting the output stream connects, so the method and headers must already be set, since
        // they can't be changed after connecting.
        OutputStream os = conn.getOutputStream(); //Write params to the connection output stream
        Params postDataParams = new Params();
        postDataParams.add("grant_type", "client_credentials");

        if (os != null) { //Write the request body
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is whatever Params.toString produces for its single grant_type entry.
            writer.write(postDataParams.toString());
            writer.flush();
            // Closing the writer also closes os underneath it, so the os.close that follows has
            // nothing left to do.
            writer.close();
            os.close();
        }

        // getInputStream throws IOException for an error status such as 401, so a rejected request
        // reaches the caller as an exception, not as a null token.
        InputStream is = conn.getInputStream();// get the server's response
        // Each line is appended without its line break, which JSON parsing does not need.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append("" + line);
        }
        is.close();
        String result = sb.toString();

        JSONObject json;
        String token = null;
        try {
            json = new JSONObject(result);
            // A valid JSON reply that has no access_token, such as an error object, yields null in
            // the same way a parse failure does.
            token = (json.has("access_token")) ? json.getString("access_token") : null;
        } catch (JSONException e) {
            // Parse errors are logged and swallowed, leaving token null.
            AppLog.logTagged("JSON Parser", "Error parsing data " + e.toString());
        }
        return token;
    }

    /**
     * Logs the user with the provided email and password into the
     * application.
     *
     * @param user the user to be used for login
     * @return JSON response from server after the login.
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject login(UserDTO user) throws IOException, JSONException {

        // Parameters are added in a fixed order under the "login" tag; the password sent is the
        // value getEncryptedPassword returns.
        Params params = new Params();
        params.add("tag", "login");
        params.add("email", user.getEmail());
        params.add("password", user.getEncryptedPassword());
        params.add("gcm_id", user.getRegid());
        params.add("users_current_lat", user.getUsersCurrentLat());
        params.add("users_current_lon", user.getUsersCurrentLon());
        params.add("app_version", user.getAppVersion());
        // The device id comes from SharedPreferencesHelper and not from the UserDTO.
        params.add("device_id", SharedPreferencesHelper.getUniqueId());
        // Sent without an auth token, unlike suggestBusiness and getDealCoupon.
        JSONObject json = JSONParser.getJson("https://api.directory.example/apiv3_1/login", params);
        AppLog.log("JSON: " + json);
        return json;
    }

    /**
     * Registers a new user with the provided information into the application.
     *
     * @param user the user to be used for registration
     * @return JSON response from server after the registration of the user is done.
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject register(UserDTO user, String jsonBody) throws IOException, JSONException {
        // Sends the same fields as login plus the first and last name, under the "register" tag
        // and to the users endpoint.
        Params params = new Params();
        params.add("tag", "register");
        params.add("firstname", user.getFirstName());
        params.add("lastname", user.getLastName());
        params.add("email", user.getEmail());
        params.add("password", user.getEncryptedPassword());
        params.add("gcm_id", user.getRegid());
        params.add("users_current_lat", user.getUsersCurrentLat());
        params.add("users_current_lon", user.getUsersCurrentLon());
        params.add("app_version", user.getAppVersion());
        params.add("device_id", SharedPreferencesHelper.getUniqueId());

        // returns JSON object
        JSONObject json = JSONParser.getJson("https://api.directory.example/apiv3_1/users", params);
        AppLog.log("JSON: " + json);
        return json;
    }

    /**
     * Sends the suggestion to the server to add a new business with the given
     * data.
     *
     * @param suggestedBusiness the suggested business
     * @return a {@link org.json.JSONObject} representation of the response from the server
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject suggestBusiness(SuggestedBusinessDTO suggestedBusiness, String authToken) throws IOException, JSONException {
        // Built the same way as login, with the "suggest_business" tag and one entry per DTO
        // field, each passed as the DTO returns it.
        Params params = new Params();
        params.add("tag", "suggest_business");
        params.add("name", suggestedBusiness.getName());
        params.add("location", suggestedBusiness.getLocation());
        params.add("latitude", suggestedBusiness.getLatitude());
        params.add("longitude", suggestedBusiness.getLongitude());
        params.add("phone", suggestedBusiness.getPhone());
        params.add("email", suggestedBusiness.getEmail());
        params.add("website", suggestedBusiness.getWebsite());
        params.add("facebookUrl", suggestedBusiness.getFacebookUrl());
        params.add("contactPerson", suggestedBusiness.getContactPerson());

        // This getJson overload also takes the caller's authToken, which login and register don't
        // send.
        JSONObject json = JSONParser.getJson("https://api.directory.example/apiv3_1/suggest_business", params, authToken);

        // log output for debugging purpose
        AppLog.log("SUGGEST A BUSINESS params:: " + params);
        AppLog.log("JSON: " + json);
        return json;
    }

    /**
     * Loads the coupon code for the given user if the
     * deal is actually valid.
     *
     * @param dealId the id for the deal whose coupon code needs to be loaded.
     * @param userId the id of the user for which the coupon code needs to be loaded.
     * @return the {@link org.json.JSONObject} for the coupon if available.
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject getDealCoupon(String dealId, String userId, String authToken) throws IOException, JSONException {
        // Only the deal and user ids are sent, with no "tag" entry, unlike the other form posts
        // here.
        Params params = new Params();
        params.add("deal_id", dealId);
        params.add("user_id", userId);

        // The reply is returned unchecked; the coupon data or any refusal is left for the caller
        // to read from the JSON.
        JSONObject json = JSONParser.getJson("https://api.directory.example/apiv3_1/get_deal_coupon", params, authToken);

        // log output for debugging purpose
        AppLog.log("GET DEAL COUPON params:: " + params);
        AppLog.log("JSON: " + json);
        return json;
    }
}
