package com.galveto.yellow.helperclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.sromku.simple.fb.listeners.OnPublishListener;
import com.galveto.yellow.util.AppLog;

/**
 * Default publish listener. With a null activity it only logs.
 */
public class FacebookAction$BasePublishListener extends OnPublishListener {

    private Activity activity;
    private Runnable successRunnable;

    public FacebookAction$BasePublishListener() {

    }

    public FacebookAction$BasePublishListener(Activity activity, Runnable successRunnable) {
        this.activity = activity;
        // successRunnable is handed to the login dialog, so a failed publish can run again after
        // login.
        this.successRunnable = successRunnable;
    }

    public FacebookAction$BasePublishListener(Activity activity) {

        this.activity = activity;
    }

    @Override
    public void onComplete(Object response) {
        // The cast throws ClassCastException if the response is not a String.
        onPublishSuccess((String) response);
    }

    public void onPublishSuccess(String response) {
        super.onComplete((Object) response);
        AppLog.log(response);
        // Only a response of exactly "0" gets the network-error toast; any other response is only
        // logged.
        if (activity != null && (response.equals("0"))) {
            Toast.makeText(activity, "Network error upon posting review.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFail(String error) {
        super.onFail(error);
        AppLog.log(error);
        if (activity == null) {
            return;
        }
        // Same rule as the invite listener, except the runnable passed on can run the publish
        // again after login.
        if (!FacebookAction.handleLogin(error, activity, successRunnable)) {
            if (!error.equalsIgnoreCase("Canceled by user")) {
                // If it was handled as a login event, we don't need to display
                // an error again. Only if it was some other weird error will
                // display.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Failed to publish to Facebook: " + error).create().show();
            }
        }
    }

    @Override
    public void onException(Throwable throwable) {
        super.onException(throwable);
        throwable.printStackTrace();
        if (activity == null) {
            return;
        }
        // Unlike the invite listener, an exception here shows a dialog whenever an activity is
        // set.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Encountered problem while posting to Facebook: "
                + throwable.getMessage()).create().show();
    }

}
