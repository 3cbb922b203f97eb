// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.MarkerOptions, written for this project: what GoogleMap.addMarker makes a marker from.
package com.google.android.gms.maps.model;

/**
 * Options of a marker to add to a map.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float infoWindowAnchorU = 0.5f;
    private float infoWindowAnchorV = 0.0f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * @param u horizontal point of the image on the marker's position, 0 (left) to 1 (right)
     * @param v vertical point of the image on the marker's position, 0 (top) to 1 (bottom)
     */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    /**
     * @param u horizontal point of the image the info window points at, 0 (left) to 1 (right)
     * @param v vertical point of the image the info window points at, 0 (top) to 1 (bottom)
     */
    public MarkerOptions infoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
