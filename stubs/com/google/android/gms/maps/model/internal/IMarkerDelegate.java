// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.internal.IMarkerDelegate, written for this project: the map-side half of a Marker (in the real library a binder interface; here the stand-in GoogleMap implements it).
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.LatLng;

/**
 * What a {@link com.google.android.gms.maps.model.Marker} asks of the map that holds it.
 */
public interface IMarkerDelegate {
    void remove();

    String getId();

    LatLng getPosition();

    String getTitle();

    String getSnippet();

    void showInfoWindow();

    void hideInfoWindow();

    boolean isInfoWindowShown();
}
