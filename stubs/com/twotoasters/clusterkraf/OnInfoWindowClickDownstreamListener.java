// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener, written for this project: hears info-window clicks on Clusterkraf's markers.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Called when an info window is clicked.
 */
public interface OnInfoWindowClickDownstreamListener {
    /**
     * @return {@code true} if the click was handled, so Clusterkraf does nothing more.
     */
    boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
