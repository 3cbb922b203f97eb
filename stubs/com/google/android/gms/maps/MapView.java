// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.MapView, written for this project: a plain FrameLayout that draws nothing and holds the stand-in GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A view holding a {@link GoogleMap}. The owner forwards its lifecycle: the map exists from
 * {@link #onCreate(Bundle)} to {@link #onDestroy()}, and its camera survives
 * {@link #onSaveInstanceState(Bundle)}.
 */
public class MapView extends FrameLayout {

    private static final String STATE_KEY = "MapView.camera";

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @return the map, or {@code null} before {@link #onCreate(Bundle)} and after
     * {@link #onDestroy()}.
     */
    public final GoogleMap getMap() {
        return map;
    }

    public final void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
            CameraPosition camera = null;
            if (state != null) {
                camera = new CameraPosition(
                        new LatLng(state.getDouble("latitude"), state.getDouble("longitude")),
                        state.getFloat("zoom"), state.getFloat("tilt"), state.getFloat("bearing"));
            }
            map = new GoogleMap(camera);
        }
    }

    /**
     * Empty here, like onPause and onLowMemory below, while the real MapView hands these calls on
     * to the map it renders; this stub renders nothing.
     */
    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
        map = null;
    }

    public final void onLowMemory() {
    }

    public final void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            Bundle state = new Bundle();
            state.putDouble("latitude", camera.target.latitude);
            state.putDouble("longitude", camera.target.longitude);
            state.putFloat("zoom", camera.zoom);
            state.putFloat("tilt", camera.tilt);
            state.putFloat("bearing", camera.bearing);
            outState.putBundle(STATE_KEY, state);
        }
    }
}
