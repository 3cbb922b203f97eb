/*
 * Tests the business details screen for a seed user who is signed in and synced before each test,
 * against a fresh ListingsServer. Screens are reached through BusinessScreens: openDetails taps a
 * place in places to eat, and loaded waits for the server's answer. Favourite, been-here and
 * check-in records are added to the server store before a screen opens, so the screen shows them.
 * Offline cases call goOffline and check what is shown from local storage, and that the review
 * area reports the missing connection.
 */
package com.galveto.yellow.business;

import static com.galveto.yellow.SignedInUser.goOffline;
import static com.galveto.yellow.business.BusinessScreens.loaded;
import static com.galveto.yellow.business.BusinessScreens.mark;
import static com.galveto.yellow.business.BusinessScreens.nextStarted;
import static com.galveto.yellow.business.BusinessScreens.open;
import static com.galveto.yellow.business.BusinessScreens.openDetails;
import static com.galveto.yellow.business.BusinessScreens.rows;
import static com.galveto.yellow.business.BusinessScreens.text;
import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.ImagePagerFullScreenActivity;
import com.galveto.yellow.activity.MapDirectionActivity;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.provider.TableContract;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J-22 business details, J-23 calling the business, J-24 its map and photos. */
@RunWith(RobolectricTestRunner.class)
public class BusinessDetailsTest {

    /**
     * Extra keys under which the photo screens receive the image paths and the starting position.
     */
    private static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
    private static final String POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

    private ListingsServer server;

    /**
     * Signing in and syncing first gives places to eat its data before any screen opens.
     */
    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        SignedInUser.sync(SignedInUser.signIn());
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    @Test
    public void j22_detailsShowMenuHoursRatingsOwnReviewMarksAndCheckins() throws Exception {
        // Favourite and been-here by user 1 on business 1. Two check-ins, by users 1 and 2, give
        // "2 checkins here".
        mark(server, "favorites", 1, 1);
        mark(server, "beenhere", 1, 1);
        mark(server, "checkins", 1, 1);
        mark(server, "checkins", 2, 1);

        BusinessDetailScrollActivity details = loaded(openDetails("Lotus Kitchen"));
        assertEquals("Lotus Kitchen", text(details, R.id.tvBusinessName));
        assertEquals("1 Lake Road", text(details, R.id.tvAddress));
        assertEquals("Home-style meals by the lake.", text(details, R.id.tvDescription));
        assertEquals("Rs. 200 - 800", text(details, R.id.tvPriceRange));
        assertEquals("Wi-Fi, Parking.", text(details, R.id.tvAmenities));
        assertEquals("Nepali, Chinese.", text(details, R.id.tvCuisines));
        assertEquals("OPEN", text(details, R.id.tvOperatingState));
        assertEquals("till 11:59 PM.", text(details, R.id.tvOperatingHours));
        // The opening hours are also written to the local table, seven rows for this place.
        assertEquals(7, rows(TableContract.businessOperatingHoursUri));
        assertEquals("2 checkins here", text(details, R.id.mCheckinCount));
        assertEquals("4.5", text(details, R.id.mCommunityRating));
        assertEquals("1 ratings", text(details, R.id.mRatingsCount));
        assertEquals(View.VISIBLE, details.findViewById(R.id.mUserReview).getVisibility());
        assertEquals("Great momo", text(details, R.id.mUserReview, R.id.tv_reviewTitle));
        assertTrue(details.findViewById(R.id.mFavouriteButton).isSelected());
        assertTrue(details.findViewById(R.id.mBeenhereButton).isSelected());
        // The menu's RecyclerView sits inside the menu container under the android.R.id.list id.
        RecyclerView menu = (RecyclerView) details.findViewById(R.id.foodMenuContainer).findViewById(android.R.id.list);
        assertEquals(2, menu.getAdapter().getItemCount());
    }

    @Test
    public void j22_offlineDetailsShowTheStoredPlace() throws Exception {
        // Places to eat stores the places; later, without a connection, one is opened from it.
        openDetails("Casa Pasta");
        goOffline();
        // The second opening has no connection and must show what the first opening stored.
        final BusinessDetailScrollActivity details = openDetails("Casa Pasta");
        // The review area reporting the missing connection shows that the offline path has run.
        waitFor(() -> "No internet connection.".equals(text(details, R.id.mUserReviewEmpty)));
        assertEquals("Casa Pasta", text(details, R.id.tvBusinessName));
        assertEquals("Rs. 400 - 1500", text(details, R.id.tvPriceRange));
        assertEquals("Wi-Fi, Outdoor seating.", text(details, R.id.tvAmenities));
        assertEquals("Italian.", text(details, R.id.tvCuisines));
    }

    @Test
    public void j22_offlineAPlaceNeitherStoredNorWithPhotosOpens() throws Exception {
        // A place the server lists but this device never stored, opened without a connection.
        BusinessDTO place = new BusinessDTO();
        // Only an id and a name, with no stored details and no photos.
        place.setId(99L);
        place.setName("Yak Cafe");
        goOffline();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusinessDetailScrollActivity.class);
        // The DTO is passed straight as the "business" extra instead of being tapped in the list.
        final BusinessDetailScrollActivity details = open(BusinessDetailScrollActivity.class, intent.putExtra("business", place));
        waitFor(() -> "No internet connection.".equals(text(details, R.id.mUserReviewEmpty)));
        assertEquals("Yak Cafe", text(details, R.id.tvBusinessName));
        // With no photos, tapping the header starts nothing, so BusinessScreens.nextStarted
        // returns null.
        details.findViewById(R.id.title_header).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void j23_callTheBusinessPicksANumberAndCallsIt() throws Exception {
        BusinessDetailScrollActivity details = loaded(openDetails("Lotus Kitchen"));
        details.findViewById(R.id.mCallButton).performClick();
        // Calling asks which of the place's numbers to use, listed in a dialog.
        ListView numbers = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        assertEquals("0101010102", numbers.getAdapter().getItem(1));
        // Picks the second number; the app must dial it directly with a tel: URI.
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0101010102", call.getDataString());
    }

    @Test
    public void j24_theMapOpensDirectionsAndTheHeaderAndMenuOpenThePhotos() throws Exception {
        BusinessDetailScrollActivity details = loaded(openDetails("Lotus Kitchen"));
        details.findViewById(R.id.ivMap).performClick();
        // open also asserts that the map tap started MapDirectionActivity.
        MapDirectionActivity directions = open(MapDirectionActivity.class, nextStarted());
        assertEquals("Lotus Kitchen", text(directions, R.id.tvMapBusinessName));
        // The directions screen shows the address with the city appended.
        assertEquals("1 Lake Road, Lakeside", text(directions, R.id.tvMapBusinessAddress));

        details.findViewById(R.id.title_header).performClick();
        Intent header = nextStarted();
        assertArrayEquals(new String[] {"images/business/1a.png", "images/business/1b.png"}, header.getStringArrayExtra(IMAGES));
        ImagePagerFullScreenActivity photos = open(ImagePagerFullScreenActivity.class, header);
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens at the position extra; the default of -1 can never match a pager index,
        // so a missing extra fails.
        assertEquals(header.getIntExtra(POSITION, -1), pager.getCurrentItem());

        RecyclerView menu = (RecyclerView) details.findViewById(R.id.foodMenuContainer).findViewById(android.R.id.list);
        // Tapping the second menu item opens the menu photos at position 1. The row has to be laid
        // out for findViewHolderForAdapterPosition to return it.
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent menuPhotos = nextStarted();
        assertArrayEquals(new String[] {"images/menu/1a.png", "images/menu/1b.png"}, menuPhotos.getStringArrayExtra(IMAGES));
        assertEquals(1, menuPhotos.getIntExtra(POSITION, -1));
    }
}
