/*
 * Gives each NetworkInfo in tests a type name derived only from its numeric type, so code that
 * reads getTypeName sees the same word a device reports instead of null.
 */
package com.galveto.yellow;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that Robolectric 4.18.1 leaves out: NetworkInfo.getTypeName, null on the
 * network infos the host makes. A phone names them after their type, as here ("WIFI",
 * "MOBILE"), and the app's connectivity check reads that name. Registered for every run in
 * robolectric.properties.
 */
@Implements(NetworkInfo.class)
public class ShadowNetworkInfoTypeName extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        // The name follows getType alone: a wifi network gives "WIFI", and any other type, such as
        // bluetooth, falls to "UNKNOWN", so this method never returns null.
        switch (getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            default:
                return "UNKNOWN";
        }
    }
}
