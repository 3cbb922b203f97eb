/*
 * Keeps the device's latest location in a static field fed by a Play services location client. The
 * first getInstance call builds the single tracker, which creates and connects the client. Once
 * connected, onConnected asks for balanced-power updates every 5 s, at most every 2 s, and each
 * update overwrites the cached location. getLocation returns that cached value, seeding it from
 * the client's last known location only while it is still null and the client is connected. The
 * instance, client and location are static and shared by all callers, and the client keeps the
 * first context passed in.
 */
package com.galveto.yellow.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Class to get the latest location of the device.
 * The class acts as a singleton.
 */
public class FusedLocationTracker implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    private static Location recentLocation = null;
    private static FusedLocationTracker instance;
    private static LocationClient locationClient;

    private FusedLocationTracker() {
        //do nothing
    }

    /**
     * Creates an instance of the tracker, using the provided <code>context</code>.
     *
     * @param context the current context.
     */
    private FusedLocationTracker(Context context) {
        // startClient runs before instance is set; getInstance then assigns the same object again.
        startClient(context);
        instance = this;
    }

    /**
     * Gets the singleton {@link com.galveto.yellow.map.FusedLocationTracker} instance.
     * This function gets the instance for a context. If no instance is created it returns
     * a new instance, otherwise it returns the current instance. You must pass in a non-null
     * value of the context.
     *
     * @param context the current context
     * @return the singleton instance of the class
     */
    public static FusedLocationTracker getInstance(Context context) {
        Log.d("FusedLocationTracker", "Instance requested with recentLocation: " + recentLocation);
        // Later calls ignore their context, because the client was built with the first one.
        if (instance == null) {
            Log.d("FusedLocationTracker", "Creating instance FusedLocationTracker");
            instance = new FusedLocationTracker(context);
        }
        return instance;
    }

    /**
     * @return the last know location of the location client, {@code null}
     * if no location is found or the client isn't connected.
     */
    public Location getLocation() {
        if (recentLocation != null) {
            Log.d("FusedLocationTracker", "recentLocation is now " + recentLocation.toString());
        }
        if (locationClient != null) {
            if (locationClient.isConnected()) {
                // Only fills a missing value; once any location is cached, getLastLocation isn't
                // asked again and new values come only from onLocationChanged.
                if (recentLocation == null) {
                    recentLocation = locationClient.getLastLocation();
                }
            }
        }
        return recentLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Written to the static field, so every caller of getLocation sees the newest update.
        FusedLocationTracker.recentLocation = location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("FusedLocationTracker", "Location client just connected.");
        // Updates are requested only here, after the connection is up, because the client rejects
        // the request while it isn't connected.
        LocationRequest request = LocationRequest.create();
        request.setInterval(5000L);
        request.setFastestInterval(2000L);
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        request.setPriority(priority);

        locationClient.requestLocationUpdates(request, this);
    }

    @Override
    public void onDisconnected() {
        // No reconnect is attempted, and getLocation goes on returning the last cached value.
        Log.d("FusedLocationTracker", "Location client got disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("FusedLocationTracker", "Client connection has failed.");
    }

    /**
     * Starts a new location client if none exists yet. The client is used to
     * register the callbacks and to request the location
     * from.
     *
     * @param context the current context.
     */
    public void startClient(Context context) {
        if (locationClient == null) {
            // The tracker acts as both the connection callback and the failure listener; connect
            // is asynchronous and ends in onConnected or onConnectionFailed.
            locationClient = new LocationClient(context, this, this);
            locationClient.connect();
        }
    }
}
