// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, written for this project: on this host the services are the stand-ins in stubs/, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability checks for Google Play services.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The services this app uses (location, GCM, maps) are served in-process by the project's
     * stand-ins, so they are available wherever the app runs.
     *
     * @return {@link ConnectionResult#SUCCESS}
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error arises here, so none can be recovered from. */
    public static boolean isUserRecoverableError(int errorCode) {
        // Always false here, whereas the real library answers true for codes such as
        // SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED.
        return false;
    }

    /** No error arises here, so there is no dialog, as for {@link ConnectionResult#SUCCESS}. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
