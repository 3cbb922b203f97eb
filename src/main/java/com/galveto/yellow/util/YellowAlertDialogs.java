/*
 * Shows a dialog, built from the dialog_location_settings layout, that offers to open the device's
 * location source settings. A flag held by YellowApplication is checked and then set before the
 * dialog is built. While that flag stays true, later calls show nothing, so the dialog appears at
 * most once per flag reset.
 */
package com.galveto.yellow.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;

import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;

public class YellowAlertDialogs {

    public static void showLocationSettingsDialog(final Activity activity) {
        if (!YellowApplication.isLocationDialogShown()) {
            YellowApplication.setLocationDialogShown(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final LayoutInflater inflater = activity.getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_location_settings, null));
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the system screen for location sources, started from the given
                    // activity; the button click also closes the dialog.
                    Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(gpsIntent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }
}
