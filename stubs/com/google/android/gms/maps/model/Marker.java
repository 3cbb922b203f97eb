// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Marker, written for this project: a marker the stand-in GoogleMap holds (it draws nothing).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.IMarkerDelegate;

/**
 * A marker on a map, made by {@code GoogleMap.addMarker(MarkerOptions)}.
 */
public final class Marker {

    private final IMarkerDelegate delegate;

    public Marker(IMarkerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        delegate.remove();
    }

    public String getId() {
        return delegate.getId();
    }

    public LatLng getPosition() {
        return delegate.getPosition();
    }

    public String getTitle() {
        return delegate.getTitle();
    }

    public String getSnippet() {
        return delegate.getSnippet();
    }

    /**
     * Opens this marker's info window (closing any other); the map asks its InfoWindowAdapter
     * for the window's view.
     */
    public void showInfoWindow() {
        delegate.showInfoWindow();
    }

    public void hideInfoWindow() {
        delegate.hideInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return delegate.isInfoWindowShown();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && getId().equals(((Marker) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
