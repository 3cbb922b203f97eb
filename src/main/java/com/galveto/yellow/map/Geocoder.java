/*
 * Turns one latitude-longitude pair into a readable address on a background thread through an HTTP
 * geocoding request. The constructor copies the pair into fields, and the values passed to execute
 * are ignored. geocodeLocation checks the coordinates and the network, fetches the reply through
 * JSONParser and takes the first result's formatted_address, storing it in address. onPostExecute
 * then runs the optional callback on the main thread only when an address was found, and the
 * callback reads the result through getAddress, so setCallback must be called before execute.
 */
package com.galveto.yellow.map;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to find the location name given the latitude-longitude pair.
 */
public class Geocoder extends AsyncTask<LatLng, Void, String> {

    private final Context context;
    /**
     * NaN marks a missing coordinate; a null LatLng leaves both fields NaN, so no request is made.
     */
    private double lat = Double.NaN;
    private double lng = Double.NaN;

    /**
     * Creates a new geocoder instance.
     *
     * @param context the current context
     * @param latLng  the latitude-longitude pair.
     */
    public Geocoder(Context context, LatLng latLng) {
        this.context = context;
        if (latLng != null) {
            lat = latLng.latitude;
            lng = latLng.longitude;
        } else {
            AppLog.log("GEOCODER LatLng is null");
        }
    }

    private String address;
    /**
     * Takes no arguments, so it has to read the result through getAddress.
     */
    private Runnable callback;

    /**
     * Sets the runnable callback that is executed when the address resolution
     * is done. You can get the resolved address from the variable <code>address</code>
     *
     * @param runnable the Runnable to be executed
     * @return an instance of the same geocoder, so that anonymous calling is possible.
     */
    public Geocoder setCallback(Runnable runnable) {
        this.callback = runnable;
        return this;
    }

    /**
     * @return the resolved address of a location.
     */
    public String getAddress() {
        return address;
    }

    @Override
    protected String doInBackground(LatLng... latLngs) {
        // Runs on a worker thread; the returned string is handed to onPostExecute.
        return geocodeLocation(latLngs);
    }

    /**
     * Resolves the address of the latitude-longitude pair given in the constructor.
     * The passed in values are not used.
     *
     * @param latLngs ignored
     * @return the formatted address, or {@code null} if it couldn't be resolved.
     */
    protected String geocodeLocation(LatLng... latLngs) {
        JSONObject jsonObject;
        String address = null;
        Context applicationContext;
        // If either coordinate is missing, the request is skipped and null is returned.
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                applicationContext = applicationContext.getApplicationContext();
            }
            // With no network the method returns null without trying the request.
            if (applicationContext != null && Utility.isNetworkConnected(applicationContext)) {
                try {
                    jsonObject = fetchGeocodeJson(lat, lng);
                    if (jsonObject != null) {
                        JSONArray results = jsonObject.getJSONArray("results");
                        // An empty results array throws JSONException here, which is caught and
                        // leaves the result null.
                        JSONObject firstResult = results.getJSONObject(0);
                        address = firstResult.getString("formatted_address");
                        // The field is set only on success, so getAddress stays null after any
                        // failure.
                        this.address = address;
                        return address;
                    }
                } catch (JSONException e) {
                    // Exceptions are printed and swallowed; the caller only sees a null result.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return address;
    }

    /**
     * Requests the geocoding result for the given coordinates.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the JSON response of the geocoding service.
     */
    public JSONObject fetchGeocodeJson(Double latitude, Double longitude) throws IOException, JSONException {
        // The doubles are appended in Double.toString form, e.g. 6.5 and -1.25 give
        // latlng=6.5,-1.25.
        String reqUrl = "http://maps.google.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude
                + "&sensor=true";
        return JSONParser.getJson(reqUrl);
    }

    @Override
    protected void onPostExecute(String string) {
        // Runs on the main thread, so the callback may update views.
        onAddressResolved(string);
    }

    /**
     * Runs the callback if an address was resolved.
     *
     * @param address the resolved address, or {@code null}
     */
    protected void onAddressResolved(String address) {
        // A null result skips the callback, so callers get no signal when resolution fails.
        if (address != null) {
            AppLog.log("Formatted address: " + this.address);
            if (this.callback != null) {
                this.callback.run();//executes the callback set for the geocoder
            }
        }
    }
}
