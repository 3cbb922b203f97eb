// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.InfoWindowDownstreamAdapter, written for this project: the info-window views of Clusterkraf's markers.
package com.twotoasters.clusterkraf;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * GoogleMap.InfoWindowAdapter with the marker's {@link ClusterPoint} added ({@code null} for a
 * marker Clusterkraf did not draw).
 */
public interface InfoWindowDownstreamAdapter {
    View getInfoWindow(Marker marker, ClusterPoint clusterPoint);

    View getInfoContents(Marker marker, ClusterPoint clusterPoint);
}
