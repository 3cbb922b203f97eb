/*
 * Gets a GCM registration id for the device, either from the private "yellow_prefs" preferences or
 * by registering with the sender id on a background task. getRegistrationId only reads the store.
 * When it returns "", a caller calls register or registerInBackground; their RegisterTask writes
 * the new id to the store and then into the caller's ids[0]. The OnGcmGet callback is given only
 * through the Activity constructor. It is posted to the main thread from getRegistrationId and run
 * from onPostExecute after register, so it always runs on the main thread.
 */
package com.galveto.yellow.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;

/**
 * Registers the device for Google Cloud Messaging and keeps the registration id in the app's
 * preferences ("yellow_prefs"), so it is sent with login and registration requests.
 */
public class GcmOps {

    /**
     * The project number of the Google API project the server sends messages from (a placeholder).
     */
    private static final String SENDER_ID = "000000000000";

    /**
     * Key of the id in "yellow_prefs"; getRegistrationId reads it and RegisterTask writes it, so
     * both go through this one constant.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    private final Context context;
    private final OnGcmGet onGcmGet;

    /**
     * Run on the main thread once the registration id has been got: when getRegistrationId finds
     * a stored one, or when register has finished.
     */
    public interface OnGcmGet {
        void run();
    }

    public GcmOps(Context context) {
        // Only the application context is kept, so this object holds no activity while
        // RegisterTask runs in the background.
        this.context = context.getApplicationContext();
        // With this constructor no callback ever runs, so register then behaves like
        // registerInBackground.
        this.onGcmGet = null;
    }

    public GcmOps(Activity activity, OnGcmGet onGcmGet) {
        this.context = activity.getApplicationContext();
        this.onGcmGet = onGcmGet;
    }

    /**
     * @return the stored registration id, or "" when the device is not registered yet. When an id
     * is stored, the OnGcmGet callback runs on the main thread after this returns.
     */
    public String getRegistrationId() {
        String registrationId = getPreferences().getString(PROPERTY_REG_ID, "");
        // An empty string is the only sign of not being registered, because "" is the default
        // passed to getString.
        if (registrationId.isEmpty()) {
            AppLog.log("GCM registration not found.");
        } else if (onGcmGet != null) {
            // Posting, rather than calling directly, makes the callback run after this method has
            // returned its id, even when the caller is already on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onGcmGet.run();
                }
            });
        }
        return registrationId;
    }

    /**
     * Registers in the background, writes the id into ids[0] and stores it, then runs the OnGcmGet
     * callback on the main thread. After a failed registration ids[0] is left as it was and the
     * callback still runs.
     */
    public void register(String[] ids) {
        Utility.executeTaskWithoutArgs(new RegisterTask(ids, onGcmGet));
    }

    /**
     * Registers in the background, writes the id into ids[0] and stores it.
     */
    public void registerInBackground(String[] ids) {
        Utility.executeTaskWithoutArgs(new RegisterTask(ids, null));
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("yellow_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Holds the caller's array so that the id found on the background thread reaches it; ids needs
     * at least one element, because ids[0] is written.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {
        private final String[] ids;
        private final OnGcmGet callback;

        RegisterTask(String[] ids, OnGcmGet callback) {
            this.ids = ids;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                AppLog.log("Device registered, registration ID=" + registrationId);
                // commit writes synchronously, which is fine on this background thread; the id is
                // stored before it is handed to ids[0].
                getPreferences().edit().putString(PROPERTY_REG_ID, registrationId).commit();
                // The array is written on the background thread, and onPostExecute runs after
                // this, so the callback is the point at which callers can read ids[0].
                ids[0] = registrationId;
                return registrationId;
            } catch (IOException e) {
                AppLog.log("GCM registration failed: " + e.getMessage());
                // On failure nothing is stored and ids[0] keeps its old value; onPostExecute
                // ignores the null result.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String registrationId) {
            if (callback != null) {
                callback.run();
            }
        }
    }
}
