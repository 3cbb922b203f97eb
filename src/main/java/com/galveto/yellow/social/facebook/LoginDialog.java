/*
 * Asks the user to confirm a Facebook login and, once they confirm, looks up the GCM registration
 * id before logging in. OK calls attach, which keeps a weak reference to the activity and fetches
 * or registers the id into registrationIds. gcmCallback then calls SimpleFacebook.login with the
 * listener from createLoginListener. loginListener is created in onActivityCreated, and when login
 * finishes it runs the Runnable of the Message given to newInstance(Message).
 */
package com.galveto.yellow.social.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.net.FacebookRegistrationOps;
import com.galveto.yellow.net.GcmOps;
import com.galveto.yellow.util.Utility;

import java.lang.ref.WeakReference;

public class LoginDialog extends DialogFragment {

    final SimpleFacebook simpleFacebook = SimpleFacebook.getInstance();

    /**
     * A one-slot array, so GcmOps.register can fill slot 0 in place; createLoginListener later
     * reads that slot as the GCM id.
     */
    private String[] registrationIds = new String[1];
    private WeakReference<Activity> activityRef;

    private OnLoginListener customLoginListener;
    private FacebookRegistrationOps.YellowFbLoginListener loginListener;

    ProgressDialog progressDialog;

    public LoginDialog() {
    }

    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    public static LoginDialog newInstance(Message msg) {
        LoginDialog dialog = new LoginDialog();

        Bundle args = new Bundle();
        // The Message is kept only for its Runnable, which onLoginStatus runs; newInstance()
        // without a Message leaves nothing to run.
        args.putParcelable("Callback Message", msg);
        dialog.setArguments(args);

        return dialog;
    }

    private void fetchRegistrationId(Activity context) {
        GcmOps gcm = new GcmOps(context, gcmCallback);
        this.registrationIds[0] = gcm.getRegistrationId();

        // An empty stored id means no registration exists yet, so a second GcmOps registers and
        // writes the new id into registrationIds.
        if (registrationIds[0].isEmpty()) {
            GcmOps registrationGcm = new GcmOps(context, gcmCallback);
            registrationGcm.register(registrationIds);
        }
    }

    /**
     * Assigned during construction, so it already exists when attach passes it to GcmOps.
     */
    private GcmOps.OnGcmGet gcmCallback = new GcmOps.OnGcmGet() {
        public void run() {
            simpleFacebook.login(createLoginListener());
        }
    };

    final OnLoginListener createLoginListener() {
        if (customLoginListener == null) {
            // Uses the last saved user position, falling back to the fixed coordinates given here
            // when nothing is stored.
            double lat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
            double lon = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
            LatLng loc = new LatLng(lat, lon);
            // activityRef must already be set by attach, and loginListener by onActivityCreated,
            // or SimpleLoginListener receives nulls.
            return new SimpleLoginListener(activityRef.get(), loginListener, loc, registrationIds[0]);
        } else {
            return customLoginListener;
        }
    }

    public LoginDialog setLoginListener(OnLoginListener loginListener) {
        this.customLoginListener = loginListener;
        return this;
    }

    public void attach(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
        progressDialog = new ProgressDialog(activity);
        fetchRegistrationId(activity);
    }

    public Activity getAttachedActivity() {
        // Prefers the host activity and falls back to the reference stored by attach only when the
        // fragment has no activity.
        return (this.getActivity() != null) ? this.getActivity() : this.activityRef.get();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = this.getArguments();

        loginListener = new FacebookRegistrationOps.YellowFbLoginListener() {

            @Override
            public void onEmailConfirmationRequired() {
            }

            @Override
            public void onLoginStatus(boolean isSuccessful) {
                // Runs on success and on failure alike; isSuccessful is not passed on to the
                // callback.
                Utility.deleteProfilePicture();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (arguments != null) {
                    final Message argumentMessage = (Message) arguments.getParcelable("Callback Message");
                    final Runnable callback = argumentMessage.getCallback();

                    if (callback != null) {
                        callback.run();
                    }

                }

            }

        };

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK starts the whole chain: attach creates the progress dialog and begins
                        // the GCM lookup that leads to the login.
                        attach(getAttachedActivity());

                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        LoginDialog.this.dismiss();
                        return;
                    default:
                        return;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Login to Yellow with your Facebook?").setPositiveButton("OK", listener).setNegativeButton("Cancel", listener);

        return builder.create();
    }
}
