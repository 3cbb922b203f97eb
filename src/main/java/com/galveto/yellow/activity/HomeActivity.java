/*
 * Runs the app's main screen: a navigation-drawer activity that swaps listing fragments into
 * R.id.fragment_container, tracks the user's position through a Play Services LocationClient, and
 * wires the toolbar SearchView. onCreate builds the shared args bundle, the progress dialog and
 * FacebookAction, then picks the first screen from the intent's MODE extra through
 * showFragmentForMode. Drawer taps arrive in onNavItemSelected, which mostly shows the progress
 * dialog and performs the swap 500 ms later. Location fixes are written to shared preferences and,
 * while the home fragment is visible, reverse-geocoded into currentAddress, after which
 * HomeFragment.updateLocationLabel is called. onResume connects the location client and registers
 * a preference listener; onPause and onStop disconnect the client, and onStop also removes the
 * listener.
 */
package com.galveto.yellow.activity;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.sromku.simple.fb.SimpleFacebook;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.YellowApplication.TrackerName;
import com.galveto.yellow.fragment.BusinessListingFragmentWithLoaders;
import com.galveto.yellow.fragment.EventsListingsFragments;
import com.galveto.yellow.fragment.HomeFragment;
import com.galveto.yellow.fragment.PromosAndDealsFragment;
import com.galveto.yellow.fragment.SpecialDishesListingFragmentWithLoaders;
import com.galveto.yellow.helperclasses.FacebookAction;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.map.Geocoder;
import com.galveto.yellow.net.request.RequestInvite;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.receiver.OnAlarmReceiver;
import com.galveto.yellow.ui.customwidgets.CustomTypeFace;
import com.galveto.yellow.ui.navdrawer.NavDrawerActivityConfiguration;
import com.galveto.yellow.ui.navdrawer.NavDrawerAdapter;
import com.galveto.yellow.ui.navdrawer.NavDrawerItem;
import com.galveto.yellow.ui.navdrawer.NavMenuItem;
import com.galveto.yellow.ui.navdrawer.NavMenuProfile;
import com.galveto.yellow.ui.navdrawer.NavMenuSeparator;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.AppRater;
import com.galveto.yellow.util.AppUtility;
import com.galveto.yellow.util.Utility;
import com.galveto.yellow.util.YellowAlertDialogs;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AbstractNavDrawerActivity implements
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Label for the drawer's profile entry; getNavDrawerConfiguration overwrites it from the
     * session details or from the stored last name.
     */
    private String userName = "[ NOT LOGGED IN ]";
    /**
     * Static, so one SimpleFacebook reference is shared across HomeActivity instances; reassigned
     * in getNavDrawerConfiguration and onStart, and read by onCreate, onActivityResult and
     * promptLoginIfNeeded.
     */
    private static SimpleFacebook facebook;
    private SessionManager sessionManager;
    /**
     * Drawer position of the current section: onNavItemSelected sets 0 for the profile item and 2
     * to 5 for the listing sections, and showHomeFragment sets 1.
     */
    private int selectedPosition = 1;
    OnAlarmReceiver alarmReceiver;
    /**
     * Created lazily in connectLocationClient and reused on later resumes; connected in onResume,
     * disconnected in onPause, onStop and onDestroy.
     */
    private LocationClient locationClient;
    /**
     * Rebuilt on every onConnected call, so each reconnect issues a fresh update request.
     */
    private LocationRequest locationRequest;


    /**
     * A single Bundle created in onCreate and handed to every listing fragment: each swap writes
     * CATEGORY 2 into this same instance before passing it to setArguments.
     */
    Bundle args;
    SearchView searchView;
    MenuItem searchMenuItem;
    /**
     * Holds only HomeFragment instances. It is the one fragment the default mode reuses, and its
     * visibility gates reverse geocoding and the search refresh in onPrepareOptionsMenu.
     */
    Fragment homeFragment;
    private Fragment businessFragment;
    private Fragment dealsFragment;
    private Fragment eventsFragment;
    Fragment specialDishesFragment;
    private SearchableInfo searchableInfo;
    FacebookAction facebookAction;

    /**
     * Built in onCreate as non-cancelable, so any path that shows it has to dismiss it; the
     * delayed runnables in onNavItemSelected do so after their swap.
     */
    ProgressDialog progressDialog;
    private Toolbar toolbar;
    /**
     * Latest reverse-geocoding task; each reverseGeocode call replaces it, and onStop cancels
     * whichever one is held.
     */
    Geocoder geocoder;
    /**
     * Filled by the geocoder callback; set back to null when no last location is known or the
     * client fails to connect.
     */
    String currentAddress;

    /**
     * Kept in a field so onStop can unregister the same instance onResume registered; a new one is
     * created on every resume.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * The transaction is not added to the back stack, so Back does not step through sections;
     * onBackPressed handles returning to home instead.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit();

    }

    /**
     * Starts a new Geocoder task for the point. Its callback reads the geocoder field when it
     * runs, copies the address into currentAddress and, if the home fragment is visible at that
     * moment, asks it to update its location label.
     */
    private void reverseGeocode(LatLng location) {
        geocoder = new Geocoder(this, location);
        geocoder.setCallback(new Runnable() {
            @Override
            public void run() {
                currentAddress = geocoder.getAddress();
                if (homeFragment != null && homeFragment.isVisible()) {
                    ((HomeFragment) homeFragment).updateLocationLabel();
                }
            }
        });
        // onStop passes the same field to Utility.cancelTask.
        Utility.executeTaskWithoutArgs(geocoder);
    }

    /**
     * Posts the runnable 500 ms later on a Handler tied to the calling thread's Looper; new
     * Handler() throws on a thread without a Looper. Almost every drawer action is deferred
     * through this.
     */
    private void runDelayed(Runnable runnable) {
        Handler handler = new Handler();
        handler.postDelayed(runnable, 500);
    }

    /**
     * The authority must match the suggestions provider. DATABASE_MODE_QUERIES stores
     * single-line entries, so the second argument has to stay null; a non-empty second line is
     * rejected with IllegalArgumentException.
     */
    private void saveRecentQuery(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.galveto.yellow.RecentSearchProvider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
    }

    /**
     * Maps a mode code to a screen. 1312 shows business listings, 19383 deals and 3082094 events,
     * each as a new fragment with CATEGORY 2 in args. 232131 starts ProfileDetailsActivity with
     * the stored user fields. Any other value shows the reused home fragment. Example: onCreate
     * passes -1 when the intent has no extras, and 0 when extras exist without MODE; both take the
     * default branch.
     */
    final void showFragmentForMode(int mode) {
        switch (mode) {
            case 1312:
                businessFragment = new BusinessListingFragmentWithLoaders();
                if (!businessFragment.isVisible()) {
                    // args is mutated and attached before replaceFragment adds the fragment;
                    // setArguments has to happen before the fragment is added.
                    args.putInt("CATEGORY", 2);
                    businessFragment.setArguments(args);
                    replaceFragment(businessFragment, "BUSINESS");
                }
                break;

            case 3082094:
                eventsFragment = new EventsListingsFragments();
                if (!eventsFragment.isVisible()) {
                    args.putInt("CATEGORY", 2);
                    eventsFragment.setArguments(args);
                    replaceFragment(eventsFragment, "EVENTS");
                }
                break;

            case 19383:
                dealsFragment = new PromosAndDealsFragment();
                if (!dealsFragment.isVisible()) {
                    args.putInt("CATEGORY", 2);
                    dealsFragment.setArguments(args);
                    replaceFragment(dealsFragment, "DEALS");
                }
                break;

            // The profile mode starts a separate activity rather than swapping a fragment, so
            // whatever fragment is showing stays in place.
            case 232131:
                Intent intent = ProfileDetailsActivity.createIntent(this,
                        SharedPreferencesManager.getUserId(),
                        SharedPreferencesManager.getFullName(),
                        SharedPreferencesManager.getContactEmail(),
                        SharedPreferencesManager.getFacebookId());
                startActivity(intent);
                break;

            default:
                // Unlike showHomeFragment, this branch keeps an existing homeFragment and only
                // creates one when none exists yet.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                replaceFragment(homeFragment, "HOME");
                break;
        }
    }

    /**
     * When the stored city id is empty, opens CitySelectorActivity and finishes this activity, so
     * the home screen is not kept behind the selector; with a stored id nothing happens.
     */
    private void ensureCitySelected() {
        String selectedCityId = SharedPreferencesManager.getCityId();
        if (selectedCityId.isEmpty()) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), CitySelectorActivity.class);
            // If CitySelectorActivity is already in the task, CLEAR_TOP returns to it and removes
            // the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            finish();
        }
    }

    /**
     * Marks position 1 and closes the drawer. Only when the home fragment is missing or hidden
     * does it create a fresh HomeFragment and swap it in 500 ms later behind the progress dialog,
     * setting the title to Home. Example: from the drawer's Home item, runDelayed waits 500 ms,
     * this method waits another 500 ms, and the caller's dismiss runs as soon as this method
     * returns, before the inner swap.
     */
    final void showHomeFragment() {
        selectedPosition = 1;
        closeDrawer();
        if (homeFragment == null || !homeFragment.isVisible()) {
            homeFragment = new HomeFragment();
            progressDialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, homeFragment, "HOME").commit();
                    closeDrawer();
                    setTitle("Home");
                    progressDialog.dismiss();
                }
            }, 500);

        }
    }

    /**
     * Called from the invite AsyncTask's doInBackground, so the token lookup runs on the worker
     * thread there.
     */
    final String fetchAuthToken() {
        return SyncUtils.fetchAuthToken(HomeActivity.this);
    }

    /**
     * Counts entries on the framework FragmentManager's back stack; onBackPressed treats a count
     * below 1 as nothing to pop.
     */
    private int getBackStackCount() {
        return getFragmentManager().getBackStackEntryCount();
    }

    /**
     * Runs from onCreate and from the preference listener set in onResume. With no stored value
     * the -1 default makes the comparison false for any version code of 0 or more. Example:
     * installed 41 with stored 42 shows the dialog; stored 41 or -1 does not.
     */
    final void checkForUpdate() {
        int latestVersionCode = SharedPreferencesHelper.getInt("latest_version_code", -1);
        int currentVersionCode = AppUtility.getVersionCode(getApplicationContext());
        AppLog.log("Checking current version code :" + currentVersionCode + " with : " + latestVersionCode);
        if (currentVersionCode < latestVersionCode) {
            showUpdateDialog();
        }
    }

    /**
     * Builds and shows a new dialog on each call: Sure opens the app's store page through an
     * ACTION_VIEW intent, and Not now only dismisses.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("A new update is available, update now?");
        dialogBuilder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("market://details?id=com.galveto.yellow");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        dialogBuilder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    // ***********BEGIN NAV DRAWER METHODS*************
    @Override
    protected NavDrawerActivityConfiguration getNavDrawerConfiguration() {
        // Called to build the drawer. It creates the SessionManager and fetches the SimpleFacebook
        // instance that onCreate and promptLoginIfNeeded rely on, resolves the profile name, then
        // lists the items whose ids onNavItemSelected switches on.
        sessionManager = new SessionManager(
                getApplicationContext());
        facebook = SimpleFacebook.getInstance(this);

        // Name shown in the drawer's profile entry
        if (sessionManager.isLoggedIn()) {
            // userName keeps "[ NOT LOGGED IN ]" when there is no session and facebook.isLogin() is
            // false.
            userName = sessionManager.getSessionDetails().get("name");
        } else if (facebook.isLogin()) {
            // A Facebook-only login shows the stored last name in the profile entry.
            userName = SharedPreferencesManager.getLastName();
        }

        // Ids must match the cases in onNavItemSelected: 1 for profile, 102 to 107 for the main
        // sections and invite, and 201 to 203 for the entries after the separator. The boolean
        // argument is true for the five listing sections 102 to 106 and false for profile, invite
        // and the three secondary entries.
        NavDrawerItem[] menu = new NavDrawerItem[]{
                NavMenuProfile
                        .create(1,
                                "Profile",
                                userName,
                                "View Profile & Favorites",
                                "profile_pic_default", false, this),

                NavMenuItem.create(
                        102,
                        "Home",
                        "ic_launcher",
                        true, this),
                NavMenuItem.create(
                        103,
                        "Places to eat",
                        "ic_restaurant",
                        true, this),
                NavMenuItem.create(
                        104,
                        "Deals & discounts",
                        "ic_food_deals",
                        true,
                        this),
                NavMenuItem.create(
                        105,
                        "Events",
                        "ic_food_events",
                        true,
                        this),
                NavMenuItem.create(
                        106,
                        "Special dishes",
                        "ic_special_dishes",
                        true,
                        this),
                NavMenuItem.create(
                        107,
                        "Invite friends",
                        "ic_action_invite",
                        false, this),
                NavMenuSeparator.create(true),
                NavMenuItem.create(
                        201,
                        "Suggest a restaurant",
                        null,
                        false,
                        this),
                NavMenuItem.create(202,
                        "Send feedback", null, false, this),
                NavMenuItem
                        .create(203,
                                "Settings", null,
                                false,
                                this) };

        NavDrawerActivityConfiguration navDrawerActivityConfiguration = new NavDrawerActivityConfiguration();
        navDrawerActivityConfiguration.setContainerId(R.layout.activity_home);
        navDrawerActivityConfiguration.setIconRes(2131558876);
        navDrawerActivityConfiguration.setTitleRes(2131558877);
        navDrawerActivityConfiguration.setItems(menu);
        navDrawerActivityConfiguration.setDrawerWidth(2130837722);
        navDrawerActivityConfiguration.setDividerHeight(2131099755);
        navDrawerActivityConfiguration.setCloseRes(2131099754);

        // The adapter gets the same menu array passed to setItems, so adapter positions and
        // configured items stay aligned.
        navDrawerActivityConfiguration
                .setAdapter(new NavDrawerAdapter(this,
                        R.layout.tyn_navdrawer_item,
                        menu));
        return navDrawerActivityConfiguration;
    }

    /**
     * Receives fixes from the request registered in onConnected. A null location is ignored.
     * Otherwise the coordinates are written asynchronously and, only while home is visible, the
     * position read back from preferences is reverse-geocoded. Exceptions inside are caught and
     * logged with a fixed message.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            try {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                SharedPreferencesHelper.putDoubleAsync("users_current_lat", latitude);
                SharedPreferencesHelper.putDoubleAsync("users_current_lon", longitude);
                if (homeFragment != null && homeFragment.isVisible()) {
                    // The literal defaults apply only when nothing is stored under these keys.
                    double currentLatitude = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
                    double currentLongitude = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
                    reverseGeocode(new LatLng(currentLatitude, currentLongitude));
                }
                AppLog.log("LOCATION: " + "onLocationChanged:: " + "lat: " + location.getLatitude() + " lon:: " + location.getLongitude());
            } catch (Exception e) {
                AppLog.log("GpsTrackService.mGpsLocationListener.onLocationChanged");
            }
        }
    }

    /**
     * Runs once connect() succeeds. It reads the last known fix, then subscribes this activity to
     * updates every 10 000 ms, accepting them as often as every 1 000 ms. With a last fix it
     * stores the coordinates synchronously and geocodes them if home is visible. With none it
     * shows the location settings dialog and clears currentAddress.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        if (locationClient != null && locationClient.isConnected()) {
            Location location = locationClient.getLastLocation();
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(10000L);
            locationRequest.setFastestInterval(1000L);
            locationClient.requestLocationUpdates(locationRequest, this);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                AppLog.log("LOCATION: " + "getLastLocation:: " + "lat: " + latitude + " lon:: " + longitude);
                SharedPreferencesHelper.putDouble("users_current_lat", latitude);
                SharedPreferencesHelper.putDouble("users_current_lon", longitude);
                if (homeFragment != null && homeFragment.isVisible()) {
                    double selectedCityLatitude = SharedPreferencesManager.getCityLatitude();
                    double selectedCityLongitude = SharedPreferencesManager.getCityLongitude();
                    // The defaults fall back to the selected city's coordinates when the keys hold
                    // nothing.
                    double currentLatitude = SharedPreferencesHelper.getDouble("users_current_lat", selectedCityLatitude);
                    double currentLongitude = SharedPreferencesHelper.getDouble("users_current_lon", selectedCityLongitude);
                    reverseGeocode(new LatLng(currentLatitude, currentLongitude));
                }
            } else {
                YellowAlertDialogs.showLocationSettingsDialog(this);
                currentAddress = null;
            }

        }
    }

    /**
     * Only logs; the client is connected again on the next onResume through connectLocationClient.
     */
    @Override
    public void onDisconnected() {
        AppLog.log("LocationClient disconnected.");
    }

    /**
     * Clears currentAddress and logs; no resolution or retry is attempted here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLog.log("LocationClient connection failed.");
        currentAddress = null;
    }

    /**
     * Returning false leaves the SearchView's default handling in place.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Collapses the action view and records the query as a recent suggestion. Returning false lets
     * the SearchView still launch the search through the SearchableInfo set in
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        saveRecentQuery(query);
        return false;
    }

    /**
     * Collapses the action view; returning false lets the SearchView launch the suggestion's
     * intent.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        return false;
    }

    /**
     * No live filtering; false keeps the SearchView's default of showing suggestions.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Dispatches drawer taps by the ids built in getNavDrawerConfiguration. The profile and
     * section items show the non-cancelable progress dialog, swap 500 ms later through runDelayed
     * and then dismiss it. Settings, suggest and feedback start their activities after the same
     * delay without the dialog. Unknown ids do nothing.
     */
    @Override
    protected void onNavItemSelected(int itemId) {
        switch (itemId) {
            case 102:
                progressDialog.show();
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showHomeFragment();
                        progressDialog.dismiss();
                    }
                });
                break;

            case 103:
                progressDialog.show();
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showFragmentForMode(1312);
                        progressDialog.dismiss();
                    }
                });
                // selectedPosition changes at tap time, before the delayed swap has happened.
                selectedPosition = 2;
                break;

            case 104:
                progressDialog.show();
                selectedPosition = 3;
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showFragmentForMode(19383);
                        progressDialog.dismiss();
                    }
                });
                break;

            case 105:
                progressDialog.show();
                selectedPosition = 4;
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showFragmentForMode(3082094);
                        progressDialog.dismiss();
                    }
                });
                break;

            case 106:
                selectedPosition = 5;
                // Unlike the other listings, the special dishes fragment is kept and reused, and
                // both the dialog and the delayed swap are skipped while it is already visible.
                if (specialDishesFragment == null) {
                    specialDishesFragment = new SpecialDishesListingFragmentWithLoaders();
                }
                if (!specialDishesFragment.isVisible()) {
                    progressDialog.show();
                    runDelayed(new Runnable() {

                        @Override
                        public void run() {
                            args.putInt("CATEGORY", 2);
                            specialDishesFragment.setArguments(args);
                            replaceFragment(specialDishesFragment, "SPECIAL_DISHES");
                            progressDialog.dismiss();
                        }
                    });
                }
                break;

            // Goes through mode 232131, which starts ProfileDetailsActivity instead of swapping a
            // fragment.
            case 1:
                selectedPosition = 0;
                progressDialog.show();
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showFragmentForMode(232131);
                        progressDialog.dismiss();
                    }
                });
                break;

            case 203:
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(),
                                PrefsActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_up_in,
                                R.anim.push_up_out);
                        closeDrawer();
                    }
                });
                break;

            case 201:
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(),
                                SuggestNewPlaceActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.rise_up,
                                R.anim.halt);
                        closeDrawer();
                    }
                });
                break;

            case 202:
                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(),
                                SendFeedbackActivity.class);
                        // If a SendFeedbackActivity is already in the task, CLEAR_TOP removes the
                        // activities above it instead of stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_up_in,
                                R.anim.push_up_out);
                        closeDrawer();
                    }
                });
                break;

            // Closes the drawer at once. With no network it opens a notice activity and stops.
            // Otherwise, 500 ms later, FacebookAction obtains publish permission and opens the
            // invite dialog. On completion the chosen friend ids are sent with the user id and an
            // auth token through RequestInvite on a background task, and the outcome is shown in a
            // toast posted to the UI thread.
            case 107:
                closeDrawer();

                if (!Utility.isNetworkConnected(getApplicationContext())) {
                    Intent noConWarn = new Intent();
                    noConWarn.putExtra("noticeType", getResources().getString(R.string.nc_warning));
                    noConWarn.setClass(getApplicationContext(), NoticeDisplayerActivity.class);
                    startActivity(noConWarn);
                    break;
                }
                // Both values are captured as finals, read on the calling thread now and used
                // later by the background task.
                final RequestInvite inviteRequest = new RequestInvite();
                final String userId = SharedPreferencesManager.getUserId();

                runDelayed(new Runnable() {

                    @Override
                    public void run() {
                        facebookAction.publishWithPermission(new Runnable() {

                            @Override
                            public void run() {
                                if (HomeActivity.this != null) {
                                    facebookAction.inviteFriends(null,
                                            new FacebookAction.BaseInviteListener(HomeActivity.this) {

                                                @Override
                                                public void onComplete(
                                                        final List<String> friendIds, String requestId) {
                                                    // The base listener's handling runs first; the
                                                    // progress dialog is dismissed and the network send
                                                    // started only afterwards.
                                                    super.onComplete(friendIds,
                                                            requestId);
                                                    progressDialog.dismiss();
                                                    Utility.executeTaskWithoutArgs(new AsyncTask() {

                                                        @Override
                                                        protected Object doInBackground(
                                                                Object... values) {
                                                            // Runs on the AsyncTask worker thread, so the token
                                                            // fetch and sendInvites stay off the UI thread;
                                                            // toasts are therefore posted through runOnUiThread.
                                                            String authToken = fetchAuthToken();
                                                            inviteRequest.setUserId(userId);
                                                            inviteRequest.setAuthToken(authToken);
                                                            inviteRequest.setFriendIds(friendIds);
                                                            try {
                                                                JSONObject result = inviteRequest
                                                                        .sendInvites();
                                                                // Only a non-null result whose status equals the
                                                                // string success counts. A missing status, any other
                                                                // value or a null result gives the failure toast.
                                                                // Example: three selected friends and a success
                                                                // status show "Invited 3 friends."
                                                                if (result != null && "success".equals(result.opt("status"))) {
                                                                    HomeActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override public void run() {
                                                                            Toast.makeText(HomeActivity.this,
                                                                                    "Invited " + friendIds.size() + " friends.",
                                                                                    Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });

                                                                } else {
                                                                    HomeActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override public void run() {
                                                                            Toast.makeText(HomeActivity.this,
                                                                                    "Failed to invite friends, try again.",
                                                                                    Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            } catch (IOException e) {
                                                                // IO and JSON failures are only printed; no toast is
                                                                // shown for them.
                                                                e.printStackTrace();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            return null;
                                                        }
                                                    });
                                                }
                                            });
                                }
                            }
                        });
                        closeDrawer();
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Checks Play Services availability first. On success it creates the LocationClient once, with
     * this activity as both callbacks, and connects; the outcome arrives in onConnected or
     * onConnectionFailed. Otherwise it toasts the result code, shows Play Services' recovery
     * dialog when the error is user-recoverable, and finishes the activity when it is not.
     */
    public void connectLocationClient() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {

            if (locationClient == null) {
                locationClient = new LocationClient(this, this, this);
            }
            locationClient.connect();
        } else {
            Toast.makeText(this, "Google Play Service Error " + resultCode,
                    Toast.LENGTH_LONG).show();

            // The recovery dialog's result returns to onActivityResult under this request code.
            int requestCode = 9000;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                        this, requestCode);
                dialog.show();
            } else {
                AppLog.log("This device is not supported.");
                finish();
            }
        }
    }

    public void promptLoginIfNeeded() {
        // sessionManager is assigned only in getNavDrawerConfiguration, and facebook there and in
        // onStart. Both must be set before onResume reaches this check. Getting started opens only
        // when there is no session and facebook.isLogin() is false.
        if (!sessionManager.isLoggedIn() && !facebook.isLogin()) {
            AppUtility.openGettingStarted(getApplicationContext());
        }
    }

    /**
     * Every result goes to SimpleFacebook first, then to the superclass; nothing here inspects the
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log("HOME ACTIVIY: onActivityResult");
        facebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When a home fragment exists but is hidden and the framework back stack is empty, Back
     * returns to home instead of leaving. Otherwise the normal Back runs with a fade. Example:
     * started with MODE 1312, homeFragment is still null, so Back leaves the activity directly.
     */
    @Override
    public void onBackPressed() {
        boolean isHomeVisible = false;
        if (homeFragment != null) {
            isHomeVisible = homeFragment.isVisible();
        }
        if (homeFragment != null && !isHomeVisible && getBackStackCount() < 1) {
            showHomeFragment();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Order matters here: args, progressDialog and facebookAction are created before
     * showFragmentForMode runs, because the listing modes write into args. The login check after
     * that reads sessionManager and facebook, which must already be set by then.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the runtime guard; @TargetApi
        // only affects lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppLog.log("Translucent status.");
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // setSupportActionBar has to run before the getSupportActionBar calls below, which return
        // null when no action bar has been set.
        toolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        supportInvalidateOptionsMenu();
        SpannableString title = new SpannableString(getString(R.string.app_name));
        // The span covers the whole title, from index 0 to its length.
        title.setSpan(new CustomTypeFace(this, "Roboto-Regular.ttf"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(title);

        final View contentView = findViewById((R.id.fragment_container));

        AppRater.checkAndShowPrompt(this);

        // Has to exist before showFragmentForMode further down writes CATEGORY into it.
        args = new Bundle();
        // Get tracker.
        Tracker t = ((YellowApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("Home Activity");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        // Clear the screen name again.
        t.setScreenName((String) null);

        // Scheduling goes through the application context rather than this activity.
        alarmReceiver = new OnAlarmReceiver();
        if (alarmReceiver != null) {
            alarmReceiver.scheduleAlarm(getApplicationContext());
        }
        SimpleFacebook.initialize(this);

        Crashlytics.setUserIdentifier(SharedPreferencesManager.getUserId());
        Crashlytics.setUserEmail(SharedPreferencesManager.getEmail());
        Crashlytics.setUserName(SharedPreferencesManager.getFullName());

        // Neither Back nor an outside touch closes it; only the explicit dismiss calls in this
        // class do.
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large_Inverse);
        Window dialogWindow = progressDialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        facebookAction = new FacebookAction(this);
        // mode stays -1 when there are no extras at all.
        int mode = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getInt("MODE");
        }
        showFragmentForMode(mode);
        // The city selector stores the choice on the signed-in user at the server, so the city is
        // asked for only once signed in; until then onResume opens getting started.
        if (sessionManager.isLoggedIn() || facebook.isLogin()) {
            ensureCitySelected();
        }
        // The refresh is triggered once, and the extra is removed from the intent this activity
        // holds, so later reads of getIntent() no longer see it.
        boolean triggerRefresh = getIntent().getBooleanExtra("TRIGGER_REFRESH", false);
        if (triggerRefresh) {
            SyncUtils.triggerRefresh(getApplicationContext());
            getIntent().removeExtra("TRIGGER_REFRESH");
        }
        checkForUpdate();
    }

    // Search Bar
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        // The inflated menu must contain menu_search with a SearchView action view. Its
        // SearchableInfo comes from this activity's searchable configuration, which submit and
        // suggestion clicks rely on.
        inflater.inflate(R.menu.menu_home, menu);
        // Get the SearchView menu item.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.menu_search);

        searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchableInfo = searchManager
                    .getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(searchableInfo);
            searchView.setIconifiedByDefault(true);

            // Focus drives the iconified state: gaining focus expands the field, losing it
            // collapses it back to the icon.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    searchView.setIconified(!hasFocus);
                }
            });
            // Layout transitions are attached only on non-legacy Android; on legacy builds
            // onOptionsItemSelected uses onSearchRequested instead.
            if (!AppUtility.isLegacyAndroid()) {
                LayoutTransition searchBarTransition = new LayoutTransition();
                searchBarTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                    @Override
                    public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int transitionType) {

                        AppLog.log("LayoutTransition is STURT");
                        AppLog.log("LayoutTransition is SearchView iconfied" + searchView.isIconified());
                        switch (transitionType) {
                            case LayoutTransition.CHANGE_APPEARING:
                                AppLog.log("LayoutTransition is APPEARING");
                                break;
                            case LayoutTransition.CHANGE_DISAPPEARING:
                                AppLog.log("LayoutTransition is CHANGE_DISAPPEARING");
                                break;
                            case LayoutTransition.APPEARING:
                                AppLog.log("LayoutTransition is APPEARING");
                                break;
                            case LayoutTransition.DISAPPEARING:
                                AppLog.log("LayoutTransition is DISAPPEARING");
                                break;
                            case LayoutTransition.CHANGING:
                                AppLog.log("LayoutTransition is CHANGING");
                                break;
                        }
                        // yellow_group is hidden when an APPEARING transition starts and shown
                        // again when a DISAPPEARING one ends, each depending on searchView.isIconified().
                        // The two checks must stay paired or the group can stay hidden.
                        if (LayoutTransition.APPEARING == transitionType && !searchView.isIconified()) {
                            menu.setGroupVisible(R.id.yellow_group, false);
                        }
                    }

                    @Override
                    public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int transitionType) {
                        AppLog.log("LayoutTransition is STAHP");
                        AppLog.log("LayoutTransition is SearchView iconfied" + searchView.isIconified());
                        switch (transitionType) {
                            case LayoutTransition.CHANGE_APPEARING:
                                AppLog.log("LayoutTransition is APPEARING");
                                break;
                            case LayoutTransition.CHANGE_DISAPPEARING:
                                AppLog.log("LayoutTransition is CHANGE_DISAPPEARING");
                                break;
                            case LayoutTransition.APPEARING:
                                AppLog.log("LayoutTransition is APPEARING");
                                break;
                            case LayoutTransition.DISAPPEARING:
                                AppLog.log("LayoutTransition is DISAPPEARING");
                                break;
                            case LayoutTransition.CHANGING:
                                AppLog.log("LayoutTransition is CHANGING");
                                break;
                        }
                        // Also collapses the action view before showing the group again.
                        if (LayoutTransition.DISAPPEARING == transitionType && searchView.isIconified()) {
                            searchMenuItem.collapseActionView();
                            menu.setGroupVisible(R.id.yellow_group, true);
                        }
                    }
                });
                // Linear interpolation applies to APPEARING and DISAPPEARING, the two types the
                // listener acts on.
                searchBarTransition.setInterpolator(LayoutTransition.APPEARING, new LinearInterpolator());
                searchBarTransition.setInterpolator(LayoutTransition.DISAPPEARING, new LinearInterpolator());
                ((LinearLayout) searchView.findViewById(R.id.search_bar)).setLayoutTransition(searchBarTransition);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls release on the application's sharedState and disconnects the location client if one
     * was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        YellowApplication.sharedState.release();
        AppLog.log("HomeActivity: onDestroy()");
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The search item is always consumed here; only on legacy Android does it open the
            // system search dialog through onSearchRequested.
            case R.id.menu_search:
                if (AppUtility.isLegacyAndroid()) {
                    onSearchRequested();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * No fixes arrive while the client is disconnected. On resume, connectLocationClient connects
     * it again, which leads to a new onConnected and a new update request.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log("HomeActivity: onPause()");
        if (locationClient != null && locationClient.isConnected()) {
            locationClient.disconnect();
        }
    }

    /**
     * Runs on each menu preparation, for example after supportInvalidateOptionsMenu. It hands the
     * search item to the home fragment, refreshes that fragment's sync status and search state
     * only while it is visible, and attaches this activity as query and suggestion listener.
     * Nothing happens until onCreateOptionsMenu has set searchMenuItem or while homeFragment is
     * null.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (null != searchMenuItem && homeFragment != null) {
            ((HomeFragment) homeFragment).setSearchMenuItem(searchMenuItem);
            if (homeFragment.isVisible()) {
                ((HomeFragment) homeFragment).refreshSyncStatus();
                ((HomeFragment) homeFragment).updateActionBarSearch();

            }
            if (null != searchView) {
                searchView.setOnQueryTextListener(this);
                searchView.setOnSuggestionListener(this);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connects location, registers a fresh listener that re-runs checkForUpdate when
     * latest_version_name changes, then may open getting started. onStop unregisters whichever
     * listener instance the field holds at that point.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log("HomeActivity: onResume()");
        connectLocationClient();
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                if ("latest_version_name".equals(key)) {
                    checkForUpdate();
                }
            }
        };
        SharedPreferencesManager.registerListener(prefsListener);
        promptLoginIfNeeded();
    }

    /**
     * Nothing beyond the superclass state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every start, so the static reference points at the instance fetched for this
     * activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // FB initiator
        facebook = SimpleFacebook.getInstance(this);
    }

    /**
     * Disconnects location, cancels the last geocoder task through Utility.cancelTask and
     * unregisters the preference listener, all before the superclass stop.
     */
    @Override
    protected void onStop() {
        if (locationClient != null && locationClient.isConnected()) {
            locationClient.disconnect();
        }
        Utility.cancelTask(geocoder);
        SharedPreferencesManager.unregisterListener(prefsListener);
        super.onStop();
    }

}
