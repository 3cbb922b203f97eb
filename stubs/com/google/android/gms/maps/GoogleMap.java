// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.GoogleMap, written for this project: a map that keeps its markers, camera, settings and listeners and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.internal.IMarkerDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a {@link MapView}. Camera animations finish on the main thread after their
 * duration; an info window is built through the {@link InfoWindowAdapter} when it is opened.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition;
    private int nextMarkerId;
    private Marker infoWindowMarker;
    private View infoWindow;
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;

    /**
     * @param cameraPosition where the camera starts; {@code null} for the whole world
     */
    GoogleMap(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition != null ? cameraPosition
                : new CameraPosition(new LatLng(0.0d, 0.0d), 2.0f, 0.0f, 0.0f);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Switches the my-location layer (the device's position and the my-location button).
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera after {@code durationMs}; a camera move still running is cancelled first.
     * When the move is done the camera-change listener hears of it, then {@code callback}.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (update == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        stopPendingAnimation();
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                pendingAnimation = null;
                pendingCallback = null;
                cameraPosition = update.applyTo(cameraPosition);
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        handler.postDelayed(pendingAnimation, durationMs);
    }

    private void stopPendingAnimation() {
        if (pendingAnimation != null) {
            handler.removeCallbacks(pendingAnimation);
            pendingAnimation = null;
            CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(new MarkerDelegate("m" + nextMarkerId++, options));
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Stored but never called in this stub, which has no taps; the real map calls it when the user
     * taps a marker.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Likewise only stored; the real map calls it when the user taps an open info window.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    @Override
    public String toString() {
        return "GoogleMap{type=" + mapType + ", myLocation=" + myLocationEnabled + ", camera="
                + cameraPosition + ", markers=" + markers.size() + ", " + uiSettings + "}";
    }

    /**
     * The map's half of a marker: its options, its place in the map's list and its info window.
     */
    private final class MarkerDelegate implements IMarkerDelegate {
        private final String id;
        private final LatLng position;
        private final String title;
        private final String snippet;
        private final BitmapDescriptor icon;

        MarkerDelegate(String id, MarkerOptions options) {
            this.id = id;
            this.position = options.getPosition();
            this.title = options.getTitle();
            this.snippet = options.getSnippet();
            this.icon = options.getIcon();
        }

        private Marker marker() {
            for (Marker marker : markers) {
                if (marker.getId().equals(id)) {
                    return marker;
                }
            }
            return null;
        }

        @Override
        public void remove() {
            hideInfoWindow();
            Marker marker = marker();
            if (marker != null) {
                markers.remove(marker);
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSnippet() {
            return snippet;
        }

        @Override
        public void showInfoWindow() {
            Marker marker = marker();
            if (marker == null) {
                return;
            }
            infoWindowMarker = marker;
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            // Where there is no adapter, or both of its methods give null, the real map shows its
            // default window built from the title and snippet; this stub keeps null as the window
            // view.
            infoWindow = view;
        }

        @Override
        public void hideInfoWindow() {
            if (isInfoWindowShown()) {
                infoWindowMarker = null;
                infoWindow = null;
            }
        }

        @Override
        public boolean isInfoWindowShown() {
            return infoWindowMarker != null && infoWindowMarker.getId().equals(id);
        }

        @Override
        public String toString() {
            return "Marker{" + id + " at " + position + ", title=" + title + ", snippet=" + snippet
                    + ", icon=" + icon + "}";
        }
    }

    /**
     * Hears how a camera animation ended.
     */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Supplies the views of info windows: {@link #getInfoWindow(Marker)} for the whole window,
     * or, when it answers {@code null}, {@link #getInfoContents(Marker)} for the contents of the
     * default frame.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
