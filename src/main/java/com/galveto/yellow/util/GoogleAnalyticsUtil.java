/*
 * Sends one Google Analytics event, category "UX" and action "User Sign In", tagged with the given
 * user ID. Each call creates a new Tracker from GoogleAnalytics and sets the "&uid" field before
 * sending.
 */
package com.galveto.yellow.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsUtil {

    public static void trackSignIn(Context context, String userId) {
        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
        // Set user ID.
        t.set("&uid", userId);

        // Build and send the sign in event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("User Sign In")
                .build());
    }
}
