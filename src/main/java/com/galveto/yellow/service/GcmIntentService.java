/*
 * Turns incoming GCM push messages into status-bar notifications or background actions.
 * onHandleIntent lets only regular messages through and reads title, message, type and priority
 * from the extras. The type decides whether to notify, trigger a sync or open the store listing.
 * showNotification then builds the notification around a HomeActivity intent that carries a MODE
 * extra, wrapped in a PendingIntent with a back stack. The largeIcon and homeActivity fields are
 * written by onHandleIntent and read afterwards, so their values carry over between intents
 * handled by the same instance.
 */
package com.galveto.yellow.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galveto.yellow.R;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.receiver.GcmBroadcastReceiver;
import com.galveto.yellow.util.AppLog;

public class GcmIntentService extends IntentService {
    public static final String TAG = GcmIntentService.class.getSimpleName();

    private NotificationManager notificationManager;
    /**
     * Never changed, so every push notification reuses id 1 and replaces the one before it.
     */
    private int notificationId = 1;
	private Bitmap largeIcon;
    public Activity homeActivity;

	public GcmIntentService() {
		super("GcmIntentService");
	}

    /**
     * This method receives the priority value and returns the priority value for the notification.
     */
    private int parsePriority(String value) {
        // Matching is exact and case-sensitive: null, an unknown word, or lowercase such as "high"
        // all fall back to PRIORITY_LOW.
        int priority = Notification.PRIORITY_LOW;

        if (value != null) {
            if (value.equals("MAX")) priority = Notification.PRIORITY_MAX;
            else if (value.equals("HIGH")) priority = Notification.PRIORITY_HIGH;
            else if (value.equals("DEFAULT")) priority = Notification.PRIORITY_DEFAULT;
            else if (value.equals("LOW")) priority = Notification.PRIORITY_LOW;
            else if (value.equals("MIN")) priority = Notification.PRIORITY_MIN;
        }

        return priority;
    }

    private void showNotification(String title, String message, String type, String priority, Intent notificationIntent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one shared PendingIntent whose extras are
        // overwritten, so the latest MODE value replaces the earlier one.
        PendingIntent intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        int notificationPriority = parsePriority(priority);

        // The collapsed line shows the truncated message, and BigTextStyle shows the full text
        // when expanded; largeIcon is null if no intent handled so far has set it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(truncate(message, 25))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setPriority(notificationPriority)
                .setContentIntent(intent);

        notificationManager.notify(notificationId, mBuilder.build());
	}

    public String truncate(String str, int length) {
        // Returns null, or any string of at most 50 characters, unchanged; a longer string is cut
        // to its first 50 characters, so a 70-character message loses its last 20.
        return (str != null) && (str.length() > 50) ? str.substring(0, 50) : str;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // Only intents whose type equals MESSAGE_TYPE_MESSAGE get past this check; send errors,
        // deletions and any other type go straight to releasing the wake lock.
        if (!extras.isEmpty()  // has effect of unparcelling Bundle
                && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)
                ) {

            // The app name is the default title and is kept when the payload has no title key.
            String title = getApplicationContext().getResources().getString(R.string.app_name);

            String message = null;
            String type = null;
            String priority = null;


            //receive data from serve and sent in in notification
            try{
                // If reading any key throws, the exception is printed and the fields not yet read
                // keep their null defaults.
                if(intent.getExtras().containsKey("title")) {
                    title = intent.getExtras().getString("title");
                }

                if(intent.getExtras().containsKey("message")) {
                    message = intent.getExtras().getString("message");
                }

                if(intent.getExtras().containsKey("type")) {
                    type = extras.getString("type");
                }

                if(intent.getExtras().containsKey("priority")) {
                    priority = intent.getExtras().getString("priority");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            AppLog.log(TAG + "Received: " + extras.toString());
            AppLog.log("GCM message first print: " + "title: " + title + " message: " + message + " type: " + type);

            boolean doNotDisplayNotification = false;
            // MODE stays -1 unless the type is BUSINESS, EVENT or DEAL, each of which stores its
            // own fixed value in the MODE extra for HomeActivity.
            int MODE = -1;
            //it's mode for HomeActivity to be opened for that title

            if(type == null){
                homeActivity = new HomeActivity();
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                // With no type, the message falls back to the mp_message extra when that key is
                // present.
                if(extras.containsKey("mp_message"))
                {
                    message = intent.getExtras().getString("mp_message");
                }

                AppLog.logTagged(getClass().getSimpleName(), "TYPE: " + "NULL: ");
            }
            else{
                AppLog.logTagged(getClass().getSimpleName(), "TYPE: " + "NOT NULL: ");
                // Type names are compared ignoring case. An unrecognised type sets nothing here
                // and still leads to a notification, using whatever largeIcon an earlier intent
                // left.
                if (type.equalsIgnoreCase("NORMAL")) {
                    AppLog.logTagged(TAG, "TYPE: NORMAL");
                    homeActivity = new HomeActivity();
                    //set notification icon
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                }
                else if (type.equalsIgnoreCase("BUSINESS")) {
                    AppLog.logTagged(TAG, "TYPE: BUSINESS");
                    homeActivity = new HomeActivity();
                    MODE = 1312;
                    //set notification icon
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                }
                else if (type.equalsIgnoreCase("EVENT")) {
                    AppLog.logTagged(TAG, "TYPE: EVENTS");
                    homeActivity = new HomeActivity();
                    MODE = 3082094;
                    //set notification icon
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                }
                else if (type.equalsIgnoreCase("DEAL")) {
                    AppLog.logTagged(TAG, "TYPE: DEALS");
                    homeActivity = new HomeActivity();
                    MODE = 19383;
                    //set notification icon
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                }
                else if (type.equalsIgnoreCase("APP_SYNC")) {
                    AppLog.logTagged(TAG, "TYPE: SYNC");
                    // APP_SYNC only requests a sync refresh and suppresses the notification.
                    SyncUtils.triggerRefresh(getApplicationContext());
                    //don't display notification
                    doNotDisplayNotification = true;
                }
                else if (type.equalsIgnoreCase("APP_UPDATE")) {
                    AppLog.logTagged(TAG, "TYPE: APPUPDATE");
                    // APP_UPDATE opens the store page at once; FLAG_ACTIVITY_NEW_TASK is needed
                    // because a service context starts the activity. A notification is posted
                    // afterwards as well.
                    Intent launchAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galveto.yellow"));
                    launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(launchAppIntent);

                    //set notification icon
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                }
                else if (type.equalsIgnoreCase("URGENT")) {
                    AppLog.logTagged(TAG, "TYPE: URGENT");
                    homeActivity = new HomeActivity();
                    //set notification icon
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_logoicon);
                }
            }

            if (!doNotDisplayNotification) {
                // homeActivity only supplies a class, and every branch stores a HomeActivity, so
                // the target resolves to HomeActivity either way.
                Intent homeIntent = new Intent(this, homeActivity != null ? homeActivity.getClass() : HomeActivity.class);
                homeIntent .putExtra("MODE", MODE);
                showNotification(title, message, type, priority, homeIntent);
            }
		}
		// Sits outside the message check, so the wake lock held for this intent is released even
		// when the message is ignored.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

}
