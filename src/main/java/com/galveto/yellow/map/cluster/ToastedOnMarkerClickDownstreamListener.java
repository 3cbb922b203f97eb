package com.galveto.yellow.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import java.lang.ref.WeakReference;

/**
 * Leaves every marker click to the map's default handling.
 */
public class ToastedOnMarkerClickDownstreamListener  implements
		OnMarkerClickDownstreamListener {

	private final WeakReference<Context> contextRef;

	public ToastedOnMarkerClickDownstreamListener(Context context) {
		contextRef = new WeakReference<Context>(context);

	}

	@Override
	public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
		// Returning false keeps the default behaviour, which includes showing an
		// InfoWindow for the Marker.
		return false;
	}

}
