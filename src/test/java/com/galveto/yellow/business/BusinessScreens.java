/*
 * Static helpers shared by the business tests, for opening screens, reading lists and texts, and
 * editing the server store. open builds an activity after checking that the intent targets it.
 * nextStarted here runs the main looper once and returns the next started intent or null, without
 * waiting. openDetails chains openPlaces, clickRow and open. mark writes to the server's JSON
 * store under its lock, and rows counts the rows of a local content provider table.
 */
package com.galveto.yellow.business;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.google.gson.JsonObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.ArrayList;
import java.util.List;

import listings.ListingsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the places, details, reviews and favourites tests do on the screens. */
final class BusinessScreens {

    private BusinessScreens() {
    }

    /**
     * Fails at once if the app started a different screen than the test expected.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs everything queued on the main looper, then pops one started intent. Returns null when
     * nothing was started, which tests use to show that a tap opened nothing.
     */
    static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Places to eat, as the drawer's item and a BUSINESS notification open them. */
    static HomeActivity openPlaces() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("MODE", 1312);
        return open(HomeActivity.class, intent);
    }

    /** The businesses a list shows, in order (header and footer rows left out). */
    static List<BusinessDTO> listed(ListView list) {
        List<BusinessDTO> businesses = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list, so waitFor can poll before the list has been filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Header and footer rows hold no BusinessDTO and are skipped by this check.
            if (adapter.getItem(i) instanceof BusinessDTO) {
                businesses.add((BusinessDTO) adapter.getItem(i));
            }
        }
        return businesses;
    }

    static List<String> names(List<BusinessDTO> businesses) {
        List<String> names = new ArrayList<>();
        for (BusinessDTO business : businesses) {
            names.add(business.getName());
        }
        return names;
    }

    /** Waits for the list to show the business, then taps its row. */
    static void clickRow(final ListView list, final String name) throws InterruptedException {
        // After the wait the adapter is set and holds the name, so the loop finds the row.
        waitFor(() -> names(listed(list)).contains(name));
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof BusinessDTO && name.equals(((BusinessDTO) adapter.getItem(i)).getName())) {
                // A fresh row view from the adapter, with the row's position and id, as a real tap
                // passes them.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
    }

    /** The business's details, reached by tapping it in places to eat. */
    static BusinessDetailScrollActivity openDetails(String name) throws InterruptedException {
        clickRow((ListView) openPlaces().findViewById(android.R.id.list), name);
        // The intent the row tap started must target the details screen.
        return open(BusinessDetailScrollActivity.class, nextStarted());
    }

    /** Waits for the details screen to show the server's answer (the community rating). */
    static BusinessDetailScrollActivity loaded(final BusinessDetailScrollActivity details) throws InterruptedException {
        // The community rating shows only once the server's details have arrived.
        waitFor(() -> details.findViewById(R.id.mCommunityRating).getVisibility() == View.VISIBLE);
        return details;
    }

    /** Adds to the server's store a favourite, been-here or check-in record of the user for the business. */
    static void mark(ListingsServer server, String kind, int userId, int businessId) {
        synchronized (server.data()) {
            JsonObject mark = new JsonObject();
            // The id is the count plus one; with two records already stored the new one gets 3.
            mark.addProperty("id", server.data().getAsJsonArray(kind).size() + 1);
            mark.addProperty("user_id", userId);
            mark.addProperty("business_id", businessId);
            mark.addProperty("created", "2024-03-01 10:00:00");
            server.data().getAsJsonArray(kind).add(mark);
        }
    }

    static BusinessDTO business(Intent intent) {
        // The DTO the app put under the "business" extra.
        return intent.getParcelableExtra("business");
    }


    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int parentId, int id) {
        return ((TextView) activity.findViewById(parentId).findViewById(id)).getText().toString();
    }

    static int rows(Uri uri) {
        // All rows and columns; only the count is kept, and the cursor is closed before returning.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The user signs in to Facebook (through the simple-fb stand-in). */
    static void signInWithFacebook(Activity activity) throws InterruptedException {
        // A one-element array, so the callback can set a flag the wait reads. Only onLogin sets
        // it, so a failed or refused login leaves it false and the wait cannot pass.
        final boolean[] signedIn = new boolean[1];
        SimpleFacebook.getInstance(activity).login(new OnLoginListener() {
            @Override
            public void onLogin() {
                signedIn[0] = true;
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
            }

            @Override
            public void onThinking() {
            }

            @Override
            public void onException(Throwable throwable) {
            }

            @Override
            public void onFail(String reason) {
            }
        });
        waitFor(() -> signedIn[0]);
    }
}
