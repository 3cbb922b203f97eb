/*
 * Holds one shared list of listeners and forwards three kinds of ratings event to each of them, in
 * the order they registered. Code that reports an event calls getInstance and then one of the
 * notify methods. Screens join with addListener and leave with removeListener. The bus itself
 * never uses Rater; that interface only describes the screen the rating dialog talks to.
 */
package com.galveto.yellow.net;

import com.galveto.yellow.model.dto.CommunityRatingsDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.net.request.RequestRatings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide bus for ratings events. RatingsParser reports the ratings it parses and the rating
 * screen reports a rating it could not post; every registered listener hears each event. Events
 * are sent on the thread that reports them, often a background thread, so listeners that touch
 * views move to the UI thread themselves.
 */
public class RatingsListener {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final RatingsListener instance = new RatingsListener();

    /**
     * Copied on each change, so a listener may add or remove itself while an event is sent.
     */
    private final List<OnRatingsHandledListener> listeners = new CopyOnWriteArrayList<OnRatingsHandledListener>();

    /**
     * Told about ratings events. Fragments register in onStart and unregister in onStop.
     */
    public interface OnRatingsHandledListener {
        /**
         * The user's own ratings as they were sent, after posting them failed.
         */
        void onRatings(RatingsDTO ratings);

        /**
         * The community's rating of a business, as parsed from the server.
         */
        void onCommunityRatings(CommunityRatingsDTO communityRatings);

        /**
         * The user's ratings of a business, as parsed from the server.
         */
        void onRatingsUpdated(RatingsDTO ratings);
    }

    /**
     * The screen that posts ratings for the rating dialog and hears its rating changes.
     */
    public interface Rater {
        /**
         * The overall rating shown in the dialog, when it is submitted or cancelled.
         */
        void onRatingChanged(float rating);

        /**
         * Asked to post the ratings the request carries.
         */
        void onRatingsRequested(RequestRatings request);
    }

    private RatingsListener() {
    }

    public static RatingsListener getInstance() {
        return instance;
    }

    /**
     * A listener added twice is kept once.
     */
    public void addListener(OnRatingsHandledListener listener) {
        // contains compares with equals, so two listeners that are equal count as duplicates; a
        // null listener is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnRatingsHandledListener listener) {
        // Removing a listener that is not registered does nothing.
        listeners.remove(listener);
    }

    public void notifyRatingsUpdated(RatingsDTO ratings) {
        // The loop walks a snapshot taken when it starts, so a listener removed during the loop
        // may still receive this event.
        for (OnRatingsHandledListener listener : listeners) {
            listener.onRatingsUpdated(ratings);
        }
    }

    public void notifyCommunityRatings(CommunityRatingsDTO communityRatings) {
        for (OnRatingsHandledListener listener : listeners) {
            listener.onCommunityRatings(communityRatings);
        }
    }

    /**
     * This sends onRatings, the failed-post event; onRatingsUpdated is sent only by
     * notifyRatingsUpdated.
     */
    public void notifyRatingsReceived(RatingsDTO ratings) {
        for (OnRatingsHandledListener listener : listeners) {
            listener.onRatings(ratings);
        }
    }
}
