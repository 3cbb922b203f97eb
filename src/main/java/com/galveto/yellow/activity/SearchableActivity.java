/*
 * Shows search results for one query in three swipeable tabs (businesses, deals and events) and
 * keeps a search box in the toolbar for new queries. handleIntent reads the query from the
 * launching intent and builds fresh lists, adapters, fragments and the pager, in that order. It
 * then starts loaders 0 (businesses), 1 (deals) and 2 (events) with a LIKE pattern built from the
 * query. Business results come from a paginated network loader when a connection exists, and
 * otherwise from a local content-provider cursor, as deals and events always do. Each cursor is
 * turned into a DTO list by a background FetchListFromDataSource task and copied into the shared
 * lists the adapters display. A new query relaunches this activity as single-top, so it arrives
 * through onNewIntent and rebuilds everything.
 */
package com.galveto.yellow.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.SearchAutoComplete;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.TitlePageIndicator;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.adapter.BusinessItemAdapter;
import com.galveto.yellow.adapter.DealsItemAdapter;
import com.galveto.yellow.adapter.EventsItemAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.fragment.SearchableFragment;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.datasource.DealsDatasource;
import com.galveto.yellow.model.datasource.EventsDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.request.RequestBusiness;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own loader callbacks and search-view listener. The numbers 0, 1 and 2 mean
 * business, deals and events throughout: as loader ids, as pager positions, as fetchTasks indexes
 * and as the task's sourceType.
 */
public class SearchableActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, View.OnFocusChangeListener {
    /**
     * Number of tabs, also used as the offscreen page limit; getPageTitle indexes home_page_titles
     * by position, so that array needs at least this many entries.
     */
    static int pageCount = 3;
    Cursor businessCursor;
    Cursor dealsCursor;
    Cursor eventsCursor;
    BusinessItemAdapter businessAdapter;
    DealsItemAdapter dealsAdapter;
    EventsItemAdapter eventsAdapter;
    /**
     * The adapters are built around these exact list objects, so the fetch task fills them in
     * place and then notifies. The openXDetail methods also search them by id; initAdapters
     * replaces all three on every handleIntent.
     */
    ArrayList<BusinessDTO> businesses;
    ArrayList<DealDTO> deals;
    ArrayList<EventDTO> events;
    SearchableFragment businessFragment;
    SearchableFragment eventsFragment;
    SearchableFragment dealsFragment;
    private Loader businessLoader;
    private CursorLoader dealsLoader;
    private CursorLoader eventsLoader;
    private SearchView searchView;
    private SearchManager searchManager;
    private SearchAutoComplete searchAutoComplete;
    private String query;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter pagerAdapter;
    private TitlePageIndicator titleIndicator;
    private OnPageChangeListener pageChangeListener;
    /**
     * One slot per loader id, created on the first cursor delivery; each new fetch for an id
     * replaces the reference in its slot.
     */
    private FetchListFromDataSource[] fetchTasks = null;
    private boolean initialLoad = true;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Passed by reference to the paginated business loader; the scroll listener multiplies it by
     * 20 to work out where the loaded results end.
     */
    AtomicInteger pageIndex = new AtomicInteger(0);
    /**
     * Last tab the user selected, reapplied to the indicator each time setupViewPager runs.
     */
    int currentPage = 0;
    /**
     * Set when loader 0 is created, online or not, and read by showEmptyMessage to pick its text.
     */
    private boolean searchOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable);
        Toolbar toolbar = (Toolbar) findViewById(R.id.application_toolbar);
        this.setSupportActionBar(toolbar);

        viewPager = (ViewPager) findViewById(R.id.pager);
        titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs before the options menu exists; the search box is filled later in
        // onPrepareOptionsMenu.
        handleIntent(getIntent());
        // Sends one screen-view hit. Clearing the screen name afterwards stops later hits from
        // this tracker from carrying it.
        Tracker tracker = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("SearchableActivity");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.setScreenName((String) null);
    }

    /**
     * The id is the one the list passes to the click listener, matched against each DTO's getId.
     * If no DTO matches, for example after the list was refilled between display and tap, a toast
     * is shown instead. The whole DTO goes into the intent along with selected fields.
     */
    private void openBusinessDetail(long id) {
        for (BusinessDTO dto : businesses) {
            if (dto.getId() == id) {
                Intent businessIntent = new Intent(getApplicationContext(), BusinessDetailScrollActivity.class);
                businessIntent.putExtra("businessId", dto.getId());
                businessIntent.putExtra("businessName", dto.getName());
                businessIntent.putExtra("address1", dto.getAddress1());
                businessIntent.putExtra("address2", dto.getAddress2());
                businessIntent.putExtra("latitude", dto.getLat());
                businessIntent.putExtra("longitude", dto.getLon());
                businessIntent.putExtra("business", dto);
                startActivity(businessIntent);
                return;
            }
        }
        Toast.makeText(getApplicationContext(), "Unable to fetch the details.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same lookup for deals. The owning business is read from the local datasource on the UI
     * thread. If that read throws, the error is printed and the detail screen still opens, only
     * without businessName.
     */
    private void openDealDetail(long id) {
        for (DealDTO dto : deals) {
            if (dto.getId() == id) {
                BusinessDTO business = null;
                BusinessDatasource businessDatasource = new BusinessDatasource(getApplicationContext());
                try {
                    business = businessDatasource.getById(dto.getBusinesId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent dealsIntent = new Intent(getApplicationContext(), DealDetailScrollActivity.class);
                dealsIntent.putExtra("dealsId", dto.getId());
                dealsIntent.putExtra("dealsName", dto.getDealsName());
                dealsIntent.putExtra("dealsDescriptions", dto.getDealsDescription());
                dealsIntent.putExtra("dealsDTO", dto);
                if (business != null) {
                    dealsIntent.putExtra("businessName", business.getName());
                }
                startActivity(dealsIntent);
                return;
            }
        }
        Toast.makeText(getApplicationContext(), "Unable to fetch the details.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same lookup for events. Unlike the other two it builds the intent from the activity rather
     * than the application context, and it passes only the DTO plus the optional business name.
     */
    private void openEventDetail(long id) {
        for (EventDTO dto : events) {
            if (dto.getId() == id) {
                BusinessDTO business = null;
                BusinessDatasource businessDatasource = new BusinessDatasource(getApplicationContext());
                try {
                    business = businessDatasource.getById(dto.getBusinesId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent eventsIntent = new Intent(this, EventDetailScrollActivity.class);
                eventsIntent.putExtra("eventsDTO", dto);
                if (business != null) {
                    eventsIntent.putExtra("businessName", business.getName());
                }
                startActivity(eventsIntent);
                return;
            }
        }
        Toast.makeText(getApplicationContext(), "Unable to fetch the details.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only ACTION_SEARCH intents replace the query; any other action keeps whatever the field
     * already holds.
     */
    private void handleIntent(Intent intent) {


        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // startSearchActivity sets SAVE_QUERY to true for typed submissions and false for
            // suggestion clicks, so only typed queries are added to the recent-search store.
            if (intent.getBooleanExtra("SAVE_QUERY", false)) {
                saveRecentQuery(query);
            }
        }

        String patternString = buildQueryPattern();

        // Order matters: fragments are created around the adapters, and the pager's getItem hands
        // out those fragments.
        initAdapters();
        setupFragments();
        setupViewPager();

        // HOME? is set on every relaunch from the search box. Because initLoader would keep an
        // existing loader and ignore the new bundle, a relaunch must restart the loaders to search
        // for the new text.
        if (intent.getBooleanExtra("HOME?", false)) {
            restartLoaders(patternString);
        } else {
            initLoaders(patternString);
        }
    }

    private void setSearchText(String text) {
        searchView.setQuery(text, false);
    }

    /**
     * initLoader reuses any loader already registered under an id and redelivers its last result.
     * After a configuration change, earlier results therefore come back without running the query
     * again.
     */
    private void initLoaders(String patternString) {
        AppLog.log("SearchableActivity  at makeCursors");
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", patternString);
        getSupportLoaderManager().initLoader(0, bundle, this);
        getSupportLoaderManager().initLoader(2, bundle, this);
        getSupportLoaderManager().initLoader(1, bundle, this);
    }


    /**
     * restartLoader discards any existing loader under each id and creates a new one from this
     * bundle's pattern.
     */
    private void restartLoaders(String patternString) {
        AppLog.log("SearchableActivity  at makeCursors");
        Bundle bundle = new Bundle();
        bundle.putString("QUERY", patternString);
        getSupportLoaderManager().restartLoader(0, bundle, this);
        getSupportLoaderManager().restartLoader(2, bundle, this);
        getSupportLoaderManager().restartLoader(1, bundle, this);
    }

    /**
     * CLEAR_TOP plus SINGLE_TOP makes a running instance at the top receive the intent in
     * onNewIntent instead of stacking a new copy. A null query leaves both extras out.
     */
    private Intent createSearchIntent(String query) {
        Intent searchIntent = new Intent(this, SearchableActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (query != null) {
            searchIntent.putExtra(SearchManager.QUERY, query);
            searchIntent.putExtra("user_query", query);
        }
        return searchIntent;
    }

    private void saveRecentQuery(String query) {

        // The authority and mode must match the suggestions provider's setup; the mode stores one
        // line per entry, hence the null second line.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.galveto.yellow.RecentSearchProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);
    }

    /**
     * The listener and adapter are created once and reused on later calls. The pager is handed the
     * adapter again each time so that it rebuilds its pages around the new fragments.
     */
    private void setupViewPager() {
        AppLog.log("SearchableActivity at setupViewPager");
        if (pageChangeListener == null) {
            pageChangeListener = new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    AppLog.log("Current page is " + currentPage);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Image loading pauses for the duration of a swipe and resumes once the pager
                    // settles.
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            imageLoader.resume();
                            break;
                        default:
                            imageLoader.pause();
                    }
                }
            };
        }

        if (pagerAdapter == null) {
            pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public int getCount() {
                    return pageCount;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    // Titles come from a resource array indexed by position: 0 business, 1 deals,
                    // 2 events.
                    return getResources().getStringArray(R.array.home_page_titles)[position];
                }

                @Override
                public Fragment getItem(int position) {
                    Fragment fragment = null;
                    switch (position) {
                        case 0:
                            fragment = businessFragment;
                            break;
                        case 1:
                            fragment = dealsFragment;
                            break;
                        case 2:
                            fragment = eventsFragment;
                            break;
                    }
                    return fragment;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // After the activity is recreated the pager shows the restored fragments
                    // without calling getItem, so they take the built ones' place and adapter.
                    SearchableFragment shown = (SearchableFragment) super.instantiateItem(container, position);
                    SearchableFragment built = (SearchableFragment) getItem(position);
                    // The comparison is by identity. On a fresh build the two are the same object,
                    // and nothing needs to be swapped.
                    if (shown != built) {
                        shown.setListAdapter(built.getListAdapter());
                        if (position == 0) {
                            businessFragment = shown;
                        } else if (position == 1) {
                            dealsFragment = shown;
                        } else {
                            eventsFragment = shown;
                        }
                        // Registers the listeners again on all three fields, so the swapped-in
                        // fragment gets the scroll and click handlers too.
                        setupFragmentListeners();
                    }
                    return shown;
                }
            };
        }


        viewPager.setAdapter(pagerAdapter);
        // With the limit equal to the tab count, all three fragments stay created while off screen
        // instead of being destroyed and rebuilt on each swipe.
        viewPager.setOffscreenPageLimit(pageCount);
        titleIndicator.setViewPager(viewPager);
        // setViewPager makes the indicator the pager's own change listener, so the activity's
        // listener is attached through the indicator, which passes the events on.
        titleIndicator.setOnPageChangeListener(pageChangeListener);
        titleIndicator.setCurrentItem(currentPage);
    }

    private String buildQueryPattern() {
        // SQL LIKE wildcards on both sides: the query cafe gives %cafe%, which matches any value
        // containing cafe. Any % or _ typed by the user also acts as a wildcard. The same string
        // goes to the network request in onCreateLoader.
        return "%" + query + "%";
    }

    /**
     * Creates new fragment instances on every call, each bound to the adapter created just before
     * it.
     */
    private void initFragments() {
        eventsFragment = SearchableFragment.newInstance(eventsAdapter);
        businessFragment = SearchableFragment.newInstance(businessAdapter);
        dealsFragment = SearchableFragment.newInstance(dealsAdapter);
    }

    /**
     * The pagination scroll listener is attached only if a network connection exists at setup
     * time. The click listeners are attached either way.
     */
    private void setupFragmentListeners() {
        if (Utility.isNetworkConnected(this)) {
            businessFragment.setScrollListener(new AbsListView.OnScrollListener() {
                int scrollState;

                @Override
                public void onScrollStateChanged(AbsListView absListView, int newState) {
                    // Remembers the state so that onScroll can ignore callbacks that arrive while
                    // the list is idle, such as those caused by layout changes.
                    scrollState = newState;
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            imageLoader.pause();
                            break;
                        default:
                            imageLoader.resume();
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (scrollState != SCROLL_STATE_IDLE) {
                        // last is the count of rows up to the bottom of the screen. With first 35
                        // and visible 6, last is 41.
                        int last = firstVisibleItem + visibleItemCount;
                        // Results are paged 20 at a time; reaching the end of the loaded pages asks for more
                        int threshold = pageIndex.get() * (20) + 1;
                        if (Utility.isNetworkConnected(SearchableActivity.this)) {
                            // With pageIndex 2 the threshold is 41, so the example above triggers
                            // a load. Every further scroll callback that still reaches the
                            // threshold calls loadMoreResults again.
                            if (last >= threshold) {
                                loadMoreResults();
                            }
                        } else {
                            // Offline, nothing more can be fetched, so reaching the end only hides
                            // the loading indicator.
                            if(last >= threshold) {
                                hideLoadingFooter();
                            }
                        }

                    }
                }
            });
        }

        businessFragment.setItemClickListener(new SearchableFragment.OnListItemClickListener() {
            @Override
            public void onItemClick(ListView parent, View view, int position, long id) {
                openBusinessDetail(id);
            }
        });
        dealsFragment.setItemClickListener(new SearchableFragment.OnListItemClickListener() {
            @Override
            public void onItemClick(ListView parent, View view, int position, long id) {
                openDealDetail(id);
            }
        });
        eventsFragment.setItemClickListener(new SearchableFragment.OnListItemClickListener() {
            @Override
            public void onItemClick(ListView parent, View view, int position, long id) {
                openEventDetail(id);
            }
        });
    }
    /**
     * Counterpart of the setEmptyState(true) call in loadMoreResults; null-checked because the
     * fragment field may not be set yet.
     */
    final void hideLoadingFooter() {
        if (businessFragment != null){
            businessFragment.setEmptyState(false);
        }
    }


    /**
     * If no loader is registered under id 0 (for example after a reset), one is created from the
     * current query. onContentChanged followed by forceLoad runs the loader again. Its list result
     * is appended to the adapter in onLoadFinished rather than replacing earlier pages.
     */
    final void loadMoreResults() {
        Loader businessLoader = getSupportLoaderManager().getLoader(0);
        if (businessLoader == null) {
            Bundle bundle = new Bundle();
            bundle.putString("QUERY", buildQueryPattern());
            businessLoader = getSupportLoaderManager().initLoader(0, bundle, this);
        }
        businessLoader.onContentChanged();
        businessLoader.forceLoad();
        if (businessFragment != null) {
            // Turns on the business fragment's loading state while the next page is fetched.
            businessFragment.setEmptyState(true);
        }
    }

    private void setupFragments() {
        AppLog.log("SearchableActivity at setupFragments");
        initFragments();
        setupFragmentListeners();
    }

    /**
     * Closes the soft keyboard using the window token of whichever view currently has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs after every cursor delivery and gives all three fragments the same status text. The
     * text depends on whether the most recently created business loader was the online one.
     */
    private void showEmptyMessage() {
        String message = "";
        if (searchOnline) {
            message = "No search results, maybe try looking for something else.";
        } else {
            message = getString(R.string.setup_current_offline);
        }

        if (businessFragment != null) {
            businessFragment.hideEmptyState();
            businessFragment.setStatusText(message);
        }
        if (dealsFragment != null) {
            dealsFragment.hideEmptyState();
            dealsFragment.setStatusText(message);
        }
        if (eventsFragment != null) {
            eventsFragment.hideEmptyState();
            eventsFragment.setStatusText(message);
        }
    }

    /**
     * Uses the stored current location, falling back to fixed coordinates when none is saved. Only
     * the deals adapter receives the location. Fresh lists are created each time, and
     * deliverResult reads the fields when it runs, so late results go into whichever lists are
     * current.
     */
    public void initAdapters() {
        AppLog.log("at initAdapters");
        double latitude = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
        double longitude = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);

        businesses = new ArrayList();
        deals = new ArrayList();
        events = new ArrayList();

        LatLng currentLatLon = new LatLng(latitude, longitude);

        businessAdapter = new BusinessItemAdapter(this, businesses);
        dealsAdapter = new DealsItemAdapter(this, R.layout.row_deals, deals, currentLatLon);
        eventsAdapter = new EventsItemAdapter(this, R.layout.row_events, events);
        AppLog.log("All adapters have been initialized, I'm sure.");
    }

    /**
     * sourceToken is the loader id, 0 to 2, and indexes the three-slot array. The task receives
     * the token and the cursor as its two parameters.
     */
    public void fetchCursorData(int sourceToken, Cursor cursor) {
        if (fetchTasks == null) {
            fetchTasks = new FetchListFromDataSource[3];
        }
        fetchTasks[sourceToken] = new FetchListFromDataSource();
        Utility.executeTask(fetchTasks[sourceToken], sourceToken, cursor);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        dismissDropDown();
        hideKeyboard();
        startSearchActivity(query, true);
        return true;
    }

    /**
     * Relaunches only when the text differs exactly, including case, from the query in the current
     * intent; submitting the same text again does nothing.
     */
    private void startSearchActivity(String query, boolean saveQuery) {
        if (!this.getIntent().getStringExtra(SearchManager.QUERY).equals(query)) {
            Intent searchIntent = createSearchIntent(query);
            searchIntent.putExtra("SAVE_QUERY", saveQuery);
            searchIntent.putExtra("HOME?", true);
            startActivity(searchIntent);
        }

    }

    /**
     * The first call only finds and caches the search text view. Later calls close its suggestion
     * popup.
     */
    public void dismissDropDown() {
        if (searchAutoComplete == null) {
            searchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);
        } else {
            AppLog.log("Dismissing drop down!");
            searchAutoComplete.dismissDropDown();
        }
    }


    @Override
    public boolean onSuggestionClick(int position) {
        // Moves the suggestions cursor to the clicked row and reads its query column. It then
        // relaunches with saving turned off.
        Cursor cursor = this.searchView.getSuggestionsAdapter().getCursor();
        cursor.moveToPosition(position);
        String query = getColumnString(cursor, SearchManager.SUGGEST_COLUMN_QUERY);
        AppLog.log("The suggestion query is " + query);
        startSearchActivity(query, false);
        dismissDropDown();

        hideKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        dismissDropDown();
        return true;
    }

    /**
     * Each created task is passed to Utility.cancelTask. A FetchListFromDataSource that ends up
     * cancelled runs onCancelled, which clears all three lists, instead of onPostExecute.
     */
    public void cancelFetchTasks() {
        if (fetchTasks != null) {
            for (FetchListFromDataSource task : fetchTasks) {
                if (task != null) {
                    Utility.cancelTask(task);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.log("onCreateOptionsMenu getting called here!");
        getMenuInflater().inflate(R.menu.menu_home, menu);
        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        item.expandActionView();
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        dismissDropDown();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;
        PaginatedAsyncLoader paginatedAsyncLoader = null;

        String query = args.getString("QUERY");
        switch (id) {
            case 0:
                if (Utility.isNetworkConnected(getApplicationContext())) {
                    searchOnline = true;
                    RequestBusiness requestBusiness = new RequestBusiness();
                    // The request carries the full LIKE pattern, wildcards included, as its
                    // business id.
                    requestBusiness.setBusinessId(query);
                    requestBusiness.setRequestCode(442342432);
                    requestBusiness.setUserId(SharedPreferencesManager.getUserId());
                   paginatedAsyncLoader = new PaginatedAsyncLoader<>(this,
                           requestBusiness, pageIndex, BusinessDTO[].class);
                    paginatedAsyncLoader.setAttachSession(false);
                    businessLoader = paginatedAsyncLoader;
                    return businessLoader;
                } else {
                    searchOnline = false;
                    // The single pattern is bound to all three placeholders.
                    cursorLoader = new CursorLoader(this, TableContract.businessUri,
                            new String[]{"_id", "name", "address1"},
                            "name LIKE ? OR keywords LIKE ? OR address1 LIKE ?",
                            new String[]{query, query, query}, "name");
                }

                businessLoader = cursorLoader;
                return businessLoader;
            case 1:
                cursorLoader = new CursorLoader(this, TableContract.dealsUri, new String[]{"_id", "name", "offer_time"},
                        "name LIKE ?", new String[]{query}, null
                );
                dealsLoader = cursorLoader;
                return dealsLoader;
            case 2:
                cursorLoader = new CursorLoader(this, TableContract.eventsUri, new String[]{"_id", "name", "event_time"},
                        "name LIKE ?", new String[]{query}, null);
                eventsLoader = cursorLoader;
                return eventsLoader;
        }
        return null;

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        AppLog.log("onLoadFinished() called.");
        if (data instanceof List) {
            if (loader.getId() == 0) {
                if (data != null && ((List) data).size() > 0) {
                    Utility.sortByDistance((List) data);
                    businessAdapter.addAll((List) data);
                    businessAdapter.notifyDataSetChanged();
                    AppLog.log("Added " + ((List) data).size() + " items.");
                }
                businessFragment.hideEmptyState();
                businessFragment.hideLoading();

                return;
            }
        } else if (loader.getId() == 0) {
            // Only the offline business cursor replaces the business rows; the deals and events
            // cursors leave the online business results in place.
            businessAdapter.clear();
        }

        // The cursor is handed to a background task keyed by the loader id. The status text is set
        // at the same time, without waiting for the task to finish.
        fetchCursorData(loader.getId(), (Cursor) data);
        showEmptyMessage();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 0:
                businessAdapter.clear();
                businessFragment.showLoading();
                break;
            case 1:
                dealsAdapter.clear();
                dealsFragment.showLoading();
                break;
            case 2:
                eventsAdapter.clear();
                eventsFragment.showLoading();
                break;
        }
        cancelFetchTasks();
        loader.reset();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.log("SearchableActivity at onNewIntent");
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setSearchText(getIntent().getStringExtra(SearchManager.QUERY));
        searchView.setOnSuggestionListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            JSONObject props = new JSONObject();
            props.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.mixpanel.registerSuperProperties(props);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }

        try {
            JSONObject props = new JSONObject();
            props.put("hour of the day", Utility.getCurrentHour());
            props.put("view", this.getClass().getSimpleName());
            YellowApplication.mixpanel.track("App Resumed", props);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }
        // Lets the analytics client show any pending survey or notification over this activity.
        YellowApplication.mixpanel.getPeople().showSurveyIfAvailable(this);
        YellowApplication.mixpanel.getPeople().showNotificationIfAvailable(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        imageLoader.resume();
    }

    /**
     * The cursor must already be on a row and must contain the named column.
     */
    public static String getColumnString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Raw AsyncTask that takes a loader id and a cursor. In the background it turns each _id in
     * the cursor into a full DTO through the matching datasource. On the UI thread it copies the
     * result into the shared list for that id.
     */
    class FetchListFromDataSource extends AsyncTask {
        int sourceType;

        protected ArrayList<?> queryInBackground(Object... params) {
            // Stored on the task so that deliverResult, which runs later on the UI thread, knows
            // which list to fill.
            sourceType = (int) params[0];
            Cursor cursor = (Cursor) params[1];

            switch (sourceType) {
                case 0:
                    BusinessDatasource businessDatasource = new BusinessDatasource(getApplicationContext());
                    // Also records the cursor in the activity's field for this source.
                    businessCursor = cursor;
                    int businessIdsIndex = businessCursor.getColumnIndex("_id");
                    ArrayList<BusinessDTO> businessList = new ArrayList<>();
                    // Stops early if the cursor was closed meanwhile, keeping the rows read so
                    // far. The loader owns the cursor and may deliver it again, so it is left open
                    // and rewound once read.
                    while (!businessCursor.isClosed() && businessCursor.moveToNext()) {
                        businessList.add(businessDatasource.getById(businessCursor.getLong(businessIdsIndex)));
                    }
                    cursor.moveToPosition(-1);
                    return businessList;
                case 1:
                    DealsDatasource dealsDatasource = new DealsDatasource(getApplicationContext());
                    dealsCursor = cursor;
                    int dealIdsIndex = dealsCursor.getColumnIndex("_id");
                    ArrayList<DealDTO> dealList = new ArrayList<>();
                    // Same read loop as the business case, with the same early stop and rewind.
                    while (!dealsCursor.isClosed() && dealsCursor.moveToNext()) {
                        dealList.add(dealsDatasource.getById(dealsCursor.getLong(dealIdsIndex)));
                    }
                    cursor.moveToPosition(-1);
                    return dealList;
                case 2:
                    EventsDatasource eventsDatasource = new EventsDatasource(getApplicationContext());
                    eventsCursor = cursor;
                    int eventIdsIndex = eventsCursor.getColumnIndex("_id");
                    ArrayList<EventDTO> eventList = new ArrayList<>();
                    // Same read loop for events.
                    while (!eventsCursor.isClosed() && eventsCursor.moveToNext()) {
                        eventList.add(eventsDatasource.getById(eventsCursor.getLong(eventIdsIndex)));
                    }
                    cursor.moveToPosition(-1);
                    return eventList;
            }
            return null;
        }

        /**
         * A null result, which comes from an unknown source type, is ignored. Contents are
         * replaced in place so that each adapter, holding the same list, sees them on notify. Only
         * businesses are sorted by distance.
         */
        protected void deliverResult(ArrayList data) {
            super.onPostExecute(data);
            if (data != null) {
                switch (sourceType) {
                    case 0:
                        businesses.clear();
                        businesses.addAll(data);
                        Utility.sortByDistance(businesses);
                        businessAdapter.notifyDataSetChanged();
                        businessFragment.hideLoading();
                        break;
                    case 1:
                        deals.clear();
                        deals.addAll(data);
                        dealsAdapter.notifyDataSetChanged();
                        dealsFragment.hideLoading();
                        break;
                    case 2:

                        events.clear();
                        events.addAll(data);
                        eventsAdapter.notifyDataSetChanged();
                        eventsFragment.hideLoading();
                        break;
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return queryInBackground(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            businesses.clear();
            deals.clear();
            events.clear();
            businessFragment.hideLoading();
            dealsFragment.hideLoading();
            eventsFragment.hideLoading();
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((ArrayList<?>) o);
        }
    }
}
