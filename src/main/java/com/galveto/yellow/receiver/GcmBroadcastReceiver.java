/*
 * Forwards each incoming GCM broadcast to GcmIntentService by pointing the same intent at the
 * service and starting it through WakefulBroadcastReceiver, which keeps the device awake until the
 * service finishes.
 */
package com.galveto.yellow.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galveto.yellow.service.GcmIntentService;
import com.galveto.yellow.util.AppLog;

/**
 * Receives the GCM message broadcasts and hands each one to GcmIntentService, holding a wake lock
 * until the service calls completeWakefulIntent for it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log("GCM message received.");
        // The service gets the broadcast's action and extras unchanged.
        ComponentName component = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // setComponent changes the received intent in place and returns it, which makes it an
        // explicit intent for the service.
        startWakefulService(context, intent.setComponent(component));
        // Reports success to the ordered broadcast once the service has been started.
        setResultCode(Activity.RESULT_OK);
    }
}
