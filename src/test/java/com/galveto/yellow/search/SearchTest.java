/*
 * Exercises searching under Robolectric against a listings server that is started and signed into
 * before each test: submitting from the home screen's search view, the results screen's tabs for
 * places, deals and events, and business name suggestions. Results screens are built from an
 * ACTION_SEARCH intent like the one the search view sends, and each tab is found by the adapter
 * type of its list fragment. Tests that need rows in the local content tables first open the
 * matching drawer section on home, then poll the tables until the rows exist. Loaders and server
 * answers arrive asynchronously, so each check waits with waitFor before it asserts.
 */
package com.galveto.yellow.search;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.DealDetailScrollActivity;
import com.galveto.yellow.activity.EventDetailScrollActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.SearchableActivity;
import com.galveto.yellow.adapter.BusinessItemAdapter;
import com.galveto.yellow.adapter.DealsItemAdapter;
import com.galveto.yellow.adapter.EventsItemAdapter;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.google.gson.JsonObject;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 8: search from home, the search results screen and the business name suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ListingsServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        // Every test in this class runs signed in.
        SignedInUser.signIn();
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    private static Intent nextStarted() {
        // Returns null once no started intent is left; each call consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static HomeActivity launchHome() {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the launcher intent for the package, as tapping the app icon does.
        return Robolectric.buildActivity(HomeActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
    }

    /** The search the search view sends to the searchable activity. */
    private static Intent searchIntent(String query) {
        // The same text goes in both extras.
        return new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchableActivity.class)
                .putExtra(SearchManager.QUERY, query).putExtra(SearchManager.USER_QUERY, query);
    }

    /** The list of the results tab whose adapter is of the type. */
    private static ListView tab(SearchableActivity activity, Class<? extends ListAdapter> adapterType) {
        // Null when no list fragment holds an adapter of that type, such as when the tabs are not
        // attached yet.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListFragment && adapterType.isInstance(((ListFragment) fragment).getListAdapter())) {
                return ((ListFragment) fragment).getListView();
            }
        }
        return null;
    }

    private static int rows(ListView list) {
        // Counts result rows only: with headers or footers the list's adapter includes them, e.g.
        // 23 adapter rows with one footer give 22.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private void addToServer(String kind, int fromId, JsonObject record) {
        synchronized (server.data()) {
            // A deep copy, so one template record can seed many records, each with its own id.
            JsonObject copy = record.deepCopy();
            copy.addProperty("id", fromId);
            server.data().getAsJsonArray(kind).add(copy);
        }
    }

    @Test
    public void j17_searchFromHomeSavesQueryAndOpensResults() throws Exception {
        HomeActivity home = launchHome();
        ((SearchView) home.findViewById(R.id.searchViewBackground)).setQuery("momo", true);

        // setQuery with submit true starts the search; this is the intent the results screen would
        // receive.
        Intent search = nextStarted();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("momo", search.getStringExtra(SearchManager.QUERY));
        // The recent-searches table; the query is saved asynchronously, so the count is polled
        // until exactly one row matches it.
        final Uri recent = Uri.parse("content://com.galveto.yellow.RecentSearchProvider/suggestions");
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(recent, null, "query = ?", new String[]{"momo"}, null);
                try {
                    return cursor.getCount() == 1;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /** Rows of the local table whose name matches the pattern. */
    private static int localRows(Uri table, String pattern) {
        // The pattern's % makes this a prefix match, e.g. Noodle% matches Noodle Tuesday.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(table, new String[]{"_id"}, "name LIKE ?", new String[]{pattern}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Opens a drawer section of home, which keeps what it lists in the local tables. */
    private static void browse(HomeActivity home, int drawerPosition, final Uri table, final String pattern)
            throws Exception {
        // Clicking the drawer item opens the section at that position; idleFor then advances the
        // main looper's clock by 500 ms and runs the tasks posted with delays up to then.
        shadowOf((ListView) home.findViewById(R.id.drawer_list)).performItemClick(drawerPosition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return localRows(table, pattern) > 0;
            }
        });
    }

    /** A new query typed in the results screen's own search view; the phone hands it back to the screen. */
    private static void searchAgain(ActivityController<SearchableActivity> controller, String query) {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.application_toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.findViewById(R.id.search_src_text).requestFocus();
        searchView.setQuery(query, true);
        // Hands the started search intent back to the existing screen as a new intent, instead of
        // building another screen.
        controller.newIntent(nextStarted());
    }

    @Test
    public void j18_searchResults() throws Exception {
        JsonObject business;
        synchronized (server.data()) {
            // Businesses entry 3 is the template for the copies below.
            business = server.data().getAsJsonArray("businesses").get(3).getAsJsonObject();
        }
        // Twenty-one copies with ids 101 to 121, one more than a page of 20, so a second page
        // exists.
        for (int stop = 1; stop <= 21; stop++) {
            JsonObject noodleStop = business.deepCopy();
            noodleStop.addProperty("name", "Noodle stop " + stop);
            addToServer("businesses", 100 + stop, noodleStop);
        }
        JsonObject deal;
        JsonObject event;
        synchronized (server.data()) {
            // Copies are taken under the lock so the server's own records are never changed.
            deal = server.data().getAsJsonArray("deals").get(0).getAsJsonObject().deepCopy();
            event = server.data().getAsJsonArray("events").get(0).getAsJsonObject().deepCopy();
        }
        deal.addProperty("name", "Noodle Tuesday");
        addToServer("deals", 10, deal);
        event.addProperty("name", "Noodle festival");
        addToServer("events", 10, event);
        HomeActivity home = launchHome();
        // Drawer positions 3 and 4 fill the local deals and events tables with the new Noodle
        // rows.
        browse(home, 3, TableContract.dealsUri, "Noodle%");
        browse(home, 4, TableContract.eventsUri, "Noodle%");

        ActivityController<SearchableActivity> screen = Robolectric.buildActivity(SearchableActivity.class,
                searchIntent("noodle")).setup();
        final SearchableActivity results = screen.get();
        final ListView businesses = tab(results, BusinessItemAdapter.class);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return rows(businesses) >= 20;
            }
        });
        // The first page holds exactly 20 rows.
        assertEquals(20, rows(businesses));
        // Scrolling to the end of the first page asks /searchbusiness for the next one.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(businesses, "mOnScrollListener");
        scroll.onScrollStateChanged(businesses, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 15 plus 6 visible reaches the total of 21, the end of the list, which asks
        // for the next page.
        scroll.onScroll(businesses, 15, 6, 21);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return rows(businesses) >= 22;
            }
        });

        // After the second page the places tab holds 22 rows.
        assertEquals(22, rows(businesses));
        final ListView deals = tab(results, DealsItemAdapter.class);
        final ListView events = tab(results, EventsItemAdapter.class);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return rows(deals) == 1 && rows(events) == 1;
            }
        });

        BusinessDTO first = (BusinessDTO) businesses.getAdapter().getItem(0);
        shadowOf(businesses).performItemClick(0);
        Intent detail = nextStarted();
        assertEquals(BusinessDetailScrollActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the first row's business id as a long extra.
        assertEquals(first.getId().longValue(), detail.getLongExtra("businessId", -1));
        shadowOf(deals).performItemClick(0);
        assertEquals(DealDetailScrollActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(events).performItemClick(0);
        assertEquals(EventDetailScrollActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Turned, the screen's tabs show the results its loaders hold, and open them.
        screen.recreate();
        // recreate rebuilds the activity as a configuration change does; the tab fragments and
        // lists are new, so they are looked up again from screen.get() every time.
        waitFor(() -> tab(screen.get(), DealsItemAdapter.class) != null && rows(tab(screen.get(), DealsItemAdapter.class)) == 1
                && rows(tab(screen.get(), EventsItemAdapter.class)) == 1);
        shadowOf(tab(screen.get(), EventsItemAdapter.class)).performItemClick(0);
        assertEquals(EventDetailScrollActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void j18_emptyAndOfflineTexts() throws Exception {
        ActivityController<SearchableActivity> results = Robolectric.buildActivity(SearchableActivity.class,
                searchIntent("lotus")).setup();
        // The second query matches nothing, so the places tab shows its empty text.
        searchAgain(results, "zzz");
        assertEquals("No search results, maybe try looking for something else.", statusText(results.get()));

        // Marks the default network inactive, so the next search runs without a connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        searchAgain(results, "zzzz");
        // Offline, the places tab shows the app's offline string resource instead.
        assertEquals(results.get().getString(R.string.setup_current_offline), statusText(results.get()));
    }

    /** The places tab's status text, once shown. */
    private static String statusText(final SearchableActivity activity) throws Exception {
        ListFragment places = null;
        // The loop does not stop at a match: the last list fragment with a business adapter is
        // taken as the places tab.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListFragment && ((ListFragment) fragment).getListAdapter() instanceof BusinessItemAdapter) {
                places = (ListFragment) fragment;
            }
        }
        final TextView status = (TextView) places.getView().findViewById(R.id.empty_status_text);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Waits until the status text is both visible and filled.
                return status.getVisibility() == View.VISIBLE && status.getText().length() > 0;
            }
        });
        return status.getText().toString();
    }

    @Test
    public void j19_businessNameSuggestions() throws Exception {
        HomeActivity home = launchHome();
        browse(home, 2, TableContract.businessUri, "Lotus%");
        // Back leaves the section for home's main view; idling 500 ms runs the delayed work this
        // posts.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SearchView searchView = (SearchView) home.findViewById(R.id.searchViewBackground);
        // false fills the search text without submitting it.
        searchView.setQuery("lot", false);
        // The search view's filter asks its suggestions adapter for the typed text (the host,
        // whose windows never report visible, makes the adapter's own filter step answer nothing).
        SearchableInfo searchable = ((SearchManager) home.getSystemService(Context.SEARCH_SERVICE))
                .getSearchableInfo(home.getComponentName());
        CursorAdapter adapter = searchView.getSuggestionsAdapter();
        // getSearchManagerSuggestions is not public, so it is called reflectively with the
        // searchable info, the typed text and a limit of 50 rows.
        Cursor suggestions = ReflectionHelpers.callInstanceMethod(adapter, "getSearchManagerSuggestions",
                ClassParameter.from(SearchableInfo.class, searchable),
                ClassParameter.from(String.class, "lot"), ClassParameter.from(int.class, 50));
        // changeCursor swaps in the new cursor and closes the old one.
        adapter.changeCursor(suggestions);
        // Only one local business name starts with lot.
        assertEquals(1, adapter.getCount());
        AutoCompleteTextView text = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // Clicking position 0 starts a search from the suggestion: its name becomes the query and
        // its row URI the intent data.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);

        Intent search = nextStarted();
        assertEquals(SearchableActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Lotus Kitchen", search.getStringExtra(SearchManager.QUERY));
        assertEquals("content://com.galveto.yellow/BUSINESS/1", search.getDataString());
    }
}
