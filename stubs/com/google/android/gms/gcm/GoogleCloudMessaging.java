// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, written for this project: registration hands back an id made here and kept per sender list; messages arrive as the com.google.android.c2dm.intent.RECEIVE broadcasts the app's receiver declares.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Google Cloud Messaging client: registers the app for push messages and tells the kinds of
 * the received message broadcasts apart.
 */
public class GoogleCloudMessaging {

    /** A message sent by the server; its data are the broadcast's extras. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** The server deleted pending messages because there were too many. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** An upstream message could not be sent. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS = "com.google.android.gms.gcm";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Registers the app for messages from the given senders.
     *
     * @return the registration id, the same for the same senders until the app is registered
     * anew with other senders.
     * @throws IOException if the registration could not be made
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("INVALID_SENDER");
            }
        }
        String senders = TextUtils.join(",", senderIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", null);
        if (registrationId == null || !senders.equals(prefs.getString("senders", null))) {
            // The real client gets this id from Google's servers. Here it is the package name, a
            // colon and a dash-free random UUID, made only when none is stored or the comma-joined
            // sender list differs, so the same senders in another order also get a new id.
            registrationId = context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit()
                    .putString("senders", senders)
                    .putString("registration_id", registrationId)
                    .commit();
        }
        return registrationId;
    }

    /**
     * @param intent a broadcast received by the app's GCM receiver
     * @return one of the {@code MESSAGE_TYPE_*} constants, or {@code null} if the intent is not a
     * GCM message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
