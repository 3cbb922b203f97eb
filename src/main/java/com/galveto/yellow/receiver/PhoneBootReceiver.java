/*
 * Listens for the boot-completed broadcast and schedules the daily notification alarm again
 * through OnAlarmReceiver, since AlarmManager alarms do not survive a reboot. Any other action is
 * only logged. It also implements location-client callbacks: once a connected client exists,
 * updates are requested, and each fix's coordinates are stored in the latitude and longitude
 * fields.
 */
package com.galveto.yellow.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.galveto.yellow.util.AppLog;

public class PhoneBootReceiver extends BroadcastReceiver implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    private OnAlarmReceiver alarmReceiver;
    /**
     * Holds the context from the last onReceive call.
     */
    private Context context;
    //Location
    private double latitude;
    private double longitude;
    private LocationClient locationClient;
    private LocationRequest locationRequest;

    @Override
    public void onLocationChanged(Location loc) {

        // A null fix leaves the last stored coordinates in place.
        if (loc != null) {
            try {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();

                AppLog.log("PhoneBootReceiver onLocationChanged:: lat: " + latitude + " lon:: " + longitude);

            } catch (Exception e) {
                AppLog.log(e.getMessage());
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Location updates are requested only when a client exists and reports itself connected;
        // this receiver is the listener.
        if (locationClient != null && locationClient.isConnected()) {
            //Request location
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(10000);
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // The action is compared without regard to case.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            alarmReceiver = new OnAlarmReceiver();

            if (alarmReceiver != null) {
                alarmReceiver.scheduleAlarm(context);
            } else
                Toast.makeText(context, "Alarm is null", Toast.LENGTH_SHORT).show();
        } else
            AppLog.log("PhoneBootReceiver: not ON_BOOT.");
    }
}
