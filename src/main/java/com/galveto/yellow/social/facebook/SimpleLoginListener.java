/*
 * Reacts to SimpleFacebook login events by managing a progress dialog and, on success, handing the
 * session to FacebookRegistrationOps. onLogin reads the access token, shows the dialog and runs
 * the registration task with the stored location and GCM id. It wraps the caller's listener so the
 * dialog closes before the result is forwarded. The failure callbacks only log and close the
 * dialog, and a permission refusal also shows an alert.
 */
package com.galveto.yellow.social.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.galveto.yellow.R;
import com.galveto.yellow.net.FacebookRegistrationOps;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.lang.ref.WeakReference;

public class SimpleLoginListener implements OnLoginListener {
    private final WeakReference<Activity> activityRef;
    private final LatLng location;
    private final SimpleFacebook simpleFacebook;
    private final String gcmId;
    final FacebookRegistrationOps.YellowFbLoginListener loginListener;
    final ProgressDialog progressDialog;

    /**
     * activity must be non-null here, because the dialog is built from it right away. Later calls
     * go through the weak reference. LoginDialog passes the GCM registration id as gcmId.
     */
    public SimpleLoginListener(final Activity activity, final FacebookRegistrationOps.YellowFbLoginListener loginListener, final LatLng location, final String gcmId) {
        this.activityRef = new WeakReference<Activity>(activity);
        // Styled with SpinnerTheme; touching outside does not close it, and the wrap-content
        // layout with centre gravity keeps it a small centred dialog.
        this.progressDialog = new ProgressDialog(activity, R.style.SpinnerTheme);
        this.progressDialog.setCanceledOnTouchOutside(false);

        Window window = this.progressDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Reads back through the weak reference while the constructor's activity argument still
        // holds the activity.
        this.simpleFacebook = SimpleFacebook.getInstance(this.activityRef.get());
        this.loginListener = loginListener;
        this.location = location;
        this.gcmId = gcmId;
    }

    @Override
    public void onThinking() {
        AppLog.log("Login onThinking.");
    }

    @Override
    public void onNotAcceptingPermissions(final Permission.Type type) {
        AppLog.log("Login onNotAcceptingPermission.");

        // Each failure path checks isShowing first, because the dialog is shown only in onLogin
        // and an earlier failure finds it hidden.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        Utility.showAlertDialog("Permission Denied", this.activityRef.get());
    }

    @Override
    public void onFail(final String reason) {
        AppLog.log("Login onFail: " + reason);

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onException(final Throwable exception) {
        AppLog.log("Login onException.");
        exception.printStackTrace();

        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onLogin() {
        AppLog.log("Login onLogin.");

        this.progressDialog.setMessage("Almost done!");

        AppLog.log("FacebookRegistrationOps calling from GettingStartedActivity");

        // Sent together with the GCM registration id given to the constructor.
        final String fbAccessToken = this.simpleFacebook.getSession().getAccessToken();

        this.progressDialog.show();
        // Wraps the caller's listener: email confirmation only closes the dialog and is not
        // forwarded, while a login status closes the dialog and is then passed on to
        // loginListener.
        FacebookRegistrationOps.YellowFbLoginListener listener = new FacebookRegistrationOps.YellowFbLoginListener() {
            @Override
            public void onEmailConfirmationRequired() {
                progressDialog.dismiss();
            }

            @Override
            public void onLoginStatus(final boolean isSuccessful) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                loginListener.onLoginStatus(isSuccessful);
            }
        };

        // Hands the registration task to Utility.executeTaskWithoutArgs; the outcome reaches the
        // caller only through the wrapper listener above.
        Utility.executeTaskWithoutArgs(new FacebookRegistrationOps(this.activityRef.get(), fbAccessToken, gcmId, this.location, listener));
    }

    public void dismissDialog() {
        // Uses cancel rather than dismiss, so outside callers can close the spinner when login is
        // abandoned; it does nothing when the dialog is not showing.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.cancel();
        }
    }
}
