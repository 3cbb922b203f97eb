/*
 * Runs the Facebook sign-in in the background. doInBackground waits for the Facebook profile,
 * posts it to the server together with the access token, the GCM id and the location, parses the
 * returned user and asks UserFunctions for an auth token. Only when every step succeeds does
 * onPostExecute, on the main thread, call saveLogin to store the session, the city, the Facebook
 * id and the Android account. The fields profile, userData and authToken carry results from the
 * background step to saveLogin. The listener hears exactly one true or false per run.
 */
package com.galveto.yellow.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.GoogleAnalyticsUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Signs the Facebook user in at the server, which registers the user on the first sign-in, and
 * then does what the e-mail login does: it gets an auth token, adds the Android account with it
 * and stores the session and the current city. The listener hears whether it worked.
 */
public class FacebookRegistrationOps extends AsyncTask<Void, Void, Boolean> {

    private static final String URL_FACEBOOK_LOGIN = "https://api.directory.example/apiv3_1/facebooklogin";
    /**
     * The same type names the Android account and is passed when the token is requested.
     */
    private static final String ACCOUNT_TYPE = "com.galveto.yellow";

    private final Context context;
    private final SimpleFacebook simpleFacebook;
    private final String fbAccessToken;
    private final String gcmId;
    private final LatLng location;
    private final YellowFbLoginListener loginListener;

    /**
     * Written on the background thread and read by saveLogin on the main thread, after
     * doInBackground has returned.
     */
    private Profile profile;
    private JSONObject userData;
    private String authToken;

    /**
     * Told when the Facebook sign-in at the server has finished.
     */
    public interface YellowFbLoginListener {
        void onLoginStatus(boolean isSuccessful);

        void onEmailConfirmationRequired();
    }

    /**
     * Must be created on the main thread, with the Facebook session open.
     */
    public FacebookRegistrationOps(Activity activity, String fbAccessToken, String gcmId, LatLng location,
                                   YellowFbLoginListener loginListener) {
        // The application context is kept, so the running task holds no reference to the activity.
        this.context = activity.getApplicationContext();
        this.simpleFacebook = SimpleFacebook.getInstance(activity);
        this.fbAccessToken = fbAccessToken;
        this.gcmId = gcmId;
        this.location = location;
        this.loginListener = loginListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            profile = fetchProfile();
            // Without a profile no request is sent, and the listener gets false.
            if (profile == null) {
                AppLog.log("Facebook profile could not be read.");
                return false;
            }

            Params p = new Params();
            p.add("fb_id", profile.getId());
            p.add("fb_access_token", fbAccessToken);
            p.add("email", profile.getEmail());
            p.add("firstname", profile.getFirstName());
            p.add("lastname", profile.getLastName());
            p.add("gcm_id", gcmId);
            // Without a location, both coordinates are passed as null.
            p.add("users_current_lat", (location == null) ? null : Double.toString(location.latitude));
            p.add("users_current_lon", (location == null) ? null : Double.toString(location.longitude));
            JSONObject response = JSONParser.getJson(URL_FACEBOOK_LOGIN, p);
            AppLog.log("JSON: " + response);

            // Any status other than success (case ignored) fails the login, and so does a missing
            // status.
            if (response == null || !response.optString("status").equalsIgnoreCase("success")) {
                return false;
            }
            // "data" may be an object or a JSON-encoded string, as the e-mail login reads it.
            userData = new JSONObject(response.getString("data"));

            // The server id is the client id: a Facebook user may have no e-mail.
            authToken = UserFunctions.requestAccessToken(userData.getString("id"), fbAccessToken, ACCOUNT_TYPE);
            // A null token fails the login even though the server accepted the user.
            return authToken != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loggedIn) {
        super.onPostExecute(loggedIn);
        // Nothing is stored on failure, so a failed attempt leaves the previous session untouched.
        if (loggedIn) {
            saveLogin();
        }
        // Called after saving, so the listener can read the new session right away.
        loginListener.onLoginStatus(loggedIn);
    }

    /**
     * Asks simple-fb for the user's profile and waits for it; null when it fails or takes longer
     * than 30 seconds.
     */
    private Profile fetchProfile() throws InterruptedException {
        // A one-slot array, because the anonymous listener can only capture effectively final
        // locals.
        final Profile[] result = new Profile[1];
        final CountDownLatch done = new CountDownLatch(1);
        simpleFacebook.getProfile(new OnProfileListener() {
            @Override
            public void onComplete(Profile response) {
                result[0] = response;
                // Every outcome counts down, so the waiting thread wakes without sitting through
                // the full timeout.
                done.countDown();
            }

            @Override
            public void onFail(String reason) {
                AppLog.log("Facebook profile failed: " + reason);
                done.countDown();
            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
                done.countDown();
            }
        });
        // The result of await is ignored: after a timeout result[0] is still null, the same as a
        // failure, and a profile that arrives later is never read.
        done.await(30, TimeUnit.SECONDS);
        return result[0];
    }

    /**
     * Stores what LoginAsyncTask and finishLogin store after an e-mail login: the session, the
     * current city and the account with its token. The account keeps the server id as its "id"
     * user data and the Facebook access token as its password, so the token can be renewed.
     */
    private void saveLogin() {
        // optString turns a missing key into empty text instead of throwing.
        String firstname = userData.optString("firstname");
        String lastname = userData.optString("lastname");
        String email = userData.optString("email");
        String id = userData.optString("id");

        SessionManager sessionManager = new SessionManager(context);
        sessionManager.clearSession();
        sessionManager.createLoginSession(firstname, lastname, email, id);
        // The Facebook id names the profile picture the screens show.
        SharedPreferencesHelper.putString("fbId", profile.getId());

        String latitude = userData.optString("current_city_default_latitude");
        String longitude = userData.optString("current_city_default_longitude");
        // A missing coordinate is stored as 0; otherwise the text is parsed as a double.
        SharedPreferencesManager.saveCity(new CityDTO(userData.optString("current_city_id"),
                userData.optString("current_city_name"),
                latitude.isEmpty() ? 0 : Double.parseDouble(latitude),
                longitude.isEmpty() ? 0 : Double.parseDouble(longitude)));

        AccountManager accountManager = AccountManager.get(context);
        // Named by e-mail when the server sends one and by server id otherwise; accounts are
        // matched by this name together with the type.
        Account account = new Account(email.isEmpty() ? id : email, ACCOUNT_TYPE);
        Bundle accountData = new Bundle();
        accountData.putString("id", id);
        if (!accountManager.addAccountExplicitly(account, fbAccessToken, accountData)) {
            // The account exists already: it takes the new password and id.
            accountManager.setPassword(account, fbAccessToken);
            accountManager.setUserData(account, "id", id);
        }
        // The token is stored for this token type whether the account was just added or already
        // existed.
        accountManager.setAuthToken(account, "Full access", authToken);

        // Analytics tracks the sign-in only when there is a server id.
        if (!id.isEmpty()) {
            GoogleAnalyticsUtil.trackSignIn(context, id);
        }
    }
}
