/*
 * Posts a fixed notification about today's deals and events whenever an intent reaches this
 * service, without reading the intent's contents. Tapping the notification opens
 * TodaysDealsAndEventsActivity on top of HomeActivity's parent stack, so Back leads into the app
 * rather than out of it.
 */
package com.galveto.yellow.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.galveto.yellow.R;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.TodaysDealsAndEventsActivity;
import com.galveto.yellow.util.AppLog;

public class AlarmService extends IntentService{

    public AlarmService() {
        super("Yellow: alarm Service");
    }

    public AlarmService(String name) {
        super("Yellow: alarm Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent=new Intent(this, TodaysDealsAndEventsActivity.class);
        TaskStackBuilder stackBuilder=TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 1234 with FLAG_UPDATE_CURRENT makes each run reuse one PendingIntent and
        // refresh its extras instead of creating another.
        PendingIntent resultPendingIntent=stackBuilder.getPendingIntent(1234, PendingIntent.FLAG_UPDATE_CURRENT);
        AppLog.log("Going to display notification!");
        //when clicked on notification it will open TodaysDealsAndEventsActivity

        //Displaying notification
        NotificationManager manager=
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this);

        builder.setContentTitle("Deals & Events for today");
        String contentText="View the list of the best deals & events for today. Great day!";
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.yellow_logoicon);
        builder.setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);

        Notification notification=builder.build();
        // The fixed id 1337 makes each run replace the previous notification instead of adding a
        // new one, and setAutoCancel removes it once it is tapped.
        manager.notify(1337, notification);
    }
}
