// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.InputPoint, written for this project: a point to cluster, with the caller's tag.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point given to {@link Clusterkraf}: a map position and an object of the caller's.
 */
public class InputPoint {

    private final LatLng mapPosition;
    private final Object tag;

    public InputPoint(LatLng mapPosition, Object tag) {
        this.mapPosition = mapPosition;
        this.tag = tag;
    }

    public LatLng getMapPosition() {
        return mapPosition;
    }

    public Object getTag() {
        return tag;
    }
}
