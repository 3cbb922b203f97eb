// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener, written for this project: hears clicks on Clusterkraf's markers.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Called when a marker is clicked.
 */
public interface OnMarkerClickDownstreamListener {
    /**
     * @return {@code true} if the click was handled, so Clusterkraf does nothing more.
     */
    boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
