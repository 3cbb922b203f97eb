// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.ClusterPoint, written for this project: one group of input points, shown as one marker.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A cluster of one or more {@link InputPoint}s; its map position is their mean position.
 */
public class ClusterPoint {

    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();

    ClusterPoint(InputPoint first) {
        points.add(first);
    }

    void add(InputPoint point) {
        points.add(point);
    }

    /**
     * @return the number of input points in this cluster.
     */
    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    public LatLng getMapPosition() {
        if (points.size() == 1) {
            return points.get(0).getMapPosition();
        }
        double latitude = 0.0d;
        double longitude = 0.0d;
        for (InputPoint point : points) {
            latitude += point.getMapPosition().latitude;
            longitude += point.getMapPosition().longitude;
        }
        return new LatLng(latitude / points.size(), longitude / points.size());
    }
}
