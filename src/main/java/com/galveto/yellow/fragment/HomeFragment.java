/*
 * Drives the home screen: a header with a search field and a tappable city label, a one-page pager
 * showing collections, and swipe-to-refresh that starts a sync. onCreateView builds the pager
 * adapter, then the search header (which sets headerView and locationLabel), then the pager and
 * its title indicator. From onResume to onPause a sync observer is registered, and each change
 * re-reads the sync state and calls setLoadingState. The host later calls attachListView and
 * updateActionBarSearch, which use that header and the search menu item to fade the bar and move
 * the query between the header field and the action bar.
 */
package com.galveto.yellow.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sromku.simple.fb.SimpleFacebook;
import com.viewpagerindicator.TitlePageIndicator;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.helperclasses.FadingActionBarHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.FontCache;
import com.galveto.yellow.ui.widget.AdapterSwipeRefreshLayout;
import com.galveto.yellow.ui.widget.materialdesign.ProgressBarCircularIndeterminate;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.AppUtility;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;

/**
 * Also acts as the swipe layout's refresh listener, registered in onCreateView.
 */
public class HomeFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    private ViewPager viewPager;

    private Typeface typeface;

    private TitlePageIndicator pageIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Supplied by the host through setSearchMenuItem; while it is null, updateActionBarSearch does
     * nothing.
     */
    private MenuItem searchMenuItem;
    SearchView searchView;
    InputMethodManager inputMethodManager;
    private TextView locationLabel;


    private ProgressBarCircularIndeterminate progressBar;
    private FadingActionBarHelper fadingActionBarHelper;

    private PagerAdapter pagerAdapter;
    private View fragmentView;
    /**
     * Header container found in initSearchView; it is the fading header given to
     * FadingActionBarHelper, and its top offset drives updateActionBarSearch.
     */
    private View headerView;
    /**
     * Kept from onCreateOptionsMenu so setLoadingState can find the refresh item; before the menu
     * exists it is null and only the swipe layout is updated.
     */
    private Menu optionsMenu;
    private SimpleFacebook facebook;

    /**
     * Both search hand-offs in updateActionBarSearch require this flag; onPause resets it to false
     * and clears the header field's focus.
     */
    private boolean searchActive = false;

    /**
     * Handle returned by ContentResolver.addStatusChangeListener; it is non-null only between
     * onResume and onPause, and onPause uses it to unregister.
     */
    private Object statusListenerHandle;
    /**
     * Static, so every instance shares it; initAdapters replaces it with a new empty list each
     * time the view is built.
     */
    private static ArrayList<YellowCollectionDTO> collections = null;

    /**
     * Sync status callbacks may arrive off the main thread, so the UI update is posted to the UI
     * thread. The argument is ignored and the state is read fresh each time, which is why
     * refreshSyncStatus can pass 0. One that arrives once the fragment has left its activity has
     * no screen to update.
     */
    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    boolean syncActive = SyncUtils.isSyncing(activity);
                    setLoadingState(syncActive);
                }
            });
        }
    };

    /**
     * Needs pagerAdapter from initAdapters and the typeface loaded in onCreateView. It binds the
     * title indicator to the pager so the titles from getPageTitle are drawn in that typeface,
     * starting on page 0.
     */
    private void setupViewPager(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        }

        viewPager.setPageMargin(200);
        pageIndicator = (TitlePageIndicator) v.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setTypeface(typeface);
        pageIndicator.setCurrentItem(0);
    }

    /**
     * Shows the no internet screen
     */
    private void showNoticeScreen() {
        // Opens NoticeDisplayerActivity with the network-error notice text as the noticeType
        // extra; reached from onRefresh and the refresh menu item when no network is found.
        AppLog.log("No internet. no createSyncAccount in here yet. Then there is a big problem!! ");
        Intent intent = new Intent();
        intent.putExtra("noticeType", getResources().getString(R.string.notice_network_error));
        intent.setClass(getActivity(), NoticeDisplayerActivity.class);
        startActivity(intent);
    }

    /**
     * Get actionbar from a compatibility activity.
     */
    private ActionBar getActionBarCompat() {
        // Works only while the fragment is attached to an ActionBarActivity; for any other host
        // the cast throws.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onRefresh() {

        // Without a network no sync is started, and the notice screen is shown instead.
        if (Utility.isNetworkConnected(getActivity())) {

            // This check only picks which line is logged; the refresh below is triggered in both
            // cases.
            if (AppUtility.isConnected(getActivity())) {
                AppLog.log("createSyncAccount created.");
            } else {
                AppLog.log("createSyncAccount created NOT.");
            }

            // No progress is shown here; the loading state follows from the sync status observer
            // registered in onResume.
            SyncUtils.triggerRefresh(getActivity());

        } else {
            AppLog.log("No network available.");
            AppLog.log("No internet. no createSyncAccount in here yet. Then there is a big problem!! ");
            showNoticeScreen();
        }
    }

    /**
     * Must be called before updateActionBarSearch can do anything; the item's action view is cast
     * to SearchView there.
     */
    public void setSearchMenuItem(MenuItem searchMenuItem) {
        this.searchMenuItem = searchMenuItem;
    }

    /**
     * Inits adapters like the pager adapter.
     */
    public void initAdapters(final View mainView) {

        // Called from onCreateView, so each new view gets a fresh adapter on the child fragment
        // manager.
        collections = new ArrayList<YellowCollectionDTO>();

        pagerAdapter =
                new FragmentPagerAdapter(getChildFragmentManager()) {

                    // Cached so that repeated getItem calls for page 0 return the same fragment
                    // instance.
                    public Fragment collectionsFragment;

                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public Fragment getItem(int position) {
                        Fragment fragment = null;
                        switch (position) {
                            case 0:

                                if (collectionsFragment == null) {
                                    collectionsFragment = CollectionsShowcaseFragment.newInstance();
                                }
                                fragment = collectionsFragment;
                                break;
                            case 1:
                                fragment = BusinessListingFragment.newInstance(1337);

                                break;
                        }

                        return fragment;
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {

                        String title = null;
                        switch (position) {
                            case 0:
                                // Drawn by the TitlePageIndicator bound in setupViewPager.
                                title = "Collections";
                                break;
                            case 1:
                                title = "Nearby";
                                break;

                        }
                        return title;
                    }
                };
    }

    /**
     * Called by the host once its list exists and after onCreateView: headerView comes from
     * initSearchView, and swipeRefreshLayout must be the AdapterSwipeRefreshLayout inflated there.
     */
    public void attachListView(ListView listView) {

        //Set listview for the fadingActionbarhelper
        FadingActionBarHelper.Builder builder = new FadingActionBarHelper.Builder((ActionBarActivity) getActivity());
        builder.setOptions(true, false, true);
        builder.setHeaderView(headerView);
        builder.setListView(listView);
        fadingActionBarHelper = builder.build();

        //Set listview for the adapeterswipe refresh layout
        AdapterSwipeRefreshLayout adapterSwipeRefreshLayout = (AdapterSwipeRefreshLayout) swipeRefreshLayout;
        adapterSwipeRefreshLayout.setAdapterView(listView);
    }

    /**
     * Uses the header search view set in initSearchView; onPause calls this with false to drop
     * focus.
     */
    public void setSearchFocus(boolean hasFocus) {
        if (hasFocus) {
            searchView.requestFocus();
        } else {
            searchView.clearFocus();
        }
    }

    /**
     * Call as the list scrolls. The header's top offset becomes a ratio, clamped to 0..1, that
     * sets the alpha of the action bar search icon. At 1 the header field is hidden under the bar
     * and the menu item takes over; at 0 the header field is back in view and takes over again.
     */
    public void updateActionBarSearch() {
        if (searchMenuItem != null) {
            final SearchView menuItemSearchView = (SearchView) searchMenuItem.getActionView();
            float actionBarHeight = getActionBarCompat().getHeight();
            // Before layout the bar height is 0, so skipping then avoids dividing by zero.
            if (actionBarHeight != 0) {
                float headerTranslation = (headerView.getTop() + actionBarHeight + searchView.getHeight()) / actionBarHeight;

                // ratio = -(top + searchHeight) / barHeight. With a bar of 56 and a search view
                // of 48: top -76 gives 0.5 (icon alpha 127), top -104 gives 1, top 0 gives -1.86,
                // clamped to 0.
                float ratio = 1 - headerTranslation;

                // Header field scrolled under the bar: the menu item is enabled. If the header
                // field held focus during an active search, the item is expanded, focused and
                // given the typed query.
                if (ratio >= 1.0f) {
                    searchMenuItem.setEnabled(true);
                    searchView.setEnabled(false);
                    if (searchView.hasFocus() && searchActive) {
                        searchMenuItem.expandActionView();
                        menuItemSearchView.setIconified(false);
                        menuItemSearchView.requestFocus();
                        menuItemSearchView.setQuery(searchView.getQuery(), false);
                    }
                    ratio = 1.0f;
                }

                // Header field visible again: the reverse hand-off copies the query back,
                // collapses the menu item and refocuses the header's text field.
                if (ratio <= 0.0f) {
                    searchMenuItem.setEnabled(false);
                    searchView.setEnabled(true);

                    if (searchMenuItem.isActionViewExpanded() && !menuItemSearchView.isIconified() && menuItemSearchView.hasFocus() && searchActive) {
                        searchView.setQuery(menuItemSearchView.getQuery(), false);


                        searchMenuItem.collapseActionView();
                        menuItemSearchView.setIconified(true);

                        View etSearch = searchView.findViewById(R.id.search_src_text);
                        etSearch.requestFocus();
                    }

                    ratio = 0.0f;
                }

                AppLog.log("CANDY actionBarHeight = " + actionBarHeight);
                AppLog.log("CANDY searchBarOffset = " + ratio);
                AppLog.log("CANDY etSearch = " + ratio);
                AppLog.log("CANDY searchBarHeight = " + searchView.getHeight());

                // mutate() gives this icon its own drawable state, so the alpha change does not
                // reach other drawables that share it.
                searchMenuItem.getIcon().mutate()
                        .setAlpha((int) (255.0f * ratio));


            }

        }


    }

    /**
     * This inits the search view in the header.
     */
    public void initSearchView(View v) {
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The layout's searchViewBackground view serves as the header search field. headerView and
        // locationLabel are also captured here, which attachListView and updateLocationLabel
        // depend on.
        searchView = (SearchView) v.findViewById(R.id.searchViewBackground);

        headerView = v.findViewById(R.id.headerContainer);
        locationLabel = (TextView) headerView.findViewById(R.id.textView_locationLabel);

        // Tapping the city label opens the city selector, with a flag marking it as started by the
        // user.
        locationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CitySelectorActivity.class);
                intent.putExtra("User Initiated", true);
                getActivity().startActivity(intent);
            }
        });

        // ORs in the underline flag so the label's other paint flags are kept.
        locationLabel.setPaintFlags(locationLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Takes the searchable configuration of the host activity's component.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        // Keeps the field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);

        // Query text events go to the host, which must be a HomeActivity or this cast throws.
        searchView.setOnQueryTextListener((HomeActivity) getActivity());

        // Keep the search view from taking focus until it is clicked
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(false);

        final AutoCompleteTextView search_edit_text = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        // Get the EditText and changed the default color
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        final EditText text = (EditText) searchView.findViewById(R.id.search_src_text);

        text.setTextColor(Color.WHITE);
        text.setHintTextColor(Color.parseColor("#99FFFFFF"));
        text.setGravity(Gravity.CENTER);

        // On gaining focus the soft keyboard is requested. On losing focus the listener detaches
        // itself from the field and hides the keyboard, so focus changes are ignored until the
        // search view is clicked again.
        final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppLog.log("It has focus.");
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    AppLog.log("It lost focus.");
                    text.setOnFocusChangeListener(null);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        };

        // A click makes the search view focusable and reattaches the focus listener that removed
        // itself on focus loss.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchView.setFocusable(true);
                searchView.setFocusableInTouchMode(true);

                text.setOnFocusChangeListener(focusListener);
            }
        });

        text.setOnFocusChangeListener(focusListener);

        View searchIcon = searchView.findViewById(R.id.search_mag_icon);
        searchIcon.setBackgroundResource(R.drawable.icon_search);

        // Keeps the keyboard hidden when the window first shows, matching the field starting out
        // unfocusable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Needs swipeRefreshLayout from onCreateView. While loading, the refresh item shows a progress
     * layout as its action view and swiping is disabled, so a pull cannot start another sync. When
     * idle the item's normal icon returns and swiping is enabled again.
     */
    public void setLoadingState(boolean loading) {
        MenuItem refreshMenuItem = null;
        if (optionsMenu != null) {
            refreshMenuItem = optionsMenu.findItem(R.id.menu_refresh);
        }

        if (loading) {
            // Show progress bar and hide startbutton
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(R.layout.progressbar_actionbar);
            }
            // The swipe spinner is switched off in both states; progress shows only in the menu
            // item.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(false);


        } else {
            // Hide progress bar and show startbutton
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(null);
            }
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * This updates the location bar at the top.
     */
    public void updateLocationLabel() {

        // A null or empty city name hides the label but keeps its space in the layout, since
        // INVISIBLE is used rather than GONE.
        String place = SharedPreferencesManager.getCityName();

        if (place != null && !place.isEmpty()) {

            locationLabel.setText(place);
            locationLabel.setVisibility(View.VISIBLE);
        } else {
            locationLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used by onResume to bring the loading state up to date at once instead of waiting for the
     * next sync change.
     */
    public void refreshSyncStatus() {
        syncStatusObserver.onStatusChanged(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Stored so setLoadingState can look up the refresh item in this menu.
        optionsMenu = menu;
        inflater.inflate(R.menu.home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.log("onCreateView called.");
        fragmentView = inflater.inflate(R.layout.fragment_home, container, false);

        // Cast here because attachListView later relies on the AdapterSwipeRefreshLayout type.
        swipeRefreshLayout = (AdapterSwipeRefreshLayout) fragmentView.findViewById(R.id.swipeRefreshLayout);

        typeface = FontCache.getTypeface("fonts/Roboto-Light.ttf", getActivity());
        swipeRefreshLayout.setOnRefreshListener(this);

        progressBar = (ProgressBarCircularIndeterminate) fragmentView.findViewById(R.id.progressBarCircularIndetermininate);
        progressBar.setVisibility(View.GONE);
        // Order matters: setupViewPager needs the adapter from initAdapters and the typeface
        // loaded above.
        initAdapters(fragmentView);
        initSearchView(fragmentView);
        setupViewPager(fragmentView);

        facebook = SimpleFacebook.getInstance(getActivity());

        SharedPreferencesHelper.init(getActivity());

        //Google analytics
        YellowApplication application = (YellowApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker(YellowApplication.TrackerName.APP_TRACKER);
        // The screen name is set only for this view hit and cleared afterwards, so later hits sent
        // through this tracker do not carry it.
        mTracker.setScreenName("Home Fragment");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        mTracker.setScreenName(null);

        return fragmentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:

                // Same network check as onRefresh, without its extra logging.
                if (Utility.isNetworkConnected(getActivity())) {

                    SyncUtils.triggerRefresh(getActivity());
                } else {
                    showNoticeScreen();
                }

                // Returning true marks the item as handled; other items get the default handling.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the observer added in onResume so no status callbacks reach a paused screen.
        // Clearing the handle keeps a second pause from removing it again.
        if (statusListenerHandle != null) {
            ContentResolver.removeStatusChangeListener(statusListenerHandle);
            statusListenerHandle = null;
        }

        searchActive = false;

        setSearchFocus(searchActive);
    }


    @Override
    public void onResume() {
        super.onResume();
        // facebook is first set in onCreateView; this covers a resume where it is still null.
        if (facebook == null) {
            facebook = SimpleFacebook.getInstance(getActivity());
        }
        // Updates the loading state before the listener is registered, so the screen is correct
        // even if no sync change follows.
        refreshSyncStatus();

        //Register a status listener for monitoring status of synchronization
        statusListenerHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                syncStatusObserver);

        // Stop the refresh indicator when offline
        if (!Utility.isNetworkConnected(getActivity())) {
            // Offline, only the swipe spinner is stopped; the loading state set above is left
            // unchanged.
            swipeRefreshLayout.setRefreshing(false);
        }


        AppLog.log("Default lat: " + SharedPreferencesManager.getCityLatitude());
        AppLog.log("Default lng: " + SharedPreferencesManager.getCityLongitude());
        // Also called from onStart, so the label shows a city picked in CitySelectorActivity once
        // the user returns.
        updateLocationLabel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any earlier query each time the fragment becomes visible.
        searchView.setQuery("", false);
        updateLocationLabel();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView, so the locationLabel from initSearchView is normally set
        // and asks for focus at start.
        if (locationLabel != null) {
            locationLabel.requestFocus();
        }
    }
}
