// Stand-in for Google Play services' com.google.android.gms.location.LocationClient, written for this project: the fused location client, here over Android's own LocationManager (under Robolectric, ShadowLocationManager feeds it).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the last known location and location updates. Connecting is asynchronous: the result
 * reaches the callbacks through the main thread's message queue.
 * <p>
 * Providers used: {@code PRIORITY_HIGH_ACCURACY} listens to the GPS and network providers,
 * {@code PRIORITY_BALANCED_POWER_ACCURACY} and {@code PRIORITY_LOW_POWER} to the network provider,
 * {@code PRIORITY_NO_POWER} to the passive provider; where none of the wanted providers is
 * enabled, the passive provider is used.
 */
public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private LocationManager locationManager;
    private boolean connected;
    private Runnable pendingConnect;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    @Override
    public void connect() {
        if (connected || pendingConnect != null) {
            return;
        }
        pendingConnect = new Runnable() {
            @Override
            public void run() {
                pendingConnect = null;
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    if (connectionFailedListener != null) {
                        connectionFailedListener.onConnectionFailed(
                                new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                    }
                    return;
                }
                connected = true;
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnected(null);
                }
            }
        };
        mainHandler.post(pendingConnect);
    }

    /**
     * Closes the connection and stops every update this client requested.
     */
    @Override
    public void disconnect() {
        if (pendingConnect != null) {
            mainHandler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        if (locationManager != null) {
            for (android.location.LocationListener listener : listeners.values()) {
                locationManager.removeUpdates(listener);
            }
        }
        listeners.clear();
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the newest location any provider knows, or {@code null} if there is none.
     */
    public Location getLastLocation() {
        checkConnected();
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                location = null;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Delivers locations to {@code listener} on the calling thread's looper (the main looper if
     * the thread has none) until this client disconnects. A second request for the same listener
     * replaces the first.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        android.location.LocationListener previous = listeners.remove(listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // The fused provider aims at getInterval() and lets updates arrive only as often as
        // getFastestInterval(). Here LocationManager is asked for the smaller of the two as its
        // minimum time, so with the defaults (one hour, ten minutes) updates may come every ten
        // minutes.
        long minTime = Math.min(request.getFastestInterval(), request.getInterval());
        for (String provider : providersFor(request.getPriority())) {
            try {
                locationManager.requestLocationUpdates(provider, minTime, 0f, forwarder, looper);
            } catch (SecurityException e) {
                // without the location permission this provider sends nothing
            } catch (IllegalArgumentException e) {
                // the provider is not on this device
            }
        }
        listeners.put(listener, forwarder);
    }

    private List<String> providersFor(int priority) {
        List<String> wanted = new ArrayList<String>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        } else if (priority != LocationRequest.PRIORITY_NO_POWER) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        List<String> enabled = locationManager.getProviders(true);
        List<String> providers = new ArrayList<String>();
        for (String provider : wanted) {
            if (enabled.contains(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        return providers;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }
}
