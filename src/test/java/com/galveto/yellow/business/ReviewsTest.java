/*
 * Exercises a business's reviews, the rating dialog and a user's review list, against a local
 * listings server that is started and synced for a signed-in user before each test. Tests edit or
 * read the server's JSON store under its lock, open screens through the shared BusinessScreens
 * helpers, and then poll the main looper with waitFor until views show the expected text. Ratings
 * are entered through real touch events on the dialog's rating bars. The saved result is checked
 * both on screen and in the store's ratings array.
 */
package com.galveto.yellow.business;

import static com.galveto.yellow.business.BusinessScreens.nextStarted;
import static com.galveto.yellow.business.BusinessScreens.open;
import static com.galveto.yellow.business.BusinessScreens.openDetails;
import static com.galveto.yellow.business.BusinessScreens.text;
import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.ProfileDetailsActivity;
import com.galveto.yellow.activity.ReviewsActivity;
import com.galveto.yellow.model.dto.ReviewDTO;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J-25 a business's reviews, J-26 rating and reviewing it, J-27 a user's reviews. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    /**
     * A new server for every test, started in signIn and stopped in stopServer.
     */
    private ListingsServer server;

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        // Syncing here puts the server's data into the app's store before any test opens a screen.
        SignedInUser.sync(SignedInUser.signIn());
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /**
     * Collects titles only from adapter items that are ReviewDTOs and skips any other kind of
     * item. A list with no adapter yet gives an empty result, so waitFor can poll it safely before
     * loading ends.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ReviewDTO) {
                titles.add(((ReviewDTO) adapter.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void j25_reviewsShowInTheDetailsAndTenAPageInFull() throws Exception {
        synchronized (server.data()) {
            // Fourteen extra reviews by user 1 for business 1, one per day. Together with the
            // review already stored, that makes the 15 the preview counts.
            for (int day = 1; day <= 14; day++) {
                JsonObject review = new JsonObject();
                review.addProperty("id", 100 + day);
                review.addProperty("user_id", 1);
                review.addProperty("business_id", 1);
                review.addProperty("title", "Visit " + day);
                review.addProperty("review", "Fine.");
                review.addProperty("created", String.format("2024-01-%02d 12:00:00", day));
                review.addProperty("modified", String.format("2024-01-%02d 12:00:00", day));
                server.data().getAsJsonArray("reviews").add(review);
            }
        }
        BusinessDetailScrollActivity details = openDetails("Lotus Kitchen");
        // The first child of the reviews container is the short preview. Its last child becomes a
        // TextView once the reviews have loaded, and that text carries the total.
        final ViewGroup mini = (ViewGroup) ((ViewGroup) details.findViewById(R.id.reviewsContainer)).getChildAt(0);
        waitFor(() -> mini.getChildAt(mini.getChildCount() - 1) instanceof TextView);
        assertEquals("Read all 15 reviews", ((TextView) mini.getChildAt(mini.getChildCount() - 1)).getText().toString());

        // Clicking the preview starts ReviewsActivity in mode 1 for the business. The test then
        // opens the activity with that very intent.
        mini.performClick();
        Intent all = nextStarted();
        assertEquals(1, all.getIntExtra("Mode", -1));
        ReviewsActivity reviews = open(ReviewsActivity.class, all);
        assertEquals("Lotus Kitchen - Reviews", reviews.getSupportActionBar().getTitle());
        final ListView list = (ListView) reviews.findViewById(android.R.id.list);
        // The first load holds 10 of the 15 reviews; the fling below brings in the other 5, and
        // Visit 1 ends up last.
        waitFor(() -> titles(list).size() == 10);
        assertEquals("Great momo", titles(list).get(0));
        // getChildAt reads the rows on screen, so row 0 is the first review. Its reviewer image
        // opens that reviewer's profile, with the user id passed as a string.
        list.getChildAt(0).findViewById(R.id.iv_reviewer).performClick();
        Intent reviewer = nextStarted();
        assertEquals(ProfileDetailsActivity.class.getName(), reviewer.getComponent().getClassName());
        assertEquals("1", reviewer.getStringExtra("UserID"));
        list.fling(4000);
        waitFor(() -> titles(list).size() == 15);
        assertEquals("Visit 1", titles(list).get(14));
    }

    /** A tap on the middle of the bar's star with this number. */
    private static void tap(RatingBar bar, int star) {
        // x is the centre of the given star within the padded width. For example, with 5 stars, 10
        // px left padding and 100 px of content, star 4 gives 10 + 3.5 / 5 * 100 = 80.
        float x = bar.getPaddingLeft() + (star - 0.5f) / bar.getNumStars() * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, and the up comes 50 ms later, so the bar sees one
        // complete tap. Both come from the MotionEvent pool and are recycled after dispatch.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Rates the business 4 overall and 1 for price, with a title, and presses Done. */
    private static void rate(BusinessDetailScrollActivity details) {
        // Idling after the click lets the dialog fragment be added and show its dialog before the
        // test looks it up by tag.
        details.findViewById(R.id.mRateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) details.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        tap((RatingBar) dialog.findViewById(R.id.overall_rating), 4);
        tap((RatingBar) dialog.findViewById(R.id.price_rating), 1);
        // This checkbox is what makes the stored will_revisit read 1.
        dialog.findViewById(R.id.will_revisit_check).performClick();
        // The neutral button is pressed before the title and detail fields are filled in, and the
        // positive button only after them.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((EditText) dialog.findViewById(R.id.review_title_edittext)).setText("Good coffee");
        ((EditText) dialog.findViewById(R.id.review_detail_edittext)).setText("Pricey cakes though.");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The user's rating of Bean There Cafe in the server's store. */
    private JsonObject storedRating() {
        synchronized (server.data()) {
            // The assertion makes sure index 2 really is user 1's rating of business 3. A deep
            // copy is returned, so reading it after the lock is released cannot see the server's
            // later changes.
            JsonObject rating = server.data().getAsJsonArray("ratings").get(2).getAsJsonObject().deepCopy();
            assertEquals("1/3", rating.get("user_id").getAsString() + "/" + rating.get("business_id").getAsString());
            return rating;
        }
    }

    @Test
    public void j26_rateAndReviewPostsOnFacebookAndToTheServer() throws Exception {
        final BusinessDetailScrollActivity details = openDetails("Bean There Cafe");
        // Starting from zero ratings means the later "1 ratings" proves that this rating was
        // saved.
        waitFor(() -> "0 ratings".equals(text(details, R.id.mRatingsCount)));
        BusinessScreens.signInWithFacebook(details);
        rate(details);

        // The newest dialog is the posting question raised after Done, and accepting it posts as
        // well as saving.
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Let Listly post to your Facebook timeline?", shadowOf(permission).getMessage().toString());
        permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1 ratings".equals(text(details, R.id.mRatingsCount)));
        assertEquals("3.0", text(details, R.id.mCommunityRating));
        waitFor(() -> "Good coffee".equals(text(details, R.id.mUserReview, R.id.tv_reviewTitle)));
        JsonObject rating = storedRating();
        // The values are listed in this order: aggregate, ambiance, food, price, service,
        // will_revisit.
        assertEquals(Arrays.asList("3.0", "4.0", "4.0", "1.0", "4.0", "1"), Arrays.asList(rating.get("aggregate_rating").getAsString(),
                rating.get("ambiance").getAsString(), rating.get("food").getAsString(), rating.get("price").getAsString(),
                rating.get("service").getAsString(), rating.get("will_revisit").getAsString()));
        // A post id made of two digit groups joined by an underscore shows that a post was made.
        assertTrue(rating.get("fb_post_id").getAsString().matches("\\d+_\\d+"));
    }

    @Test
    public void j26_declinedFacebookPostStillSavesTheRating() throws Exception {
        final BusinessDetailScrollActivity details = openDetails("Bean There Cafe");
        waitFor(() -> "0 ratings".equals(text(details, R.id.mRatingsCount)));
        BusinessScreens.signInWithFacebook(details);
        rate(details);

        // Declining the post still saves the rating, only without a post id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "1 ratings".equals(text(details, R.id.mRatingsCount)));
        JsonObject rating = storedRating();
        assertEquals("3.0", rating.get("aggregate_rating").getAsString());
        assertFalse(rating.has("fb_post_id"));
    }

    @Test
    public void j27_aUsersReviewsListTheirPlaces() throws Exception {
        // Mode 0 with a UserID lists that user's reviews, not one business's reviews.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class)
                .putExtra("Mode", 0).putExtra("UserID", "1");
        ReviewsActivity reviews;
        // The user leaves the app briefly and comes back while the server is still answering.
        synchronized (server.data()) {
            // setup, pause and resume all run while the lock is held, so the list has to fill
            // after the resume and show exactly two rows.
            reviews = Robolectric.buildActivity(ReviewsActivity.class, intent).setup().pause().resume().get();
        }
        final ListView list = (ListView) reviews.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ReviewDTO review = (ReviewDTO) list.getAdapter().getItem(i);
            rows.add(review.getName() + ": " + review.getTitle());
        }
        // Each row carries the business name together with the review's title.
        assertEquals(Arrays.asList("Casa Pasta: Nice pasta", "Lotus Kitchen: Great momo"), rows);
    }
}
