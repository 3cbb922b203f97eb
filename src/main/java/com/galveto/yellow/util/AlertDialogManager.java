package com.galveto.yellow.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galveto.yellow.R;

/**
 * Builds and shows a new one-button dialog on each call; nothing is kept between calls.
 */
public class AlertDialogManager {
    public void showDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // A null status leaves the dialog without any icon.
        if(status != null) {
            // Setting alert dialog icon
            alertDialog.setIcon((status) ? R.drawable.ic_alert_success_light : R.drawable.ic_alert_success_light);
        }

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            // The platform closes the dialog when OK is pressed, so this listener needs no body.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Write your code here to execute after dialog closed
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
