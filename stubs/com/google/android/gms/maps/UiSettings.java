// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.UiSettings, written for this project: the map's control and gesture switches, kept (the stand-in map draws no controls).
package com.google.android.gms.maps;

/**
 * The user-interface settings of a {@link GoogleMap}; everything starts enabled.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    /**
     * These setters only store the flag, while on the real UiSettings they change the controls and
     * gestures of the drawn map.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    @Override
    public String toString() {
        return "UiSettings{zoomControls=" + zoomControlsEnabled + ", compass=" + compassEnabled
                + ", myLocationButton=" + myLocationButtonEnabled + ", scrollGestures="
                + scrollGesturesEnabled + "}";
    }
}
