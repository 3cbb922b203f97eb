/*
 * Drives the profile screen and the profile editor under Robolectric against a listings server
 * that each test starts before it runs and stops after it. Tests seed the server's JSON data under
 * a lock, then sign in, go offline or stay signed out. They open a profile from the same intent
 * the app builds, poll with waitFor until the asynchronous answers fill the views, and check
 * texts, visibility and the intents the screen starts. The editing tests capture the intent that
 * the edit button starts for a result, build the editor from it, step through its pages, and read
 * the server's stored user back afterwards.
 */
package com.galveto.yellow.profile;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.BeenhereActivity;
import com.galveto.yellow.activity.FavouritesActivity;
import com.galveto.yellow.activity.ProfileDetailsActivity;
import com.galveto.yellow.activity.ProfileEditorActivity;
import com.galveto.yellow.activity.ReviewsActivity;
import com.galveto.yellow.fragment.BusinessReviewsFragment;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.ReviewDTO;
import com.galveto.yellow.model.dto.UserDTO;
import com.google.gson.JsonObject;


import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J-42 (a profile with its counts and timeline) and J-43 (editing one's own profile), through
 * ProfileDetailsActivity as the drawer and the reviews open it, and ProfileEditorActivity as its
 * edit button opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * A new server for each test, so records one test adds never reach another; the tests take the
     * lock on the object data() returns before touching it.
     */
    private ListingsServer server;

    @Before
    public void startServer() throws Exception {
        server = SignedInUser.startServer();
    }

    @After
    public void stopServer() {
        // Runs after a failing test too, since JUnit calls @After methods whatever the test's
        // outcome.
        SignedInUser.stopServer(server);
    }

    /**
     * An empty string means the view has not been filled yet, which is what the waitFor conditions
     * poll on; an id that is not a TextView throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The signed-in user's profile, opened as the drawer's profile item opens it. */
    private static ProfileDetailsActivity openOwnProfile() {
        // Signed out, these are whatever the preferences hold, which is how the signed-out tests
        // open the same screen.
        Intent intent = ProfileDetailsActivity.createIntent(RuntimeEnvironment.getApplication(),
                SharedPreferencesManager.getUserId(), SharedPreferencesManager.getFullName(),
                SharedPreferencesManager.getContactEmail(), SharedPreferencesManager.getFacebookId());
        // setup() takes the activity through create, start and resume, so its requests are already
        // under way when this returns.
        return Robolectric.buildActivity(ProfileDetailsActivity.class, intent).setup().get();
    }

    /**
     * Appends one timeline record with its owner, business and creation time; kind must name an
     * array the server data already holds, such as favorites or checkins.
     */
    private void record(String kind, int id, int userId, int businessId, String created) {
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("user_id", userId);
        record.addProperty("business_id", businessId);
        record.addProperty("created", created);
        // The lock keeps this append from interleaving with other access to the same shared data
        // object.
        synchronized (server.data()) {
            server.data().getAsJsonArray(kind).add(record);
        }
    }

    /** Drags the list up by a screenful, as a finger does. */
    private static void drag(ListView list) throws InterruptedException {
        // Each move's event time grows by the distance moved, so the finger travels one pixel per
        // millisecond; e.g. a list 400 high goes down at y 390, moves at 370, 350 and so on to 30,
        // and goes up at y 10 after 390 ms.
        long start = SystemClock.uptimeMillis();
        int bottom = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, bottom, 0));
        for (int y = bottom - 20; y > 10; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + bottom - y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + bottom, MotionEvent.ACTION_UP, 50, 10, 0));
        // Runs the scroll callbacks and any page request they post before the caller checks the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position) {
        // A null convert view makes the adapter inflate a new row, so the text read belongs to
        // that position alone.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.log_description)).getText().toString();
    }

    @Test
    public void j42_ownProfileShowsCountsAndPagesTheTimeline() throws Exception {
        SignedInUser.signIn();
        record("favorites", 1, 1, 3, "2024-04-01 10:00:00");
        // Twenty-one check-ins, one for each day from 10 through 30, all by user 1 at business 4.
        for (int day = 10; day < 31; day++) {
            record("checkins", day, 1, 4, "2024-03-" + day + " 09:00:00");
        }
        ProfileDetailsActivity profile = openOwnProfile();
        // The counts arrive in their own answer; until then the review count is empty.
        waitFor(() -> text(profile, R.id.mReview).length() > 0);
        assertEquals("2", text(profile, R.id.mReview));
        assertEquals("1", text(profile, R.id.mFavourite));
        // The check-ins added above leave the been-here count at 0.
        assertEquals("0", text(profile, R.id.mBeenhere));
        assertEquals("Test User", text(profile, R.id.tvprofileName));
        assertEquals(SignedInUser.EMAIL, text(profile, R.id.tvprofileDescription));
        assertEquals("Your Food Journey", text(profile, R.id.mFoodJourneyText));
        // On one's own profile the edit button shows and the sign-in button is hidden.
        assertEquals(View.VISIBLE, profile.findViewById(android.R.id.edit).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnLoginWithYellow).getVisibility());

        // 26 entries: the first page of 20, newest first; the rest come as the list is scrolled.
        ListView list = (ListView) profile.findViewById(R.id.lvTimeline);
        // Twenty entries plus two rows that are not entries; position 1 holds the newest entry,
        // the favourite.
        waitFor(() -> list.getCount() == 22);
        assertEquals("Added to favourites Bean There Cafe", row(list, 1));
        // Five screenful drags reach the end of the first page, which asks for the next one.
        for (int drag = 0; drag < 5; drag++) {
            drag(list);
        }
        // All 26 entries plus the same two other rows.
        waitFor(() -> list.getCount() == 28);
        // Position 26 is the last entry, the oldest.
        assertEquals("Reviewed Lotus Kitchen", row(list, 26));
        drag(list);
        drag(list);
        // With every entry loaded, further drags past the end request nothing more and the count
        // stays at 28.
        assertEquals(28, list.getCount());

        profile.findViewById(R.id.llSubmenuFavourites).performClick();
        Intent favourites = shadowOf(profile).getNextStartedActivity();
        assertEquals(FavouritesActivity.class.getName(), favourites.getComponent().getClassName());
        // The user id travels as a String extra, not an int.
        assertEquals("1", favourites.getStringExtra("UserID"));
        profile.findViewById(R.id.llSubmenuBeenhere).performClick();
        assertEquals(BeenhereActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.llSubmenuReviews).performClick();
        Intent reviews = shadowOf(profile).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        // Reviews open in mode 0 for this user; -1 is only the default if the extra were missing.
        assertEquals(0, reviews.getIntExtra("Mode", -1));
        assertEquals("1", reviews.getStringExtra("UserID"));
    }

    @Test
    public void j42_aReviewersProfileHasNoEditButtonAndShowsTheEmptyText() throws Exception {
        SignedInUser.signIn();
        // Reviewer 2 exists on the server with only a first name; the header's name below comes
        // from the review instead.
        JsonObject reviewer = new JsonObject();
        reviewer.addProperty("id", 2);
        reviewer.addProperty("firstname", "Ravi");
        synchronized (server.data()) {
            server.data().getAsJsonArray("users").add(reviewer);
        }
        ReviewDTO review = new ReviewDTO();
        review.setUserId("2");
        review.setName("Ravi K");
        review.setFbId("");
        // Any activity can host the call; the test only collects the intent it starts and builds
        // the profile from it.
        Activity business = Robolectric.setupActivity(Activity.class);
        BusinessReviewsFragment.openReviewerProfile(business, review);
        Intent intent = shadowOf(business).getNextStartedActivity();
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, intent).setup().get();

        // The counts and the timeline come in answers of their own.
        waitFor(() -> text(profile, R.id.loadstatusview_message).length() > 0
                && text(profile, R.id.mReview).length() > 0);
        // Another user's profile uses the third-person heading, leaves the description empty and
        // shows no edit button.
        assertEquals("Nothing on this food journey yet.", text(profile, R.id.loadstatusview_message));
        assertEquals("0", text(profile, R.id.mReview));
        assertEquals("Ravi K", text(profile, R.id.tvprofileName));
        assertEquals("", text(profile, R.id.tvprofileDescription));
        assertEquals("Food journey", text(profile, R.id.mFoodJourneyText));
        assertEquals(View.GONE, profile.findViewById(android.R.id.edit).getVisibility());
    }

    @Test
    public void j42_signedOutAndOfflineTheLoginButtonsAndTheFailureTextShow() throws Exception {
        // Never signed in and offline: the timeline fails with its own text, both sign-in buttons
        // show, and the counts stay empty because no answer arrives.
        SignedInUser.goOffline();
        ProfileDetailsActivity profile = openOwnProfile();
        waitFor(() -> text(profile, R.id.loadstatusview_message).length() > 0);
        assertEquals("Unable to load the timeline.", text(profile, R.id.loadstatusview_message));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnLoginWithYellow).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnLoginWithFacebook).getVisibility());
        assertEquals("", text(profile, R.id.mReview));
    }

    @Test
    public void j42_signedOutTheFacebookButtonOffersTheLogin() throws Exception {
        ProfileDetailsActivity profile = openOwnProfile();
        // The click only posts work to the main looper; idling lets the dialog fragment commit
        // before it is looked up by its tag.
        profile.findViewById(R.id.btnLoginWithFacebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(profile.getSupportFragmentManager().findFragmentByTag("fbLoginDialog"));
    }

    /** Taps the profile's edit button; the intent it starts the editor with. */
    private static Intent tapEdit(ProfileDetailsActivity profile) {
        ((ViewGroup) profile.findViewById(android.R.id.edit)).getChildAt(0).performClick();
        // The editor is started for a result, which is why receiveResult later reaches the
        // profile; each call consumes one started intent.
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ProfileEditorActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks the button that reads Next on every page but the last, where it reads Save, and idles
     * so the page change or the save request starts.
     */
    private static void next(Activity editor) {
        editor.findViewById(R.id.btnProfileEditorNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j43_editOwnProfile() throws Exception {
        SignedInUser.signIn();
        ProfileDetailsActivity profile = openOwnProfile();
        waitFor(() -> text(profile, R.id.mReview).length() > 0);
        Intent editing = tapEdit(profile);
        ProfileEditorActivity editor = Robolectric.buildActivity(ProfileEditorActivity.class, editing).setup().get();
        assertEquals("Test User", text(editor, R.id.tvprofileName));
        // The editor opens on its first page with the first name already filled.
        assertEquals("Test", text(editor, R.id.etFirstName));

        // Each next moves one page: first name, then phone, then the about text.
        type(editor, R.id.etFirstName, "Tess");
        next(editor);
        type(editor, R.id.etPhone, "0199");
        next(editor);
        // The about field is prefilled with the stored description.
        assertEquals("Likes noodles.", text(editor, R.id.etAbout));
        type(editor, R.id.etAbout, "Loves momo.");
        // Back moves one page back instead of closing the editor, so the button reads Next again
        // rather than the last page's Save.
        editor.onBackPressed();
        assertEquals("Next", text(editor, R.id.btnProfileEditorNext));
        // One click returns to the last page, the second saves.
        next(editor);
        next(editor);
        // The editor finishes only once the server has answered.
        waitFor(editor::isFinishing);
        assertEquals("Update successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The three edited fields are stored, and username and city id, never touched, were sent
        // back unchanged.
        synchronized (server.data()) {
            JsonObject user = server.data().getAsJsonArray("users").get(0).getAsJsonObject();
            assertEquals("Tess", user.get("firstname").getAsString());
            assertEquals("0199", user.get("phone").getAsString());
            assertEquals("Loves momo.", user.get("description").getAsString());
            assertEquals("testuser", user.get("username").getAsString());
            assertEquals("1", user.get("city_id").getAsString());
        }

        // Back on the profile, the header is loaded again: the next edit starts from the new details.
        shadowOf(profile).receiveResult(editing, Activity.RESULT_OK, null);
        // Each try taps edit again, consuming one started intent, until the reloaded user carried
        // by the intent has the new first name.
        waitFor(() -> "Tess".equals(((UserDTO) tapEdit(profile).getParcelableExtra("User")).getFirstName()));
    }

    /** Goes to the editor's last page and saves; the message it shows once the answer is in. */
    private static String save(ProfileEditorActivity editor) throws InterruptedException {
        // The Save label marks the last page; from any earlier page this clicks Next until it
        // appears.
        while (!"Save".equals(text(editor, R.id.btnProfileEditorNext))) {
            next(editor);
        }
        // This click saves.
        next(editor);
        // Waits for the progress bar to go and the error text to show; a successful save would
        // finish the editor instead, which the next line rules out.
        waitFor(() -> !editor.findViewById(R.id.pbProfileEditor).isShown()
                && editor.findViewById(R.id.tvProfileEditorError).isShown());
        assertFalse(editor.isFinishing());
        return text(editor, R.id.tvProfileEditorError);
    }

    @Test
    public void j43_theServersRefusalsShowTheirMessages() throws Exception {
        Account account = SignedInUser.signIn();
        JsonObject other = new JsonObject();
        other.addProperty("id", 2);
        other.addProperty("firstname", "Ravi");
        synchronized (server.data()) {
            server.data().getAsJsonArray("users").add(other);
        }
        ProfileDetailsActivity profile = openOwnProfile();
        waitFor(() -> text(profile, R.id.mReview).length() > 0);
        Intent editing = tapEdit(profile);
        ProfileEditorActivity editor = Robolectric.buildActivity(ProfileEditorActivity.class, editing).setup().get();

        // Moves to the page that holds the email field.
        next(editor);
        type(editor, R.id.etEmail, "not an e-mail");
        // The server refuses the malformed address with its validation message.
        assertEquals("Some details are not valid, please check them and submit again.", save(editor));

        // With the tokens revoked, the save fails with the generic message.
        server.revokeTokens();
        type(editor, R.id.etEmail, SignedInUser.EMAIL);
        assertEquals("Could not update your profile, please try again.", save(editor));

        // A token of one user sent for another user's profile.
        AccountManager.get(editor).setAuthToken(account, "Full access",
                UserFunctions.requestAccessToken(SignedInUser.EMAIL, SignedInUser.PASSWORD_HASH, "com.galveto.yellow"));
        // The session now names user 2, while the stored token belongs to the signed-in account.
        new SessionManager(editor).createLoginSession("Ravi", "", "ravi@yellow.example", "2");
        // A new editor from the same intent, so it reads the changed session.
        ProfileEditorActivity another = Robolectric.buildActivity(ProfileEditorActivity.class, editing).setup().get();
        assertEquals("Your session has expired, please sign in again.", save(another));
        // Neither refused save changed either user's first name.
        synchronized (server.data()) {
            assertEquals("Ravi", server.data().getAsJsonArray("users").get(1).getAsJsonObject().get("firstname").getAsString());
            assertEquals("Test", server.data().getAsJsonArray("users").get(0).getAsJsonObject().get("firstname").getAsString());
        }
    }
}
