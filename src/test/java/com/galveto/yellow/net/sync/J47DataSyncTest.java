/*
 * Runs real syncs, started from home, against the local listings server, then checks what lands in
 * the content provider and shared preferences. Each test starts a server and signs in first.
 * signedInHome launches home with the refresh extra and pullToRefresh calls the home fragment's
 * refresh, and both wait until the account's sync ends and the swipe layout is enabled again. The
 * first test edits the server's JSON between syncs to cover renames, removals, additions, an
 * unchanged rerun and an answer that does not parse; the second revokes tokens to check that the
 * token is replaced.
 */
package com.galveto.yellow.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;

import com.galveto.yellow.MainLooper;
import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.fragment.HomeFragment;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.datasource.AmenitiesDatasource;
import com.galveto.yellow.model.provider.TableContract;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J-47 (data sync) and J-11 (a 401 answer refreshes the token): the syncs home asks for, run by
 * the host's sync manager through the app's SyncService.
 */
@RunWith(RobolectricTestRunner.class)
public class J47DataSyncTest {

    private ListingsServer server;
    private Context context;
    private Account account;
    private AccountManager accountManager;
    /**
     * Set only by signedInHome, which must therefore run before pullToRefresh or waitForSync,
     * since both read home.
     */
    private HomeActivity home;

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        account = SignedInUser.signIn();
        context = RuntimeEnvironment.getApplication();
        accountManager = AccountManager.get(context);
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** Home as sign-in leaves the user there, asking for a refresh; waits for that sync to end. */
    private void signedInHome() throws InterruptedException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        home = Robolectric.buildActivity(HomeActivity.class, intent.putExtra("TRIGGER_REFRESH", true)).setup().get();
        waitForSync();
    }

    /** Home's pull to refresh; waits for the sync to end, and home's loading state with it. */
    private void pullToRefresh() throws InterruptedException {
        ((HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HOME")).onRefresh();
        waitForSync();
    }

    private void waitForSync() throws InterruptedException {
        SignedInUser.waitForSync(account);
        // The swipe layout is enabled again once home's loading ends, so the next step never sees
        // home mid-refresh.
        MainLooper.waitFor(() -> home.findViewById(R.id.swipeRefreshLayout).isEnabled());
    }

    private Map<Long, String> names(android.net.Uri uri) {
        Map<Long, String> names = new HashMap<>();
        // Both amenities and cuisines are read with the amenities columns, taking column 0 as the
        // id and column 1 as the name. A repeated id keeps the last name read.
        Cursor cursor = context.getContentResolver().query(uri, TableContract.amenitiesColumns, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    @Test
    public void j47_syncStoresConfigAndMergesServerListsIntoTheProvider() throws Exception {
        signedInHome();
        // The stored base URL is the server's URL with a trailing slash added.
        assertEquals(server.url() + "/", SharedPreferencesHelper.getString("base_url", null));
        assertEquals("1.0", SharedPreferencesHelper.getString("latest_version_name", null));
        assertEquals(4, names(TableContract.businessAmenitiesUri).size());
        assertEquals("Italian", names(TableContract.businessCuisinesUri).get(2L));
        Cursor dishes = context.getContentResolver().query(TableContract.specialDishUri,
                TableContract.specialDishColumns, null, null, null);
        assertEquals(2, dishes.getCount());
        dishes.close();

        synchronized (server.data()) {
            JsonArray amenities = server.data().getAsJsonArray("amenities");
            amenities.get(0).getAsJsonObject().addProperty("name", "Free Wi-Fi");
            // Removing the row at index 3 (id 4) and adding id 9 leaves four amenities, so the
            // later size check proves a removal and an addition, not just a rename.
            amenities.remove(3);
            JsonObject added = new JsonObject();
            added.addProperty("id", 9);
            added.addProperty("name", "Rooftop");
            added.addProperty("descriptions", "Seats on the roof");
            amenities.add(added);
            server.data().getAsJsonArray("cuisines").get(1).getAsJsonObject().addProperty("name", "Trattoria");
        }
        pullToRefresh();
        Map<Long, String> amenities = names(TableContract.businessAmenitiesUri);
        assertEquals(4, amenities.size());
        assertEquals("Free Wi-Fi", amenities.get(1L));
        assertEquals("Rooftop", amenities.get(9L));
        assertEquals(null, amenities.get(4L));
        assertEquals("Trattoria", names(TableContract.businessCuisinesUri).get(2L));

        // The same amenities again leave every stored row as it is.
        byte[] same;
        synchronized (server.data()) {
            same = server.data().getAsJsonArray("amenities").toString().getBytes(StandardCharsets.UTF_8);
        }
        SyncResult again = new SyncResult();
        // syncAmenities is called directly, fed the server's current amenities as bytes. Zero
        // updates shows that unchanged rows are not rewritten.
        new SyncAdapter(context, false).syncAmenities(new ByteArrayInputStream(same), again, new AmenitiesDatasource(context));
        assertEquals(0, again.stats.numUpdates);

        // A cuisines answer that does not parse still ends the sync, and keeps the stored cuisines.
        synchronized (server.data()) {
            // Changing an id to the text "one" makes the cuisines answer fail to parse. The
            // refresh must still finish for waitForSync to return, and the earlier rename
            // survives.
            server.data().getAsJsonArray("cuisines").get(0).getAsJsonObject().addProperty("id", "one");
        }
        pullToRefresh();
        assertEquals("Trattoria", names(TableContract.businessCuisinesUri).get(2L));
    }

    @Test
    public void j11_aStatusCode401AnswerRefreshesTheTokenAndRetries() throws Exception {
        String stale = accountManager.peekAuthToken(account, "Full access");
        // Tokens are revoked before the first sync, so its first request is refused with status
        // 401. A fresh token that differs from the stale one, plus a completed sync, shows that
        // the token was replaced and the sync retried.
        server.revokeTokens();

        signedInHome();

        String fresh = accountManager.peekAuthToken(account, "Full access");
        assertNotNull(fresh);
        assertNotEquals(stale, fresh);
        assertEquals(server.url() + "/", SharedPreferencesHelper.getString("base_url", null));
        assertEquals(4, names(TableContract.businessAmenitiesUri).size());
    }
}
