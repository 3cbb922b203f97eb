// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.Clusterkraf, written for this project: groups the input points by their distance on screen at the map's zoom and puts one marker per cluster on the (stand-in) map.
package com.twotoasters.clusterkraf;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Clusters map points. Two points join one cluster when, at the camera's zoom, the second lies
 * within {@code Options}' pixel distance of the cluster's first point (Web Mercator, 256 pixels
 * to the world at zoom 0). Clustering runs again whenever the zoom changes.
 * Clicking a cluster's marker zooms in until it splits; clicking a single point's marker opens
 * its info window.
 */
public class Clusterkraf {

    private static final float MAX_ZOOM = 21.0f;

    private final GoogleMap map;
    private final Options options;
    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
    private final HashMap<Marker, ClusterPoint> clusterPointsByMarker = new HashMap<Marker, ClusterPoint>();
    private float clusteredZoom = Float.NaN;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (position.zoom != clusteredZoom) {
                    updateClusters();
                }
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return handleMarkerClick(marker);
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                handleInfoWindowClick(marker);
            }
        });
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                InfoWindowDownstreamAdapter adapter = Clusterkraf.this.options.infoWindowDownstreamAdapter;
                return adapter != null ? adapter.getInfoWindow(marker, clusterPointsByMarker.get(marker)) : null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                InfoWindowDownstreamAdapter adapter = Clusterkraf.this.options.infoWindowDownstreamAdapter;
                return adapter != null ? adapter.getInfoContents(marker, clusterPointsByMarker.get(marker)) : null;
            }
        });
        if (points != null) {
            this.points.addAll(points);
        }
        updateClusters();
    }

    /**
     * Clusters and shows {@code inputPoints} instead of the points shown so far.
     */
    public void replace(ArrayList<InputPoint> inputPoints) {
        points.clear();
        if (inputPoints != null) {
            points.addAll(inputPoints);
        }
        updateClusters();
    }

    private void updateClusters() {
        ProcessingListener processingListener = options.processingListener;
        if (processingListener != null) {
            processingListener.onClusteringStarted();
        }
        // Clustering runs here on the calling thread, unlike Clusterkraf, which clusters in a
        // background task, so onClusteringStarted and onClusteringFinished both come within this
        // one call.
        float zoom = map.getCameraPosition().zoom;
        ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
        for (InputPoint point : points) {
            ClusterPoint joined = null;
            for (ClusterPoint cluster : clusters) {
                if (isWithinJoinDistance(cluster.getPointAtOffset(0).getMapPosition(), point.getMapPosition(), zoom)) {
                    joined = cluster;
                    break;
                }
            }
            if (joined != null) {
                joined.add(point);
            } else {
                clusters.add(new ClusterPoint(point));
            }
        }
        // Every run removes all markers and adds new ones at once, so clusters jump from one zoom
        // to the next; Clusterkraf itself animates its markers as clusters merge and split.
        for (Marker marker : clusterPointsByMarker.keySet()) {
            marker.remove();
        }
        clusterPointsByMarker.clear();
        for (ClusterPoint cluster : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
            if (options.markerOptionsChooser != null) {
                options.markerOptionsChooser.choose(markerOptions, cluster);
            }
            clusterPointsByMarker.put(map.addMarker(markerOptions), cluster);
        }
        clusteredZoom = zoom;
        if (processingListener != null) {
            processingListener.onClusteringFinished();
        }
    }

    private boolean isWithinJoinDistance(LatLng a, LatLng b, float zoom) {
        double scale = 256.0d * Math.pow(2.0d, zoom);
        double dx = (b.longitude - a.longitude) / 360.0d * scale;
        double dy = (mercatorY(b.latitude) - mercatorY(a.latitude)) * scale;
        return Math.hypot(dx, dy) <= options.pixelDistanceToJoinCluster;
    }

    /**
     * @return the latitude's place on the Web Mercator world, 0 at the top and 1 at the bottom.
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, latitude))));
        return 0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI);
    }

    private boolean handleMarkerClick(Marker marker) {
        ClusterPoint clusterPoint = clusterPointsByMarker.get(marker);
        if (options.onMarkerClickDownstreamListener != null
                && options.onMarkerClickDownstreamListener.onMarkerClick(marker, clusterPoint)) {
            return true;
        }
        if (clusterPoint == null) {
            return false;
        }
        // The click behaviour is fixed in this stub: a cluster zooms in and a single point shows
        // its info window. Clusterkraf itself chooses both through the click-behaviour settings in
        // its Options.
        if (clusterPoint.size() > 1) {
            zoomToSplit(clusterPoint);
        } else {
            marker.showInfoWindow();
        }
        return true;
    }

    private void handleInfoWindowClick(Marker marker) {
        ClusterPoint clusterPoint = clusterPointsByMarker.get(marker);
        if (options.onInfoWindowClickDownstreamListener != null
                && options.onInfoWindowClickDownstreamListener.onInfoWindowClick(marker, clusterPoint)) {
            return;
        }
        if (clusterPoint != null && clusterPoint.size() > 1) {
            zoomToSplit(clusterPoint);
        } else {
            marker.hideInfoWindow();
        }
    }

    /**
     * Moves the camera onto the cluster, zoomed in until at least one of its points no longer
     * joins the cluster's first point (or to the closest zoom).
     */
    private void zoomToSplit(ClusterPoint clusterPoint) {
        LatLng first = clusterPoint.getPointAtOffset(0).getMapPosition();
        float zoom = (float) Math.floor(map.getCameraPosition().zoom) + 1.0f;
        while (zoom < MAX_ZOOM) {
            boolean splits = false;
            for (int i = 1; i < clusterPoint.size() && !splits; i++) {
                splits = !isWithinJoinDistance(first, clusterPoint.getPointAtOffset(i).getMapPosition(), zoom);
            }
            if (splits) {
                break;
            }
            zoom += 1.0f;
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(clusterPoint.getMapPosition(), Math.min(zoom, MAX_ZOOM)),
                options.zoomToBoundsAnimationDuration, null);
    }

    /**
     * Hears when clustering starts and finishes, e.g. to show progress.
     */
    public interface ProcessingListener {
        void onClusteringStarted();

        void onClusteringFinished();
    }
}
