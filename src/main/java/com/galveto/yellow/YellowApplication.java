/*
 * Runs once when the process starts, before any screen, and readies what the screens expect. It
 * sets up the preference helper and stores the device's Android id the first time. It initialises
 * the shared image loader with default settings and creates the analytics object. Screens then
 * read the static analytics fields, ask getTracker for a lazily built tracker, and use the static
 * SharedState to remember whether the location dialog was already shown.
 */
package com.galveto.yellow;

import android.app.Application;
import android.provider.Settings;

import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * Sets up what every screen expects to be ready: the preferences, the image loader and the
 * analytics objects.
 */
public class YellowApplication extends Application {

    /**
     * The trackers the app may use. Only the app-wide tracker is used.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * State kept across screens for as long as the home screen lives. release() forgets it.
     */
    public static class SharedState {
        private boolean locationDialogShown;

        public void release() {
            locationDialogShown = false;
        }
    }

    /**
     * The one Mixpanel object of the app. Callers read it under both names.
     */
    public static MixpanelAPI analytics;
    public static MixpanelAPI mixpanel;

    public static final SharedState sharedState = new SharedState();

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getUniqueId below, which reads the preferences this sets up.
        SharedPreferencesHelper.init(this);
        // The device's id, sent with each login and sign-up.
        if (SharedPreferencesHelper.getUniqueId() == null) {
            SharedPreferencesHelper.setUniqueId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        // Done once here so every screen can use ImageLoader.getInstance() without configuring it
        // again.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        analytics = MixpanelAPI.getInstance(this, "MIXPANEL_TOKEN_PLACEHOLDER");
        mixpanel = analytics;
    }

    /**
     * Builds a tracker the first time an id is asked for and returns that same tracker afterwards.
     * The method is synchronized so two threads cannot both build and store one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X"));
        }
        return trackers.get(trackerId);
    }

    public static boolean isLocationDialogShown() {
        return sharedState.locationDialogShown;
    }

    public static void setLocationDialogShown(boolean shown) {
        sharedState.locationDialogShown = shown;
    }
}
