/*
 * Maps the signed-in user's profile, current city and access token onto fixed preference keys and
 * reads them back, leaving all storage to SharedPreferencesHelper. String fields are written in
 * batches through saveAll, while the city coordinates go through putDouble one at a time. Every
 * getter supplies an empty string or 0.0 as its default, so a key that was never set reads the
 * same as one that was cleared. saveUser also writes the user's city, and clearUser blanks the
 * user keys with empty strings instead of removing them.
 */
package com.galveto.yellow.helperclasses;

import android.content.SharedPreferences;

import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.model.dto.UserDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class to manage all sharedpreferences.
 * Defines API to save and retrieve user, token
 * etc.
 */
public class SharedPreferencesManager {

    /**
     * @param listener the {@link android.content.SharedPreferences.OnSharedPreferenceChangeListener }
     *                 interface to be registered
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The preferences object holds its listeners weakly, so the caller must keep its own
        // reference or the callbacks can stop without notice.
        SharedPreferencesHelper.getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * @param listener the {@link android.content.SharedPreferences.OnSharedPreferenceChangeListener }
     *                 interface to be unregistered.
     */
    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Pass the same instance that was registered; unregistering a listener that was never
        // added has no effect.
        SharedPreferencesHelper.getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Saves a valid user to SharedPreferences
     *
     * @param user - the user to be saved.
     */
    public static void saveUser(UserDTO user) {
        // All string fields are collected into one list so they reach
        // SharedPreferencesHelper.saveAll in a single call.
        List<NameValuePair> data = new ArrayList<>();
        String firstName = user.getFirstName();
        data.add(new BasicNameValuePair("firstName", firstName));
        String lastName = user.getLastName();
        data.add(new BasicNameValuePair("lastName", lastName));

        // The combined name is stored under its own key; a null part is concatenated as the text
        // "null", e.g. first "Ana" with a null last name gives "Ana null".
        data.add(new BasicNameValuePair("name", firstName + " " + lastName));

        data.add(new BasicNameValuePair("email", user.getEmail()));
        data.add(new BasicNameValuePair("id", user.getId()));
        data.add(new BasicNameValuePair("fbId", user.getFacebookId()));
        CityDTO userCurrentCity = user.getCity();
        // A null city makes saveCity store an empty id and name and 0.0 coordinates, so the
        // previous user's city is overwritten either way.
        saveCity(userCurrentCity);
        SharedPreferencesHelper.saveAll(data);
    }

    /**
     * Removes the user data from the shared preference.
     */
    public static void clearUser() {
        // Each key is overwritten with an empty string, which the getters' empty defaults read the
        // same as never set. The token, current_city_name and the stored city coordinates are left
        // in place.
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("name", ""));
        data.add(new BasicNameValuePair("firstName", ""));
        data.add(new BasicNameValuePair("lastName", ""));
        data.add(new BasicNameValuePair("fbId", ""));
        data.add(new BasicNameValuePair("email", ""));
        data.add(new BasicNameValuePair("username", ""));
        data.add(new BasicNameValuePair("id", ""));
        data.add(new BasicNameValuePair("current_city_id", ""));
        SharedPreferencesHelper.saveAll(data);
    }

    /**
     * Saves the city to shared preference
     *
     * @param city - the city to be saved.
     * @return true if saving was successful, false otherwise.
     */
    public static boolean saveCity(CityDTO city) {
        // A null city still writes all four keys, so stale values from an earlier city are
        // replaced.
        if (city == null) {
            city = new CityDTO("", "", 0.0, 0.0);// if city is null, save an empty default city
        }
        List<NameValuePair> data = new ArrayList<>(2);
        data.add(new BasicNameValuePair("current_city_id", city.getId()));
        data.add(new BasicNameValuePair("current_city_name", city.getName()));
        // The coordinates are written separately from the two strings, so the returned value
        // reflects only the id and name write.
        SharedPreferencesHelper.putDouble("current_city_default_lat", city.getLatitude());
        SharedPreferencesHelper.putDouble("current_city_default_lng", city.getLongitude());
        return SharedPreferencesHelper.saveAll(data);
    }

    /**
     * @param token - the access token to be saved.
     */
    public static void saveToken(String token) {
        // Kept under a key apart from the user fields, so clearUser leaves the token in place.
        SharedPreferencesHelper.putString("yellow_token", token);
    }

    /**
     * @return the token associated with the logged in user or
     * empty string if no user is logged in.
     */
    public static String getToken() {
        return SharedPreferencesHelper.getString("yellow_token", "");
    }

    /**
     * @return the last name of the logged in user or empty
     * string if no user is logged in.
     */
    public static String getLastName() {
        return SharedPreferencesHelper.getString("lastName", "");
    }

    /**
     * @return the full name of the logged in user or empty string
     * if no user is logged in.
     */
    public static String getFullName() {
        // Built from the separate first and last name keys, not the stored "name" key; with
        // neither set it returns a single space instead of an empty string.
        return getFirstName() + " " + getLastName();
    }

    /**
     * @return the email address of the logged in user or empty
     * string if no user is logged in.
     */
    public static String getContactEmail() {
        // Reads the same "email" key as getEmail.
        return SharedPreferencesHelper.getString("email", "");
    }

    /**
     * @return the facebook ID of the logged in user or empty
     * string if no user is logged in.
     */
    public static String getFacebookId() {
        return SharedPreferencesHelper.getString("fbId", "");
    }

    /**
     * @return the first name of the logged in user or empty
     * string if no user is logged in.
     */
    public static String getFirstName() {
        return SharedPreferencesHelper.getString("firstName", "");
    }

    /**
     * @return the email address of the logged in user or empty
     * string if no user is logged in.
     */
    public static String getEmail() {
        return SharedPreferencesHelper.getString("email", "");
    }

    /**
     * @return the ID of the logged in user or empty string if
     * no user is logged in.
     */
    public static String getUserId() {
        return SharedPreferencesHelper.getString("id", "");
    }

    /**
     * @return the ID of the current city of the logged in user or empty string
     * if no user is logged in.
     */
    public static String getCityId() {
        return SharedPreferencesHelper.getString("current_city_id", "");
    }

    /**
     * @return the name of the current city of the logged in user or empty string
     * if no user is logged in.
     */
    public static String getCityName() {
        return SharedPreferencesHelper.getString("current_city_name", "");
    }

    /**
     * @return the last know latitude of the current city of the logged in user
     * of 0.0 if no user is logged in.
     */
    public static double getCityLatitude() {
        // saveCity also stores 0.0 for a null city, so a 0.0 here can't tell an empty city from
        // one at that coordinate.
        return SharedPreferencesHelper.getDouble("current_city_default_lat", 0.0);
    }

    /**
     * @return the last know longitude of the current city of the logged in user
     * of 0.0 if no user is logged in.
     */
    public static double getCityLongitude() {
        return SharedPreferencesHelper.getDouble("current_city_default_lng", 0.0);
    }

    /**
     * @return the user name of the current logged in user or empty string
     * if no user is logged in.
     */
    public static String getUsername() {
        // saveUser never writes "username"; the only write here is the blank from clearUser.
        return SharedPreferencesHelper.getString("username", "");
    }

    /**
     * @return the description of the current logged in user or empty string
     * if no user is logged in.
     */
    public static String getDescription() {
        // The "description", "phone" and "gender" keys are neither written nor cleared by any
        // method in this class.
        return SharedPreferencesHelper.getString("description", "");
    }

    /**
     * @return the phone number of the current logged in user or empty string
     * if no user is logged in.
     */
    public static String getPhone() {
        return SharedPreferencesHelper.getString("phone", "");
    }

    /**
     * @return the gender of the current logged in user or empty string
     * if no user is logged in.
     */
    public static String getGender() {
        return SharedPreferencesHelper.getString("gender", "");
    }
}
