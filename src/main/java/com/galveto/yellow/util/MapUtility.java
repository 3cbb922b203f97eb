/*
 * Rebuilds the user's last stored position as a LatLng from shared preferences. Each missing
 * coordinate falls back to 0.0, so nothing stored gives (0.0, 0.0).
 */
package com.galveto.yellow.util;

import com.google.android.gms.maps.model.LatLng;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;

public class MapUtility {

    public static LatLng getCurrentLocation() {
        Double currentLocationLat = SharedPreferencesHelper.
                getDouble("users_current_lat", Double.valueOf(0.0));
        Double currentLocationLng = SharedPreferencesHelper.
                getDouble("users_current_lon", Double.valueOf(0.0));
        LatLng currentLocation = new LatLng(currentLocationLat, currentLocationLng);

        return currentLocation;
    }
}
