/*
 * Drives the home activity under Robolectric against a local listings server, covering launch
 * routing, the collections list and its refreshes, the navigation drawer, device location, and the
 * alerts and rate prompt that home shows. Setup starts a fresh server and releases the
 * application's shared state, and teardown stops the server. The static helpers wrap the main
 * looper's shadow to drain or advance virtual time, pop started-activity intents from the
 * application shadow, and find shown dialogs and tagged fragments. Tests assert through those
 * intents, fragment tags, view state, shared preferences and the server's JSON data, and they
 * always read or change that data inside a block synchronized on server.data().
 */
package com.galveto.yellow.home;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.GettingStartedYellowActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.activity.PrefsActivity;
import com.galveto.yellow.activity.ProfileDetailsActivity;
import com.galveto.yellow.activity.SendFeedbackActivity;
import com.galveto.yellow.activity.SuggestNewPlaceActivity;
import com.galveto.yellow.fragment.BusinessListingFragmentWithLoaders;
import com.galveto.yellow.fragment.EventsListingsFragments;
import com.galveto.yellow.fragment.HomeFragment;
import com.galveto.yellow.fragment.PromosAndDealsFragment;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.google.gson.JsonObject;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: the start gate, the home screen, its drawer, device location and the prompts. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Sync status is kept per account and authority, so requests filed under any other authority
     * would not be counted by syncRequests.
     */
    private static final String AUTHORITY = "com.galveto.yellow";

    private ListingsServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps data edits made by one test, such as an added place or a
        // bumped config version, out of the next.
        server = SignedInUser.startServer();
        // Kept by the app for as long as a home screen lives; these tests end none.
        YellowApplication.sharedState.release();
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** The launcher's intent, as the phone builds it. */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager rather than being built by hand, so it follows
        // whichever activity the manifest marks as launcher.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static HomeActivity launchHome() {
        // setup() takes the activity through create, start, post-create, resume and visible. The
        // idle then runs work posted during those steps, so the screen is settled before a test
        // inspects it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static Intent nextStarted() {
        // The started-activity list is a queue and this call removes its head, so each intent is
        // seen once and an empty queue gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String nextStartedClass() {
        Intent intent = nextStarted();
        // Null also covers implicit intents that carry only an action or data and no component,
        // such as the settings and store intents read elsewhere through nextStarted.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static void idleFor(long millis) {
        // Moves the main looper's virtual clock forward by millis and runs every task due by then.
        // With 0 it runs only tasks that are already due, such as a posted click handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown dialog whose content has the view, or null. */
    private static Dialog shownDialogWith(int viewId) {
        // The shown-dialog list keeps dialogs that were later dismissed, which is why each one is
        // checked with isShowing. The first match in shown order wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The shown alert whose positive button reads so, or null. */
    private static AlertDialog shownAlert(String positiveButton) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matching is by the positive button's label, so two alerts showing at the same time
            // with different buttons (OK, Allow, Settings, Sure) are told apart.
            if (dialog instanceof AlertDialog && dialog.isShowing() && positiveButton.equals(
                    String.valueOf(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static int syncRequests(Account account) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        // Status stays null until the first request for this account and authority, which reads as
        // 0. Each later request adds one, so j14 sees 1 and then 2.
        return status == null ? 0 : status.syncRequests;
    }

    private static void clickDrawerItem(HomeActivity home, int position) {
        // The list's item-click listener is invoked for that position exactly as a tap would
        // invoke it, without opening the drawer first.
        shadowOf((ListView) home.findViewById(R.id.drawer_list)).performItemClick(position);
    }

    private static boolean visible(HomeActivity home, String tag, Class<?> type) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(tag);
        // isInstance is false for null, so a missing tag reads as not visible instead of throwing.
        // A fragment that is present but hidden or detached also reads false.
        return type.isInstance(fragment) && fragment.isVisible();
    }

    private static ListView collectionsList(HomeActivity home) throws Exception {
        final HomeActivity screen = home;
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                ListView list = (ListView) screen.findViewById(android.R.id.list);
                // The header counts as one adapter row, so a count above 2 means at least two
                // collections have loaded, which items 1 and 2 in j14 depend on.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        });
        return (ListView) home.findViewById(android.R.id.list);
    }

    @Test
    public void j01_startGate() throws Exception {
        // First start: neither account nor city; sign-in comes first, the city after it.
        HomeActivity signedOut = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup().get();
        // Without an account, home stays alive behind the sign-in screen, unlike the no-city case
        // below, which finishes.
        assertFalse(signedOut.isFinishing());
        assertEquals(GettingStartedYellowActivity.class.getName(), nextStartedClass());
        // A second pop returning null proves that exactly one activity was started.
        assertNull(nextStarted());

        Account account = SignedInUser.signIn();
        SharedPreferencesManager.saveCity(null);
        // Only create() runs here, since home finishes during create, and its state is checked
        // before any later lifecycle step.
        HomeActivity noCity = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).create().get();
        assertTrue(noCity.isFinishing());
        assertEquals(CitySelectorActivity.class.getName(), nextStartedClass());

        SignedInUser.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                launcherIntent().putExtra("TRIGGER_REFRESH", true)).setup().get();
        assertNull(nextStarted());
        assertTrue(visible(home, "HOME", HomeFragment.class));
        SignedInUser.waitForSync(account);
    }

    @Test
    public void j14_homeShowsCollectionsAndRefreshes() throws Exception {
        Account account = SignedInUser.signIn();
        // Whole hours since the epoch, truncated; for example, 7,200,000,001 ms gives 2. Bounding
        // the value between the hour before launch and the hour after the check lets a run that
        // crosses an hour boundary still pass.
        long hours = System.currentTimeMillis() / 3600000;
        HomeActivity home = launchHome();

        ListView list = collectionsList(home);
        // The collections screen tells analytics the hour it was viewed.
        long viewed = YellowApplication.analytics.getSuperProperties().getLong("first viewed on");
        assertTrue(viewed >= hours && viewed <= System.currentTimeMillis() / 3600000);
        // The header (city label, search view, page indicator) is the list's first row.
        assertEquals(1, list.getHeaderViewsCount());
        assertTrue(home.findViewById(R.id.searchViewBackground).isShown());
        assertEquals("Lakeside", ((TextView) home.findViewById(R.id.textView_locationLabel)).getText().toString());
        assertEquals("Best lunch spots", ((YellowCollectionDTO) list.getAdapter().getItem(1)).getName());
        assertEquals("Coffee corners", ((YellowCollectionDTO) list.getAdapter().getItem(2)).getName());

        ((HomeFragment) home.getSupportFragmentManager().findFragmentByTag("HOME")).onRefresh();
        assertEquals(1, syncRequests(account));
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_refresh));
        assertEquals(2, syncRequests(account));
    }

    @Test
    public void j14_offlineRefreshShowsNotice() throws Exception {
        Account account = SignedInUser.signIn();
        Context context = RuntimeEnvironment.getApplication();
        // The network is marked inactive before launch, so home sees no connection from its first
        // load.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        HomeActivity home = launchHome();
        // Nothing is stored yet: the collections end their loading with the offline message.
        TextView message = (TextView) home.findViewById(R.id.loadstatusview_hor_listview_collections_loading)
                .findViewById(R.id.loadstatusview_message);
        waitFor(() -> message.isShown() && home.getString(R.string.loadstatusview_noconnection_error)
                .equals(message.getText().toString()));

        // While offline, the refresh item opens a notice screen instead of syncing. The noticeType
        // extra holds the resource's text itself, and the sync count stays 0.
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        Intent notice = nextStarted();
        assertEquals(NoticeDisplayerActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(home.getString(R.string.notice_network_error), notice.getStringExtra("noticeType"));
        assertEquals(0, syncRequests(account));
    }

    @Test
    public void j15_navigationDrawer() throws Exception {
        SignedInUser.signIn();
        HomeActivity home = launchHome();

        // Sections: places to eat, deals, events; Back returns home from each.
        String[] tags = {"BUSINESS", "DEALS", "EVENTS"};
        Class<?>[] types = {BusinessListingFragmentWithLoaders.class, PromosAndDealsFragment.class,
                EventsListingsFragments.class};
        for (int section = 0; section < tags.length; section++) {
            // Drawer positions 2, 3 and 4 open the business, deals and events sections. The 500 ms
            // of virtual time lets the fragment transaction and its animation finish.
            clickDrawerItem(home, 2 + section);
            idleFor(500);
            assertTrue(tags[section], visible(home, tags[section], types[section]));
            home.onBackPressed();
            idleFor(500);
            assertTrue(visible(home, "HOME", HomeFragment.class));
        }
        // From the deals section, position 1 returns home straight from the drawer rather than by
        // Back, and it gets a longer idle to settle.
        clickDrawerItem(home, 3);
        idleFor(500);
        clickDrawerItem(home, 1);
        idleFor(1000);
        assertTrue(visible(home, "HOME", HomeFragment.class));

        // Screens: profile, suggest a restaurant, send feedback, settings.
        int[] positions = {0, 8, 9, 10};
        Class<?>[] screens = {ProfileDetailsActivity.class, SuggestNewPlaceActivity.class,
                SendFeedbackActivity.class, PrefsActivity.class};
        for (int screen = 0; screen < positions.length; screen++) {
            clickDrawerItem(home, positions[screen]);
            idleFor(500);
            assertEquals(screens[screen].getName(), nextStartedClass());
        }
    }

    @Test
    public void j16_deviceLocation() throws Exception {
        SignedInUser.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The permission and the last known GPS fix are set before launch, so home reads the fix
        // on start and stores it as preferences, compared with a 1e-9 tolerance.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(27.7181, 85.3251));

        final HomeActivity home = launchHome();
        assertEquals(27.7181, SharedPreferencesHelper.getDouble("users_current_lat", 0.0), 1e-9);
        assertEquals(85.3251, SharedPreferencesHelper.getDouble("users_current_lon", 0.0), 1e-9);
        assertNull(shownAlert("Settings"));

        // The next fix, while home shows, is stored and named by the geocoder (the listings
        // server answers with the nearest place's address).
        shadowOf(locationManager).simulateLocation(fix(27.7101, 85.3201));
        waitFor(() -> currentAddress(home) != null);
        assertEquals(27.7101, SharedPreferencesHelper.getDouble("users_current_lat", 0.0), 1e-9);
        assertEquals("22 Market Street, Lakeside", currentAddress(home));

        // A fix south of the equator and west of Greenwich is named too.
        synchronized (server.data()) {
            JsonObject place = server.data().getAsJsonArray("businesses").get(0).getAsJsonObject().deepCopy();
            place.addProperty("id", 7);
            place.addProperty("address1", "7 Harbour Road");
            place.addProperty("latitude", "-12.0500");
            place.addProperty("longitude", "-77.0400");
            server.data().getAsJsonArray("businesses").add(place);
        }
        Location south = fix(-12.0464, -77.0428);
        // A second after the last fix, as often as the location request takes them.
        south.setElapsedRealtimeNanos(Duration.ofSeconds(1).toNanos());
        shadowOf(locationManager).simulateLocation(south);
        waitFor(() -> "7 Harbour Road, Lakeside".equals(currentAddress(home)));
    }

    private static String currentAddress(HomeActivity home) {
        // Read by reflection from a private field; it stays null until geocoding has finished,
        // which is the condition the waits poll for.
        return ReflectionHelpers.getField(home, "currentAddress");
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Each fix carries the current wall-clock time, and its elapsed-realtime value is left
        // unset unless a test sets it.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void j16_noFixShowsLocationSettings() throws Exception {
        SignedInUser.signIn();
        HomeActivity home = launchHome();

        // No permission is granted and no last fix exists here, so home shows the Settings alert
        // straight after launch.
        AlertDialog dialog = shownAlert("Settings");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so that the settings intent has been started before it is
        // popped.
        idleFor(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void j49_inviteFacebookFriends() throws Exception {
        SignedInUser.signIn();
        HomeActivity home = launchHome();
        // With no Facebook session the user is told to log in from Facebook first.
        clickDrawerItem(home, 6);
        idleFor(500);
        AlertDialog loginFirst = shownAlert("OK");
        assertEquals("Need to be logged in from Facebook.", shadowOf(loginFirst).getMessage().toString());
        // Dismissed so that the later lookup by its Allow button cannot pick up this alert.
        loginFirst.dismiss();

        // The listener ignores every callback; the test only needs a session to exist afterwards,
        // after the looper has run.
        SimpleFacebook.getInstance(home).login(new OnLoginListener() {
            public void onLogin() {
            }

            public void onNotAcceptingPermissions(Permission.Type type) {
            }

            public void onThinking() {
            }

            public void onException(Throwable throwable) {
            }

            public void onFail(String reason) {
            }
        });
        idleFor(0);

        clickDrawerItem(home, 6);
        idleFor(500);
        // Asked once before anything is posted for the user.
        shownAlert("Allow").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return "Invited 3 friends.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        synchronized (server.data()) {
            JsonObject invite = server.data().getAsJsonArray("invites").get(0).getAsJsonObject();
            assertEquals("1", invite.get("user_id").getAsString());
            // Friend ids travel as one comma-separated string, so three ids split into three
            // parts.
            assertEquals(3, invite.get("fb_friend_ids").getAsString().split(",").length);
        }
    }

    @Test
    public void j54_updatePromptWhenConfigsHasNewerVersion() throws Exception {
        final Account account = SignedInUser.signIn();
        HomeActivity home = launchHome();

        SignedInUser.sync(account);
        // The first sync stores the config's version code of 1, and no Sure alert appears at that
        // version.
        assertEquals(1, SharedPreferencesHelper.getInt("latest_version_code", -1));
        assertNull(shownAlert("Sure"));

        synchronized (server.data()) {
            server.data().getAsJsonObject("config").addProperty("android_version_code", 2);
            server.data().getAsJsonObject("config").addProperty("android_version_name", "1.1");
        }
        // After the config's version code is raised to 2, the next sync alone brings up the update
        // alert, with no relaunch.
        SignedInUser.sync(account);
        AlertDialog update = shownAlert("Sure");
        assertEquals("A new update is available, update now?", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("market://details?id=com.galveto.yellow", nextStarted().getDataString());
    }

    @Test
    public void j55_ratePromptAfterTwoLaunchesAndADay() throws Exception {
        SignedInUser.signIn();
        // Two launches without a day passing are not enough, since the launch count and the
        // elapsed time must both be met.
        launchHome();
        launchHome();
        assertNull(shownDialogWith(R.id.btnRate));

        aDayPassed();
        launchHome();
        Dialog prompt = shownDialogWith(R.id.btnRate);
        assertNotNull(prompt);
        prompt.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=com.galveto.yellow", nextStarted().getDataString());
        // Tapping rate both starts the store intent and closes the prompt.
        assertFalse(prompt.isShowing());

        // Once rated, the prompt does not come back.
        aDayPassed();
        launchHome();
        assertNull(shownDialogWith(R.id.btnRate));
    }

    @Test
    public void j55_neverStopsThePrompt() throws Exception {
        SignedInUser.signIn();
        launchHome();
        aDayPassed();
        launchHome();
        // The Never button is pressed on the prompt that the second launch after a day brings up.
        // After that, even another day and launch show no prompt.
        shownDialogWith(R.id.btnNever).findViewById(R.id.btnNever).performClick();

        aDayPassed();
        launchHome();
        assertNull(shownDialogWith(R.id.btnRate));
    }

    /** The rater reads the wall clock: its first launch moves a day back. */
    private static void aDayPassed() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // The stored first-launch time is moved back by 86,400,000 ms, with 0 as the default when
        // nothing is stored. commit() writes synchronously, so the next launch already reads the
        // earlier date.
        rater.edit().putLong("date_firstlaunch", rater.getLong("date_firstlaunch", 0) - Duration.ofDays(1).toMillis()).commit();
    }
}
