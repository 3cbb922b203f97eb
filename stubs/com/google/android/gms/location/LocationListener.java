// Stand-in for Google Play services' com.google.android.gms.location.LocationListener, written for this project: receives the fixes a LocationClient delivers.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates requested with
 * {@link LocationClient#requestLocationUpdates(LocationRequest, LocationListener)}.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
