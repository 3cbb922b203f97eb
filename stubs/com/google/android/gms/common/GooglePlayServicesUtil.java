// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil, written for this project: on this host the services are the stand-ins in stubs/, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Availability checks for Google Play services.
 */
public final class GooglePlayServicesUtil {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /**
     * The services this app uses (location, GCM, maps) are served in-process by the project's
     * stand-ins, so they are available wherever the app runs.
     *
     * @param context the calling context
     * @return {@link ConnectionResult#SUCCESS}
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * @param errorCode a code answered by {@link #isGooglePlayServicesAvailable(Context)}
     * @return {@code true} if the user can fix the error by installing, updating or enabling
     * Google Play services.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a dialog that explains the error and offers to open the Play Store page of Google
     * Play services; the store's answer comes back to {@code activity} under {@code requestCode}.
     *
     * @return the dialog, or {@code null} for {@link ConnectionResult#SUCCESS}.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        String message;
        String action;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app won't run without Google Play services, which are missing from your device.";
                action = "Get Google Play services";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app won't run unless you update Google Play services.";
                action = "Update";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app won't work unless you enable Google Play services.";
                action = "Enable";
                break;
            default:
                message = "Google Play services error " + errorCode + ".";
                action = null;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (action != null && isUserRecoverableError(errorCode)) {
            builder.setPositiveButton(action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (ActivityNotFoundException e) {
                        dialog.dismiss();
                    }
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
