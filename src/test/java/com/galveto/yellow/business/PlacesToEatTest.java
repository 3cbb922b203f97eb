/*
 * Drives the places-to-eat list and its map end to end under Robolectric, against a local listings
 * server that is started before each test and stopped after it. Each test first shapes the
 * server's JSON store, usually by cloning one stored business with addPlace. It then opens the
 * screen and polls the main looper with waitFor until the list or map reflects the store. Finally
 * it asserts on distance order, paging, the synced rows and the screens the app starts. The user's
 * position is fixed in shared preferences before any screen opens, so every distance is measured
 * from the same point.
 */
package com.galveto.yellow.business;

import static com.galveto.yellow.business.BusinessScreens.business;
import static com.galveto.yellow.business.BusinessScreens.clickRow;
import static com.galveto.yellow.SignedInUser.goOffline;
import static com.galveto.yellow.business.BusinessScreens.listed;
import static com.galveto.yellow.business.BusinessScreens.names;
import static com.galveto.yellow.business.BusinessScreens.nextStarted;
import static com.galveto.yellow.business.BusinessScreens.open;
import static com.galveto.yellow.business.BusinessScreens.openPlaces;
import static com.galveto.yellow.business.BusinessScreens.rows;
import static com.galveto.yellow.business.BusinessScreens.text;
import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.fragment.BusinessListingFragmentWithLoaders;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.map.FusedLocationTracker;
import com.galveto.yellow.map.cluster.MapClusterView;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J-20 places to eat and J-21 their map, through HomeActivity in mode 1312 (the drawer's places item). */
@RunWith(RobolectricTestRunner.class)
public class PlacesToEatTest {

    /**
     * A fresh server is started in signIn and stopped in stopServer. Its data() object is the
     * store the app reads. The tests lock it to edit it, and, as their comments say, to keep the
     * server from answering while the lock is held.
     */
    private ListingsServer server;
    /**
     * Kept from signIn so that j21 can sync again after adding its carts.
     */
    private Account account;

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        account = SignedInUser.signIn();
        // The user stands at Bean There Cafe.
        SharedPreferencesHelper.putDouble("users_current_lat", 27.7300);
        SharedPreferencesHelper.putDouble("users_current_lon", 85.3400);
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** A Lakeside place like Bean There Cafe, at another spot. */
    private void addPlace(int id, String name, double latitude, double longitude) {
        // The lock keeps the server from reading the businesses array while a place is half added.
        synchronized (server.data()) {
            // deepCopy leaves the stored business at index 2 unchanged; the copy keeps all its
            // other fields, and only id, name and position are overwritten.
            JsonObject place = server.data().getAsJsonArray("businesses").get(2).getAsJsonObject().deepCopy();
            place.addProperty("id", id);
            place.addProperty("name", name);
            // Coordinates go into the store as strings; String.valueOf on a double always writes a
            // dot, whatever the device locale.
            place.addProperty("latitude", String.valueOf(latitude));
            place.addProperty("longitude", String.valueOf(longitude));
            server.data().getAsJsonArray("businesses").add(place);
        }
    }

    /** On a phone set to German, whose decimal separator is a comma. */
    @Test
    @Config(qualifiers = "de")
    public void j20_placesToEatPagesByTwentySyncsAndOpensDetails() throws Exception {
        // Stall i sits i thousandths of a degree north of the user, so stall 1 is the nearest
        // stall and stall 21 the furthest.
        for (int i = 1; i <= 21; i++) {
            addPlace(100 + i, "Stall " + i, 27.7300 + i * 0.001, 85.3400);
        }
        HomeActivity activity = openPlaces();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The first load stops at twenty items, even though the store holds more.
        waitFor(() -> listed(list).size() == 20);

        // The server answers once the fling has ended, as on a slow network: one page is asked for.
        synchronized (server.data()) {
            // idleFor moves the simulated clock two seconds on, so the fling animation runs to its
            // end inside the lock.
            list.fling(4000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // After that single extra request, the list holds 25.
        waitFor(() -> listed(list).size() == 25);
        List<BusinessDTO> businesses = listed(list);
        // Distances must never decrease down the list, across the page boundary too.
        for (int i = 1; i < businesses.size(); i++) {
            assertTrue(businesses.get(i - 1).getDistance() <= businesses.get(i).getDistance());
        }
        assertEquals("Bean There Cafe", businesses.get(0).getName());
        // Stall 1 stands about 111 m north of the user.
        assertTrue(businesses.get(1).getDistance() > 100);
        // The synced business table holds exactly as many rows as the list shows.
        assertEquals(25, rows(TableContract.businessUri));

        // The row view for position 1 is built fresh from the adapter and clicked. The started
        // intent must carry the business shown in that row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent details = nextStarted();
        assertEquals(BusinessDetailScrollActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(businesses.get(1).getId(), business(details).getId());
    }

    @Test
    public void j20_offlineTheListShowsTheStoredPlacesNearestFirst() throws Exception {
        // A cart at Casa Pasta's door: places at one distance keep their order.
        addPlace(7, "Pasta Cart", 27.7100, 85.3200);
        List<String> nearestFirst = Arrays.asList("Bean There Cafe", "Lotus Kitchen", "Casa Pasta", "Pasta Cart",
                "Dragon Noodle House");
        // The first open fills the app's store while online. After goOffline the second open can
        // only use what the first one stored, and the order must be the same.
        final ListView online = (ListView) openPlaces().findViewById(android.R.id.list);
        waitFor(() -> listed(online).size() == 5);
        assertEquals(nearestFirst, names(listed(online)));
        goOffline();

        final ListView offline = (ListView) openPlaces().findViewById(android.R.id.list);
        waitFor(() -> listed(offline).size() == 5);
        assertEquals(nearestFirst, names(listed(offline)));
    }

    /** The stand-in map keeps its markers, listeners and open info window in private fields. */
    @SuppressWarnings("unchecked")
    private static <T> T mapField(GoogleMap map, String name) {
        // Looks the field up on GoogleMap itself, so only fields declared in that class are found.
        // A missing or unreadable field fails the test instead of yielding null.
        try {
            Field field = GoogleMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the map's own list object, not a copy.
     */
    private static List<Marker> markers(GoogleMap map) {
        return mapField(map, "markers");
    }

    /**
     * Linear search by title: the first match wins, and no match fails the test naming the missing
     * title.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : markers(map)) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void j21_theMapShowsTheUserClustersAndAnInfoWindowThatOpensDetails() throws Exception {
        // Two carts a metre apart make one cluster.
        addPlace(201, "Cart 1", 27.6900, 85.29001);
        addPlace(202, "Cart 2", 27.6900, 85.29002);
        // Syncs the two new carts before the list is opened.
        SignedInUser.sync(account);
        HomeActivity activity = openPlaces();
        // Lotus Kitchen's details store its opening hours.
        clickRow((ListView) activity.findViewById(android.R.id.list), "Lotus Kitchen");
        final BusinessDetailScrollActivity details = open(BusinessDetailScrollActivity.class, nextStarted());
        waitFor(() -> "OPEN".equals(text(details, R.id.tvOperatingState)));
        // A pull to refresh replaces the list, and the map's points with it.
        ((BusinessListingFragmentWithLoaders) activity.getSupportFragmentManager().findFragmentByTag("BUSINESS"))
                .onRefresh();
        SwipeRefreshLayout pulled = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The refresh indicator stops once the replacing list has arrived, so the markers read
        // later come from it.
        waitFor(() -> !pulled.isRefreshing());

        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem displayMode = menu.findItem(R.id.menuItem_display_mode);
        // Selecting the display-mode item switches the screen to the map, and the item's title
        // then offers the way back to the list.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, displayMode);
        MapClusterView mapView = (MapClusterView) activity.findViewById(R.id.mapclusterview);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals("View list", displayMode.getTitle().toString());

        // Two simulated seconds let the map place and cluster its markers before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final GoogleMap map = mapView.getMap();
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            titles.add(marker.getTitle());
        }
        // Titles are sorted so the assertion does not depend on marker order. The two carts appear
        // as one cluster marker titled with its count, beside each single place and the user's own
        // marker.
        Collections.sort(titles);
        assertEquals(Arrays.asList("2 places", "Bean There Cafe", "Casa Pasta", "Dragon Noodle House", "Lotus Kitchen",
                "You're here"), titles);

        Location here = new Location("network");
        here.setLatitude(27.7300);
        here.setLongitude(85.3400);
        // Feeding this position to the location tracker sets the point from which the info
        // window's distance is measured.
        FusedLocationTracker.getInstance(activity).onLocationChanged(here);
        Marker lotus = marker(map, "Lotus Kitchen");
        // The listeners are read from the map's private fields and called directly, as a tap on
        // the marker would call them.
        GoogleMap.OnMarkerClickListener markerClick = mapField(map, "onMarkerClickListener");
        markerClick.onMarkerClick(lotus);
        final View window = mapField(map, "infoWindow");
        assertEquals("Lotus Kitchen", ((TextView) window.findViewById(R.id.tv_title)).getText().toString());
        // The open state comes from the hours stored when Lotus Kitchen's details were opened
        // earlier in this test.
        assertEquals("OPEN", ((TextView) window.findViewById(R.id.open_status)).getText().toString());
        assertEquals("2 km", ((TextView) window.findViewById(R.id.pop_distance)).getText().toString());
        // Once the logo is in, the window is built again showing it.
        waitFor(() -> mapField(map, "infoWindow") != window);
        View refreshed = mapField(map, "infoWindow");
        // assertSame checks identity: the rebuilt window must show the very bitmap the image
        // loader cached for that logo's URL.
        assertSame(MemoryCacheUtils.findCachedBitmapsForImageUri(server.url() + "/images/logo/1.png",
                ImageLoader.getInstance().getMemoryCache()).get(0),
                ((BitmapDrawable) ((ImageView) refreshed.findViewById(R.id.image_info_window)).getDrawable()).getBitmap());

        GoogleMap.OnInfoWindowClickListener infoWindowClick = mapField(map, "onInfoWindowClickListener");
        // Clicking the info window must open details for the same business as the marker.
        infoWindowClick.onInfoWindowClick(lotus);
        assertEquals("Lotus Kitchen", business(nextStarted()).getName());
    }
}
