// Stand-in for Clusterkraf's com.twotoasters.clusterkraf.Options, written for this project: the settings a Clusterkraf instance is made with.
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.twotoasters.clusterkraf.Clusterkraf.ProcessingListener;

/**
 * Options of a {@link Clusterkraf}.
 */
public class Options {

    /** Points closer than this on screen (in density-independent pixels) join one cluster. */
    int pixelDistanceToJoinCluster = 100;
    /** Duration of the camera move when a cluster is clicked. */
    int zoomToBoundsAnimationDuration = 500;
    Interpolator transitionInterpolator = new LinearInterpolator();
    MarkerOptionsChooser markerOptionsChooser;
    OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
    OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener;
    InfoWindowDownstreamAdapter infoWindowDownstreamAdapter;
    ProcessingListener processingListener;

    /**
     * @param transitionInterpolator the interpolator of the marker moves between clusterings
     */
    public void setTransitionInterpolator(Interpolator transitionInterpolator) {
        this.transitionInterpolator = transitionInterpolator;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
        this.onMarkerClickDownstreamListener = listener;
    }

    public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) {
        this.onInfoWindowClickDownstreamListener = listener;
    }

    public void setInfoWindowDownstreamAdapter(InfoWindowDownstreamAdapter infoWindowDownstreamAdapter) {
        this.infoWindowDownstreamAdapter = infoWindowDownstreamAdapter;
    }

    public void setProcessingListener(ProcessingListener processingListener) {
        this.processingListener = processingListener;
    }
}
