/*
 * Tests the favourite, been-here and check-in buttons on the details screen and the user's
 * favourites and been-here lists, after the seed user signs in and syncs against a fresh
 * ListingsServer. Each action is checked against the server store through marks, which lists every
 * record of a kind as "user/business" while holding the store's lock. swipe builds a right-drag
 * from raw touch events. The favourites test also blocks the app's serial AsyncTask queue to show
 * that a removal still reaches the server after the screen has been paused.
 */
package com.galveto.yellow.business;

import static com.galveto.yellow.business.BusinessScreens.business;
import static com.galveto.yellow.business.BusinessScreens.listed;
import static com.galveto.yellow.business.BusinessScreens.loaded;
import static com.galveto.yellow.business.BusinessScreens.mark;
import static com.galveto.yellow.business.BusinessScreens.names;
import static com.galveto.yellow.business.BusinessScreens.nextStarted;
import static com.galveto.yellow.business.BusinessScreens.open;
import static com.galveto.yellow.business.BusinessScreens.openDetails;
import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BeenhereActivity;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.FavouritesActivity;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J-28 favourite, J-29 been here, J-30 check-in on the details screen; J-31 and J-32 the lists. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndCheckinsTest {

    private ListingsServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        SignedInUser.sync(SignedInUser.signIn());
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** "user/business" of each record of this kind in the server's store. */
    private List<String> marks(String kind) {
        // Example: a favourite by user 1 for business 1 reads "1/1".
        List<String> marks = new ArrayList<>();
        synchronized (server.data()) {
            for (JsonElement mark : server.data().getAsJsonArray(kind)) {
                marks.add(mark.getAsJsonObject().get("user_id").getAsString() + "/"
                        + mark.getAsJsonObject().get("business_id").getAsString());
            }
        }
        return marks;
    }

    @Test
    public void j28_favouriteTogglesOnTheServer() throws Exception {
        // Opened with no marks, the first tap must add one record and the second must remove it
        // again.
        final View favourite = loaded(openDetails("Lotus Kitchen")).findViewById(R.id.mFavouriteButton);
        favourite.performClick();
        waitFor(favourite::isSelected);
        assertEquals(Arrays.asList("1/1"), marks("favorites"));
        favourite.performClick();
        waitFor(() -> !favourite.isSelected());
        assertEquals(Arrays.asList(), marks("favorites"));
    }

    @Test
    public void j29_beenHereTogglesOnTheServer() throws Exception {
        final View beenHere = loaded(openDetails("Casa Pasta")).findViewById(R.id.mBeenhereButton);
        beenHere.performClick();
        waitFor(beenHere::isSelected);
        // "1/2" is user 1 on business 2, the place opened here.
        assertEquals(Arrays.asList("1/2"), marks("beenhere"));
        beenHere.performClick();
        waitFor(() -> !beenHere.isSelected());
        assertEquals(Arrays.asList(), marks("beenhere"));
    }

    @Test
    public void j28_j29_favouriteAndBeenHereTheServerRefusesStayOff() throws Exception {
        BusinessDetailScrollActivity details = loaded(openDetails("Lotus Kitchen"));
        // The place is taken off the server meanwhile, which then refuses marks for it.
        synchronized (server.data()) {
            // Drops the first business from the server store while the details screen stays open.
            server.data().getAsJsonArray("businesses").remove(0);
        }
        for (int button : new int[] {R.id.mFavouriteButton, R.id.mBeenhereButton}) {
            details.findViewById(button).performClick();
            // Each tap shows a progress dialog; once it closes, the refused button must still be
            // unselected.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(details.findViewById(button).isSelected());
        }
    }

    @Test
    public void j30_checkInPostsOnFacebookThenToTheServer() throws Exception {
        BusinessDetailScrollActivity details = loaded(openDetails("Lotus Kitchen"));
        // The check-in goes through Facebook, so the login must finish first.
        BusinessScreens.signInWithFacebook(details);
        details.findViewById(R.id.mCheckinButton).performClick();
        // Confirms the check-in in the dialog it opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !marks("checkins").isEmpty());
        synchronized (server.data()) {
            JsonObject checkin = server.data().getAsJsonArray("checkins").get(0).getAsJsonObject();
            assertEquals("1/1", marks("checkins").get(0));
            // The server record keeps the place's Facebook id and a post id of digits, an
            // underscore and digits.
            assertEquals("1001", checkin.get("fb_place_id").getAsString());
            assertTrue(checkin.get("post_id").getAsString().matches("\\d+_\\d+"));
        }
        // The check-in's progress ends.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A finger drags the row more than half the list's width to the right. */
    private static void swipe(ListView list, View row) {
        // Screen coordinates of the row; y is its vertical middle.
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float y = at[1] + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down 10 px in, moves at 60 and 200 px, up at 80% of the list width; for a 480 px list
        // the finger lifts 384 px from the row's left.
        float[] xs = {at[0] + 10, at[0] + 60, at[0] + 200, at[0] + list.getWidth() * 0.8f};
        for (int i = 0; i < xs.length; i++) {
            // The first point is the down, the last the up and the rest moves, timed 100 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 100, action, xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void j31_ownFavouritesListNearestFirstAndSwipeRemovesOne() throws Exception {
        // Favourites for business 3 and then business 1, so store order is not the order expected
        // on screen.
        mark(server, "favorites", 1, 3);
        mark(server, "favorites", 1, 1);
        // The user stands at Bean There Cafe.
        SharedPreferencesHelper.putDouble("users_current_lat", 27.7300);
        SharedPreferencesHelper.putDouble("users_current_lon", 85.3400);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavouritesActivity.class).putExtra("UserID", "1");
        ActivityController<FavouritesActivity> screen = Robolectric.buildActivity(FavouritesActivity.class, intent).setup();
        final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        waitFor(() -> listed(list).size() == 2);
        assertEquals(Arrays.asList("Bean There Cafe", "Lotus Kitchen"), names(listed(list)));

        // The app's serial task queue is still busy when the user swipes the row away and leaves.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Swiping the first row removes it from the list at once, before any server call can run.
        swipe(list, list.getChildAt(0));
        waitFor(() -> listed(list).size() == 1);
        // The screen is paused first, and only then is the queue released; the server must still
        // lose the "1/3" favourite.
        screen.pause();
        busy.countDown();
        waitFor(() -> marks("favorites").equals(Arrays.asList("1/1")));

        // The row left over opens the details of Lotus Kitchen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Lotus Kitchen", business(nextStarted()).getName());
    }

    @Test
    public void j32_beenHereListOpensDetails() throws Exception {
        // One been-here record, user 1 at business 2.
        mark(server, "beenhere", 1, 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeenhereActivity.class).putExtra("UserID", "1");
        final ListView list = (ListView) open(BeenhereActivity.class, intent).findViewById(android.R.id.list);
        waitFor(() -> listed(list).size() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = nextStarted();
        assertEquals(BusinessDetailScrollActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Casa Pasta", business(details).getName());
    }
}
