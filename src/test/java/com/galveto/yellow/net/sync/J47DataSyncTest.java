package com.galveto.yellow.net.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.model.provider.TableContract;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J-47 (data sync) and J-11 (a 401 answer refreshes the token), through the app's SyncAdapter as
 * the sync framework runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class J47DataSyncTest {

    private ListingsServer server;
    private Context context;
    private Account account;
    private AccountManager accountManager;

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

    /** The framework calls onPerformSync on a thread of its own. */
    private SyncResult sync() throws InterruptedException {
        final SyncResult result = new SyncResult();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                new SyncAdapter(context, true).onPerformSync(account, new Bundle(),
                        "com.galveto.yellow", null, result);
            }
        });
        thread.start();
        thread.join(30000);
        return result;
    }

    private Map<Long, String> names(android.net.Uri uri) {
        Map<Long, String> names = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(uri, TableContract.amenitiesColumns, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    @Test
    public void j47_syncStoresConfigAndMergesServerListsIntoTheProvider() throws Exception {
        sync();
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
            amenities.remove(3);
            JsonObject added = new JsonObject();
            added.addProperty("id", 9);
            added.addProperty("name", "Rooftop");
            added.addProperty("descriptions", "Seats on the roof");
            amenities.add(added);
        }
        sync();
        Map<Long, String> amenities = names(TableContract.businessAmenitiesUri);
        assertEquals(4, amenities.size());
        assertEquals("Free Wi-Fi", amenities.get(1L));
        assertEquals("Rooftop", amenities.get(9L));
        assertEquals(null, amenities.get(4L));
    }

    @Test
    public void j11_aStatusCode401AnswerRefreshesTheTokenAndRetries() throws Exception {
        String stale = accountManager.peekAuthToken(account, "Full access");
        server.revokeTokens();

        sync();

        String fresh = accountManager.peekAuthToken(account, "Full access");
        assertNotNull(fresh);
        assertNotEquals(stale, fresh);
        assertEquals(server.url() + "/", SharedPreferencesHelper.getString("base_url", null));
        assertEquals(4, names(TableContract.businessAmenitiesUri).size());
    }
}
