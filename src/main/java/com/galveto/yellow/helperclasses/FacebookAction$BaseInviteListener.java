package com.galveto.yellow.helperclasses;

import android.app.Activity;
import android.app.AlertDialog;

import com.sromku.simple.fb.listeners.OnInviteListener;
import com.galveto.yellow.util.AppLog;

import java.util.List;

/**
 * Default invite listener. It only logs success and cancel, and sends errors through the login
 * check.
 */
public class FacebookAction$BaseInviteListener implements OnInviteListener {

    Activity activity;

    public FacebookAction$BaseInviteListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(List<String> invitedFriends, String requestId) {
        AppLog.log("Inviting friends..");
    }

    @Override
    public void onFail(String error) {
        AppLog.log("Posting invites failed: " + error);
        if (activity == null) {
            return;
        }
        // A no-op, so after a login started from a failed invite nothing is sent again.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

            }
        };
        // An error dialog appears only when the failure was not taken as a login issue and is not
        // "Canceled by user" (case ignored).
        if (!FacebookAction.handleLogin(error, activity, runnable)) {
            // If it was handled as a login event, we don't need to display
            // an error again. Only if it was some other weird error will
            // display.
            if (!error.equalsIgnoreCase("Canceled by user")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Failed to publish to Facebook: " + error).create().show();
            }
        }
    }

    @Override
    public void onException(Throwable throwable) {
        // Exceptions are only printed; no dialog is shown.
        throwable.printStackTrace();
    }

    @Override
    public void onCancel() {
        AppLog.log("Invites cancelled.");
    }

}
