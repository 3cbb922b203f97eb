/*
 * Exercises the account flows end to end against a live local listings server. Each test starts a
 * fresh server with the seed user signed in through SignedInUser, and stops the server afterwards.
 * The tests drive the real activities through Robolectric and poll the main looper with waitFor,
 * because loads and syncs finish asynchronously. Helpers open the city selector in either of its
 * two modes, pick a city, click a settings preference by key and read what the server stored for
 * the user. Server data is always read or changed under a lock on its data object.
 */
package com.galveto.yellow.auth;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.GettingStartedYellowActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.activity.PrefsActivity;
import com.galveto.yellow.activity.auth.AuthenticatorActivity;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.google.gson.JsonElement;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J-9, J-11 to J-13: the signed-in account, its token, logout and the city, against the listings server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ListingsServer server;
    private Context app;
    private AccountManager accounts;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // The server must be up before signIn, which asks it for a token.
        server = SignedInUser.startServer();
        app = RuntimeEnvironment.getApplication();
        accounts = AccountManager.get(app);
        account = SignedInUser.signIn();
    }

    @After
    public void tearDown() {
        SignedInUser.stopServer(server);
    }

    @Test
    public void j09_authenticatorAnswersOtherCallers() throws Exception {
        // The token cached at sign-in is what the authenticator hands to another caller.
        String cached = accounts.peekAuthToken(account, "Full access");
        assertEquals(cached, tokenAnswer().getString(AccountManager.KEY_AUTHTOKEN));

        // Once the cached token is invalidated, the authenticator must fetch a new one from the
        // server and cache it.
        accounts.invalidateAuthToken("com.galveto.yellow", cached);
        String fresh = tokenAnswer().getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(fresh);
        assertNotEquals(cached, fresh);
        assertEquals(fresh, accounts.peekAuthToken(account, "Full access"));

        accounts.invalidateAuthToken("com.galveto.yellow", fresh);
        // With neither a token nor a password, the authenticator can only ask for sign-in, so it
        // answers with an intent for the login screen that names the account.
        accounts.clearPassword(account);
        Intent signIn = tokenAnswer().getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(SignedInUser.EMAIL, signIn.getStringExtra("ACCOUNT_NAME"));
    }

    @Test
    public void j11_tokenRefreshThroughTheCitySelector() throws Exception {
        String revoked = accounts.peekAuthToken(account, "Full access");
        // Makes the server reject the cached token, so the city load must refresh it before the
        // two cities can arrive.
        server.revokeTokens();
        final ListView list = (ListView) citySelector(true).findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertNotEquals(revoked, accounts.peekAuthToken(account, "Full access"));

        // A server that no longer knows the user refuses the refresh too: the load ends there.
        synchronized (server.data()) {
            server.data().getAsJsonArray("users").remove(0);
        }
        server.revokeTokens();
        final TextView message = (TextView) citySelector(true).findViewById(R.id.loadstatusview_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE && message.getText().length() > 0);
        assertEquals("Unable to load cities, please check your connection.", message.getText().toString());
    }

    @Test
    public void j12_logoutFromSettings() throws Exception {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        clickPreference(settings, "logout_yellow");
        // Confirms the logout dialog; idling the looper then runs the removal and starts the next
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, accounts.getAccountsByType("com.galveto.yellow").length);
        assertFalse(new SessionManager(app).isLoggedIn());
        // An empty city id, not null, shows that the city was cleared.
        assertEquals("", SharedPreferencesManager.getCityId());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GettingStartedYellowActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void j12_logoutWhenNoLongerSignedInShowsTheToast() throws Exception {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // With the account removed first, logout finds no signed-in user, so no dialog is shown,
        // only the toast.
        accounts.removeAccount(account, null, null);
        clickPreference(settings, "logout_yellow");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("To logout, you need to login first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j13_chooseCity() throws Exception {
        // With no saved city, the selector acts as the first-time choice, which ends by starting
        // home with a refresh.
        SharedPreferencesManager.saveCity(null);
        CitySelectorActivity activity = citySelector(false);
        chooseHillview(activity);

        Intent home = SignInTest.nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("TRIGGER_REFRESH", false));
        assertEquals("Hillview", SharedPreferencesManager.getCityName());
        // The choice is also written to the server, and is read back here from the user record it
        // stored.
        assertEquals("2", userData("current_city_id"));
    }

    @Test
    public void j13_chosenFromSettingsGoesBackWithRefreshAndCacheCleared() throws Exception {
        // A cached business row, which choosing another city must clear.
        ContentValues business = new ContentValues();
        business.put("_id", 7L);
        business.put("name", "Momo House");
        app.getContentResolver().insert(TableContract.businessUri, business);
        CitySelectorActivity activity = citySelector(true);
        chooseHillview(activity);

        waitFor(activity::isFinishing);
        assertEquals("2", SharedPreferencesManager.getCityId());
        // The check waits for the follow-up sync to end, so the row count is read once nothing
        // more is writing to the table.
        SignedInUser.waitForSync(account);
        try (Cursor rows = app.getContentResolver().query(TableContract.businessUri, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void j13_failureAndOfflineTexts() throws Exception {
        // A session with user id 99, which the server does not know, makes saving the city fail,
        // so the saved city stays 1.
        new SessionManager(app).createLoginSession("Test", "User", SignedInUser.EMAIL, "99");
        CitySelectorActivity activity = citySelector(true);
        chooseHillview(activity);
        waitFor(() -> "Please select again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", SharedPreferencesManager.getCityId());

        // Port 1 on the loopback address refuses connections, so the load fails while the device
        // still counts as online.
        System.setProperty("yellow.server", "http://127.0.0.1:1");
        CitySelectorActivity offline = citySelector(true);
        final TextView message = (TextView) offline.findViewById(R.id.loadstatusview_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE && message.getText().length() > 0);
        assertEquals("Unable to load cities, please check your connection.", message.getText().toString());
        // Once every network is down, the refresh button leads to the notice screen instead of
        // another load.
        SignedInUser.goOffline();
        offline.findViewById(R.id.loadstatusview_refresh_button).performClick();
        assertEquals(NoticeDisplayerActivity.class.getName(), SignInTest.nextStarted().getComponent().getClassName());
    }

    private Bundle tokenAnswer() throws Exception {
        // Blocks on the future. With notifyAuthFailure false and no activity, a needed sign-in
        // comes back as an intent in the bundle instead of being started.
        return accounts.getAuthToken(account, "Full access", null, false, null, null).getResult();
    }

    /** The city selector, opened as the settings open it (user-initiated) or as home does. */
    private CitySelectorActivity citySelector(boolean userInitiated) {
        Intent intent = new Intent(app, CitySelectorActivity.class);
        if (userInitiated) {
            intent.putExtra("User Initiated", true);
        }
        return Robolectric.buildActivity(CitySelectorActivity.class, intent).setup().get();
    }

    /** Waits for the cities, taps "Hillview" and confirms. */
    private void chooseHillview(CitySelectorActivity activity) throws InterruptedException {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The two cities can arrive in either order, so the position is chosen from the item's
        // name.
        int position = ((CityDTO) list.getAdapter().getItem(1)).getName().equals("Hillview") ? 1 : 0;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        activity.findViewById(android.R.id.button1).performClick();
    }

    private static void clickPreference(PrefsActivity settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Walks the adapter rather than the views, because preference rows are made on demand; an
        // unknown key fails the test.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                // Idling lets the click's dialog or toast appear before the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** What the server stores for the seed user under the key. */
    private String userData(String key) {
        synchronized (server.data()) {
            for (JsonElement user : server.data().getAsJsonArray("users")) {
                // The seed user is the one whose id is "1", the id the session in signIn uses.
                if (user.getAsJsonObject().get("id").getAsString().equals("1")) {
                    return user.getAsJsonObject().get(key).getAsString();
                }
            }
        }
        throw new AssertionError("no seed user");
    }
}
