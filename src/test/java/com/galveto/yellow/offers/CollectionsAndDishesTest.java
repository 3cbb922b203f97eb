/*
 * Drives the app's home, collection, special-dish and dish-detail screens under Robolectric
 * against a listings server that each test starts, signs into and syncs with before it runs, and
 * stops after. The helpers chain: showcase finds the collections list on home's first page,
 * tapCollection taps a collection and returns the intent the tap starts, places opens that
 * intent's screen, and openDish walks from home's drawer through the dishes grid to a loaded dish
 * screen. Some steps hold the monitor of the server's data, so a screen shows stored rows before
 * the server's answer replaces them. The tests check three things: the rows shown, the rows stored
 * through the content provider, and the intents the screens start.
 */
package com.galveto.yellow.offers;

import static com.galveto.yellow.offers.OfferScreens.assertRows;
import static com.galveto.yellow.offers.OfferScreens.clickRow;
import static com.galveto.yellow.SignedInUser.goOffline;
import static com.galveto.yellow.offers.OfferScreens.nextStarted;
import static com.galveto.yellow.offers.OfferScreens.open;
import static com.galveto.yellow.offers.OfferScreens.rowTitles;
import static com.galveto.yellow.offers.OfferScreens.text;
import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.SubMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.HomeFragmentContainerActivity;
import com.galveto.yellow.activity.SpecialDishDetailsActivity;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.datasource.CollectionDatasource;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.galveto.yellow.model.provider.TableContract;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J-39 to J-41 and J-53: the collections on the home screen, the places of one collection, the
 * special dishes the sync stores, listed from home's drawer, and a dish's screen with its share
 * action, against the listings
 * server (seed: city 1 has "Best lunch spots" (places 1, 2, 4) and "Coffee corners" (place 3),
 * city 2 "Views and grills"; dishes "Jhol momo" of Lotus Kitchen and "Lasagne" of Casa Pasta).
 * Places are listed nearest first.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsAndDishesTest {

    private ListingsServer server;
    private Context context;

    /**
     * The server must be up before signing in, and the sync fills the local stores before any
     * screen is opened.
     */
    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        SignedInUser.sync(SignedInUser.signIn());
        // The application context serves the datasources, the content resolver and the intents
        // built by the tests.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** The collections list, the home screen's first page. */
    private static ListView showcase(HomeActivity home) {
        // Idles the main looper first so the pager has created its pages before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = (ViewPager) home.findViewById(R.id.viewPager);
        // Child 0 of the pager is taken as the collections page; its list has the platform list
        // id.
        return (ListView) pages.getChildAt(0).findViewById(android.R.id.list);
    }

    /** Home, then a tap on the collection: the intent the tap starts. */
    private Intent tapCollection(String name) throws Exception {
        // Asserts the city-1 collections before tapping, so a wrong list fails here rather than as
        // "no such row".
        ListView collections = showcase(open(HomeActivity.class, new Intent(context, HomeActivity.class)));
        assertRows(collections, R.id.collection_name, "Best lunch spots", "Coffee corners");
        // Rows are matched by the collection's name on its DTO, not by position.
        clickRow(collections, YellowCollectionDTO.class, collection -> name.equals(collection.getName()));
        // The intent is returned unopened, so a caller can open it more than once, as the offline
        // check in j40 does.
        return nextStarted();
    }

    /**
     * open first checks that the intent targets the container activity, then builds and sets it
     * up.
     */
    private static ListView places(Intent collection) {
        return (ListView) open(HomeFragmentContainerActivity.class, collection).findViewById(android.R.id.list);
    }

    /**
     * Ids come in the order getAll returns them, which the list comparisons in j39 depend on.
     */
    private List<Long> storedCollectionIds() {
        return new CollectionDatasource(context).getAll().stream().map(YellowCollectionDTO::getId)
                .collect(Collectors.toList());
    }

    /** Lists the places of "Best lunch spots", which stores them. */
    private void storeLunchPlaces() throws Exception {
        // The expected order is nearest first. Later dish screens rely on Lotus Kitchen and Casa
        // Pasta being among the stored places.
        assertRows(places(tapCollection("Best lunch spots")), R.id.text_businessName,
                "Dragon Noodle House", "Casa Pasta", "Lotus Kitchen");
    }

    /** Home's drawer, its special dishes, then a tap on the dish: the dish's screen, once loaded. */
    private SpecialDishDetailsActivity openDish(String name) throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent(context, HomeActivity.class));
        // Clicks position 5 of the drawer. The next lines look the fragment up by the tag
        // SPECIAL_DISHES, so that position must open it.
        shadowOf((ListView) home.findViewById(R.id.drawer_list)).performItemClick(5);
        // Advances the looper clock by 500 ms, which runs posted and delayed work, so the fragment
        // can be found before its view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment dishes = home.getSupportFragmentManager().findFragmentByTag("SPECIAL_DISHES");
        GridView grid = (GridView) dishes.getView().findViewById(R.id.special_dishes_grid);
        assertRows(grid, R.id.tv_dish_name, "Jhol momo", "Lasagne");
        clickRow(grid, SpecialDishDTO.class, dish -> name.equals(dish.getName()));
        SpecialDishDetailsActivity details = open(SpecialDishDetailsActivity.class, nextStarted());
        View moreInfo = details.findViewById(R.id.more_biz_info_button);
        // Waits for either settled state: the button hidden when no place is stored, or its text
        // filled with the place's name. Each caller then asserts which state it expects.
        waitFor(() -> moreInfo.getVisibility() == View.GONE
                || text(details, R.id.more_biz_info_button).startsWith("More info about "));
        return details;
    }

    @Test
    public void j39_collectionsReplaceTheStoredOnesAndFollowTheCity() throws Exception {
        // Inserts a collection with id 9 straight through the content provider before home opens.
        // Its absence later proves the server's list replaces the stored rows rather than merging
        // with them.
        ContentValues gone = new ContentValues();
        gone.put("_id", 9);
        gone.put("name", "Closed places");
        context.getContentResolver().insert(TableContract.yellowCollectionUri, gone);

        ActivityController<HomeActivity> home;
        ListView collections;
        // The server answers once the stored rows are shown, as on a slow network.
        synchronized (server.data()) {
            // Built while holding the lock, so the first rows shown can only be the stored one.
            home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup();
            collections = showcase(home.get());
            assertRows(collections, R.id.collection_name, "Closed places");
        }
        // The lock is released, so the server can answer and the list switches to the city-1
        // collections.
        assertRows(collections, R.id.collection_name, "Best lunch spots", "Coffee corners");
        // Only ids 1 and 2 remain, which shows the stored row 9 was deleted.
        assertEquals(Arrays.asList(1L, 2L), storedCollectionIds());
        // Another home lists the stored ones first; they stay when the user comes back to it while
        // the server is slow.
        synchronized (server.data()) {
            // The lock is held again, so this second home can only show what the first one stored.
            ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class,
                    new Intent(context, HomeActivity.class)).setup();
            ListView stored = showcase(again.get());
            assertRows(stored, R.id.collection_name, "Best lunch spots", "Coffee corners");
            // Pausing and resuming must not drop the stored rows while the server has not
            // answered.
            again.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // Read at once after idling instead of waited for, so a list that was cleared or
            // reordered by the resume fails immediately.
            assertEquals(Arrays.asList("Best lunch spots", "Coffee corners"), rowTitles(stored, R.id.collection_name));
        }

        // Switching to city 2 and resuming the first home must reload for that city. The store
        // then holds only collection 3, so city 1's rows were removed.
        SharedPreferencesManager.saveCity(new CityDTO("2", "Hillview", 28.2096, 83.9856));
        home.pause().resume();
        assertRows(collections, R.id.collection_name, "Views and grills");
        assertEquals(Arrays.asList(3L), storedCollectionIds());

        // City 2 has one collection, so any row matches.
        clickRow(collections, YellowCollectionDTO.class, collection -> true);
        Intent tapped = nextStarted();
        // The tap passes the home key and the collection as a parcel. Its business ids are read
        // back as the string "5,6".
        assertEquals("yellow_collection", tapped.getStringExtra("homeKey"));
        assertEquals("5,6", ((YellowCollectionDTO) tapped.getParcelableExtra("collection")).getBusinesses());
    }

    @Test
    public void j40_aCollectionsPlacesWithItsTitleAndImageAndTheCachedOnesOffline() throws Exception {
        // A single-place collection opens first, and only then the three-place one.
        assertRows(places(tapCollection("Coffee corners")), R.id.text_businessName, "Bean There Cafe");
        // Kept so the same intent can be opened again after going offline.
        Intent lunch = tapCollection("Best lunch spots");
        HomeFragmentContainerActivity screen = open(HomeFragmentContainerActivity.class, lunch);
        assertRows((ListView) screen.findViewById(android.R.id.list), R.id.text_businessName,
                "Dragon Noodle House", "Casa Pasta", "Lotus Kitchen");
        assertEquals("Best lunch spots", screen.getSupportActionBar().getTitle().toString());
        ImageView header = (ImageView) screen.findViewById(R.id.collection_header_image);
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable);
        // A BitmapDrawable alone could hold any bitmap, so its width is checked as well.
        assertEquals(64, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());

        goOffline();
        // Offline, the same intent lists the places that the online opening stored, in the same
        // order.
        assertRows(places(lunch), R.id.text_businessName, "Dragon Noodle House", "Casa Pasta", "Lotus Kitchen");
    }

    @Test
    public void j41_specialDishesFromTheDrawerAndADishsScreenOpeningItsPlaceOnceStored() throws Exception {
        // No place is stored yet: the dish opens, with no place details to offer.
        SpecialDishDetailsActivity details = openDish("Jhol momo");
        assertEquals("Jhol momo", text(details, R.id.dish_title));
        assertEquals("Dumplings in a spicy soup.", text(details, R.id.special_dish_description));
        assertEquals("250", text(details, R.id.special_dish_price));
        assertEquals(View.GONE, details.findViewById(R.id.more_biz_info_button).getVisibility());
        ImageView image = (ImageView) details.findViewById(R.id.special_dish_image);
        // The dish image loads even though no place is known.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // Stores the lunch places, which include Lotus Kitchen, so opening the dish again can show
        // its place.
        storeLunchPlaces();
        SpecialDishDetailsActivity stored = openDish("Jhol momo");
        assertEquals("Lotus Kitchen", text(stored, R.id.biz_Name));
        assertEquals("More info about Lotus Kitchen", text(stored, R.id.more_biz_info_button));
        // The button opens the stored place's detail screen.
        stored.findViewById(R.id.more_biz_info_button).performClick();
        assertEquals("Lotus Kitchen",
                text(open(BusinessDetailScrollActivity.class, nextStarted()), R.id.tvBusinessName));
    }

    @Test
    public void j41_aDishNoLongerStoredShowsWhatItWasOpenedWith() throws Exception {
        // Id 99 is opened with extras only. The screen must keep the name and place it was given
        // and hide the button.
        Intent intent = new Intent(context, SpecialDishDetailsActivity.class).putExtra("specialDishId", 99L)
                .putExtra("specialDishName", "Yak curry").putExtra("businessName", "Yak Cafe");
        SpecialDishDetailsActivity details = open(SpecialDishDetailsActivity.class, intent);
        View moreInfo = details.findViewById(R.id.more_biz_info_button);
        waitFor(() -> moreInfo.getVisibility() == View.GONE);
        assertEquals("Yak curry", text(details, R.id.dish_title));
        assertEquals("Yak Cafe", text(details, R.id.biz_Name));
    }

    @Test
    public void j53_shareADishThroughTheShareAction() throws Exception {
        // Registers an activity that accepts plain-text ACTION_SEND, so the share provider has a
        // target to list. Item 0 of the menu is expected to be this target.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.Compose");
        IntentFilter sendsText = new IntentFilter(Intent.ACTION_SEND);
        sendsText.addCategory(Intent.CATEGORY_DEFAULT);
        sendsText.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(messages);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(messages, sendsText);
        // Storing the places lets the Lasagne screen name Casa Pasta, and that name appears in the
        // shared text.
        storeLunchPlaces();
        SpecialDishDetailsActivity details = openDish("Lasagne");

        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                shadowOf(details).getOptionsMenu().findItem(R.id.item_share));
        // A separate MenuBuilder submenu is filled with the share targets by onPrepareSubMenu, and
        // its first item is invoked the way a tap would invoke it.
        SubMenu targets = new MenuBuilder(details).addSubMenu("share");
        share.onPrepareSubMenu(targets);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);

        // The provider starts an explicit intent aimed at the chosen component. The extra text
        // joins the dish, the place and the app's slogan.
        Intent sent = nextStarted();
        assertEquals(messages, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("EVENT in YELLOW:Lasagne at Casa Pasta. YELLOW, discover nearby restaurants, deals & events "
                + "http://appsite.example", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
