// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.MapsInitializer, written for this project: the maps stand-ins need no set-up, so initializing always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Prepares the maps API before CameraUpdateFactory and BitmapDescriptorFactory are used.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * @param context the calling context
     * @return {@link ConnectionResult#SUCCESS}
     */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        // Always SUCCESS here, unlike the real call, which can report that Google Play services
        // are missing.
        return ConnectionResult.SUCCESS;
    }
}
