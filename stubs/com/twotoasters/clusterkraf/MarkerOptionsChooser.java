// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.MarkerOptionsChooser, written for this project: decides how each cluster's marker looks.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Fills in the options (icon, title, ...) of the marker drawn for a {@link ClusterPoint}; the
 * position is already set.
 */
public abstract class MarkerOptionsChooser {

    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
