// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient, written for this project: the client interface LocationClient implements, with its two callback interfaces.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client of a Google Play service. Results of {@link #connect()} arrive on the registered
 * {@link ConnectionCallbacks} or {@link OnConnectionFailedListener}.
 */
public interface GooglePlayServicesClient {

    /**
     * Connects the client; {@link ConnectionCallbacks#onConnected(Bundle)} or
     * {@link OnConnectionFailedListener#onConnectionFailed(ConnectionResult)} follows.
     */
    void connect();

    /**
     * Closes the connection. No callback follows.
     */
    void disconnect();

    /**
     * @return {@code true} if the client is connected.
     */
    boolean isConnected();

    /**
     * Callbacks for a successful connection and for its loss.
     */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /**
     * Callback for a connection that could not be made.
     */
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
