/*
 * Prepares each test's world. startServer launches the local listings server, publishes its URL
 * through a system property and clears static app state bound to an earlier application;
 * stopServer removes the property again. signIn builds the signed-in state, taking its token from
 * that server, so it must come after startServer. sync and waitForSync drive the app's refresh and
 * block on the main looper until the sync has ended, and goOffline disconnects every network the
 * connectivity service lists.
 */
package com.galveto.yellow;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.net.sync.SyncService;
import com.galveto.yellow.net.sync.SyncUtils;

import java.io.IOException;

import listings.ListingsServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the listings server the app is pointed at, and the seed user signed in as the app
 * leaves it after an e-mail login (account with password and token, session, city), and the
 * device going offline.
 */
public final class SignedInUser {

    /**
     * The account name of the seed user; signIn and the tests use it.
     */
    public static final String EMAIL = "test@yellow.example";
    /** md5 of "secret123", as the app sends and stores it. */
    public static final String PASSWORD_HASH = "5dba6284fe6f4b615694a6ec08e46428";

    private SignedInUser() {
    }

    /** Starts a listings server on a free port and points the app at it. */
    public static ListingsServer startServer() throws IOException {
        // Port 0 lets the server take any free port, so repeated runs do not clash; its URL
        // carries the port it chose.
        ListingsServer server = ListingsServer.start(0);
        System.setProperty("yellow.server", server.url());
        // The app keeps one AccountManager in a static field, set on first use; each test has a new
        // application, and work left running from the test before must not set the old one again.
        SyncUtils.accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Likewise the sync service's one adapter, made with the application it was first bound in.
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
        return server;
    }

    public static void stopServer(ListingsServer server) {
        // The property is cleared before the server stops, so nothing started afterwards takes the
        // old address.
        System.clearProperty("yellow.server");
        server.stop();
    }

    /** Asks for the data sync as the app's refresh does, and waits for it to end. */
    public static void sync(Account account) throws InterruptedException {
        // The request goes through the app's own trigger, so it reaches the sync shadow as a real
        // requestSync would.
        SyncUtils.triggerRefresh(RuntimeEnvironment.getApplication());
        waitForSync(account);
    }

    /** Waits until the sync the app requested has run to its end, the server's base_url stored. */
    public static void waitForSync(Account account) throws InterruptedException {
        // A stored base_url tells a finished sync apart from no sync at all, since both show
        // neither a pending nor an active sync.
        MainLooper.waitFor(() -> SharedPreferencesHelper.getString("base_url", null) != null
                && !ContentResolver.isSyncPending(account, "com.galveto.yellow")
                && !ContentResolver.isSyncActive(account, "com.galveto.yellow"));
    }

    /** Signs the seed user in: account, token from the server, session and city. */
    public static Account signIn() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(context);
        // The account type is the one the sync adapter must declare, so syncs for this account
        // find the app's adapter.
        Account account = new Account(EMAIL, "com.galveto.yellow");
        accountManager.addAccountExplicitly(account, PASSWORD_HASH, null);
        // The token comes from the running server, which is why startServer has to be called
        // first.
        accountManager.setAuthToken(account, "Full access",
                UserFunctions.requestAccessToken(EMAIL, PASSWORD_HASH, "com.galveto.yellow"));
        // The last argument is the user id the server holds for the seed user. AccountTest swaps
        // it for an unknown id to make saving a city fail.
        new SessionManager(context).createLoginSession("Test", "User", EMAIL, "1");
        SharedPreferencesManager.saveCity(new CityDTO("1", "Lakeside", 27.7172, 85.324));
        return account;
    }

    /** Every network the device knows drops its connection. */
    public static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // Only the connection state changes. The networks stay listed, so code that checks the
            // connection sees them as offline.
            Shadows.shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }
}
