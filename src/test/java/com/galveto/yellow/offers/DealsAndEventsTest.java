/*
 * Drives the deal and event lists, their detail screens, the coupon request and the screen opened
 * by the daily notification, all under Robolectric against a listings server that is started,
 * signed into and synced with before each test. openHomeList opens home with a MODE extra,
 * openList opens one business's list from an intent, and openDeal taps a deal by name and opens
 * its details. Tests that change the server's seed do so while holding the monitor of
 * server.data(), before the screens read it. Countdowns are read back as seconds with
 * shownSeconds, and calendar times are compared through millis.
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.DealDetailScrollActivity;
import com.galveto.yellow.activity.EventDetailScrollActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.HomeFragmentContainerActivity;
import com.galveto.yellow.activity.ImagePagerFullScreenActivity;
import com.galveto.yellow.activity.TodaysDealsAndEventsActivity;
import com.galveto.yellow.model.datasource.DealsDatasource;
import com.galveto.yellow.model.datasource.EventsDatasource;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.service.AlarmService;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J-33 to J-38: the deal and event lists, their details screens, the deal coupon and the screen
 * the daily notification opens, against the listings server (seed, city 1: deals 1 and 2 of Lotus
 * Kitchen and 4 of Bean There Cafe; events 1 and 3 of Casa Pasta and 4 of Bean There Cafe).
 */
@RunWith(RobolectricTestRunner.class)
public class DealsAndEventsTest {

    /**
     * The server object is also the monitor that tests hold while editing its JSON seed.
     */
    private ListingsServer server;
    private Context context;

    /**
     * The sync runs before any screen opens, so the local deal and event stores start filled.
     */
    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        SignedInUser.sync(SignedInUser.signIn());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** Home in a mode, as a DEAL or EVENT push (or the drawer) opens it; its list. */
    private ListView openHomeList(int mode) {
        // The mode number is passed as it stands, and each test's row assertions show which list
        // it gives.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("MODE", mode);
        return (ListView) open(HomeActivity.class, intent).findViewById(android.R.id.list);
    }

    private static ListView openList(Intent intent) {
        return (ListView) open(HomeFragmentContainerActivity.class, intent).findViewById(android.R.id.list);
    }

    /** One business's deals or events (online) show these rows, and again after a pull to refresh. */
    private static void assertRowsKeptOnRefresh(Intent intent, int swipeId, int titleId, String... rows) throws Exception {
        // The rows are asserted before the refresh so that the comparison afterwards is against a
        // known list.
        HomeFragmentContainerActivity screen = open(HomeFragmentContainerActivity.class, intent);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertRows(list, titleId, rows);
        ((SwipeRefreshLayout.OnRefreshListener) screen.getSupportFragmentManager()
                .findFragmentByTag(intent.getStringExtra("homeKey"))).onRefresh();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(swipeId);
        // Waits until the refresh finishes, then requires the same rows in the same order, so a
        // refresh must neither lose nor duplicate rows.
        waitFor(() -> !swipe.isRefreshing());
        assertRows(list, titleId, rows);
    }

    /** Seconds shown by a countdown "d days h:m:s". */
    private static long shownSeconds(Activity activity, int id) {
        // Splitting on " days " or ":" turns, for example, "2 days 3:04:05" into 2, 3, 04 and 05.
        // That gives 2*86400 + 3*3600 + 4*60 + 5 = 183845 seconds.
        String[] parts = text(activity, id).split(" days |:");
        return Long.parseLong(parts[0]) * 86400 + Long.parseLong(parts[1]) * 3600
                + Long.parseLong(parts[2]) * 60 + Long.parseLong(parts[3]);
    }

    private static long millis(String date) throws Exception {
        // Only the full date-and-time form parses. A date-only string throws ParseException, which
        // fails the calling test.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
    }

    private DealDetailScrollActivity openDeal(String name) throws Exception {
        // Waits only for this deal's title to appear, so it works whatever other deals are listed.
        ListView deals = openHomeList(19383);
        waitFor(() -> rowTitles(deals, R.id.tv_deals_title).contains(name));
        clickRow(deals, DealDTO.class, deal -> name.equals(deal.getDealsName()));
        return open(DealDetailScrollActivity.class, nextStarted());
    }

    @Test
    public void j33_dealsListShowsTheCitysDealsKeepsThemAndListsOneBusinessOffline() throws Exception {
        ListView deals = openHomeList(19383);
        assertRows(deals, R.id.tv_deals_title, "Two for one momo", "Free tea with thali", "Cake of the day half price");
        // The datasource holds exactly the three listed deals.
        assertEquals(3, new DealsDatasource(context).getAll().size());

        Intent intent = new Intent(context, HomeFragmentContainerActivity.class);
        intent.putExtra("homeKey", "discounts_for_one_business");
        // Business id 1 is passed as a Long, matching the type used for this extra in every test.
        intent.putExtra("business_id", Long.valueOf(1));
        intent.putExtra("business_name", "Lotus Kitchen");
        assertRowsKeptOnRefresh(intent, R.id.swipe_refresh_list, R.id.tv_deals_title, "Two for one momo", "Free tea with thali");
        goOffline();
        // Offline, the business's deals come from what the online opening stored.
        assertRows(openList(intent), R.id.tv_deals_title, "Two for one momo", "Free tea with thali");
    }

    @Test
    public void j34_dealDetailsCountDownCallAddToCalendarShowMoreDealsAndTheCover() throws Exception {
        DealDetailScrollActivity details = openDeal("Two for one momo");
        DealDTO deal = details.getIntent().getParcelableExtra("dealsDTO");
        assertEquals("Two for one momo", text(details, R.id.tv_deals_name));
        assertEquals("Lotus Kitchen", text(details, R.id.tv_business_name));
        assertEquals("Buy one plate, get one free.", text(details, R.id.wv_deals_description));

        shadowOf(Looper.getMainLooper()).idle();
        // The seconds left are computed from the deal's own end string, as parsed by millis.
        long left = (millis(deal.getValidTo()) - System.currentTimeMillis()) / 1000;
        long shown = shownSeconds(details, R.id.tv_deal_expiration);
        // Allows 30 seconds of drift between the screen's computation and this one.
        assertEquals(left, shown, 30);
        // Advancing the looper clock by 5 seconds must tick the countdown down by 5, give or take
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown - 5, shownSeconds(details, R.id.tv_deal_expiration), 1);

        details.findViewById(R.id.ibPhone).performClick();
        // Picks the first number offered by the dialog, which must start a call to that number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0101010101", call.getDataString());

        details.findViewById(R.id.ibCalendar).performClick();
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        // Begin and end are the deal's start and end strings, parsed in the same format and time
        // zone as millis uses.
        assertEquals(millis(deal.getValidFrom()), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(millis(deal.getValidTo()), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Tapping the header opens the full-screen image pager. Its single page must load a
        // bitmap.
        details.findViewById(R.id.title_header).performClick();
        Intent cover = nextStarted();
        assertEquals(ImagePagerFullScreenActivity.class.getName(), cover.getComponent().getClassName());
        ViewPager covers = (ViewPager) open(ImagePagerFullScreenActivity.class, cover).findViewById(R.id.pager);
        waitFor(() -> covers.getChildCount() == 1
                && ((ImageView) covers.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // The button names the deal's business and lists only that business's deals.
        assertEquals("More deals from Lotus Kitchen", text(details, R.id.btn_more_deals_from_this_business));
        details.findViewById(R.id.btn_more_deals_from_this_business).performClick();
        assertRows(openList(nextStarted()), R.id.tv_deals_title, "Two for one momo", "Free tea with thali");
    }

    @Test
    public void j34_j37_datesNotInTheServersFormatShowAndLeaveNoCalendarToOpen() throws Exception {
        // The seed is edited before anything opens, so the app reads these values on its first
        // request.
        synchronized (server.data()) {
            server.data().getAsJsonArray("deals").get(0).getAsJsonObject().addProperty("valid_from", "2024-01-31");
            server.data().getAsJsonArray("events").get(2).getAsJsonObject().addProperty("valid_from", "2024-01-31");
            // End dates the rows cannot read: the rows still show, and the screens open.
            server.data().getAsJsonArray("deals").get(0).getAsJsonObject().addProperty("valid_to", "2099-12-31");
            server.data().getAsJsonArray("events").get(2).getAsJsonObject().addProperty("valid_to", "2099-12-31");
        }
        DealDetailScrollActivity deal = openDeal("Two for one momo");
        ListView events = openHomeList(3082094);
        assertRows(events, R.id.event_name, "Pasta night", "Quiz night", "Latte art class");
        clickRow(events, EventDTO.class, event -> "Quiz night".equals(event.getName()));
        EventDetailScrollActivity event = open(EventDetailScrollActivity.class, nextStarted());
        // On both screens a calendar tap starts nothing, which nextStarted reports as null.
        for (Activity details : new Activity[] {deal, event}) {
            details.findViewById(R.id.ibCalendar).performClick();
            assertNull(nextStarted());
        }
    }

    @Test
    public void j35_getDealCouponShowsTheServersCoupon() throws Exception {
        DealDetailScrollActivity details = openDeal("Two for one momo");
        details.findViewById(R.id.btn_get_deal_coupon).performClick();
        // Waits for the server's reply before the lock is taken, because holding it earlier would
        // keep the reply from being read.
        waitFor(() -> text(details, R.id.tv_deal_coupon).startsWith("Your Coupon: "));
        synchronized (server.data()) {
            JsonObject coupon = server.data().getAsJsonArray("coupons").get(0).getAsJsonObject();
            // The server recorded the coupon for user 1 and deal 1, and the screen shows its code
            // after the fixed prefix.
            assertEquals("1", coupon.get("user_id").getAsString());
            assertEquals("1", coupon.get("deal_id").getAsString());
            assertEquals("Your Coupon: " + coupon.get("coupon").getAsString(), text(details, R.id.tv_deal_coupon));
        }
    }

    @Test
    public void j35_aRefusedCouponShowsTheServersMessageAndOnlyVoucherDealsOfferOne() throws Exception {
        // The deal is opened first and only then expired on the server. The refusal therefore
        // comes from the coupon request, not from the stored deal.
        DealDetailScrollActivity details = openDeal("Two for one momo");
        synchronized (server.data()) {
            server.data().getAsJsonArray("deals").get(0).getAsJsonObject().addProperty("valid_to", "2001-01-01 00:00:00");
        }
        details.findViewById(R.id.btn_get_deal_coupon).performClick();
        waitFor(() -> "This deal has expired.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused request leaves the coupon text empty.
        assertEquals("", text(details, R.id.tv_deal_coupon));

        // This second deal must not offer a coupon, so its button is hidden.
        assertEquals(View.GONE, openDeal("Free tea with thali").findViewById(R.id.btn_get_deal_coupon).getVisibility());
    }

    @Test
    public void j36_eventsListShowsTheCitysEventsNearestFirstAndKeepsThem() throws Exception {
        // A second event at Pasta night's place: events at one distance keep their order.
        synchronized (server.data()) {
            // A deep copy keeps event 0's business and coordinates but takes a new id and name. It
            // therefore sorts at the same distance, right after Pasta night.
            JsonObject event = server.data().getAsJsonArray("events").get(0).getAsJsonObject().deepCopy();
            event.addProperty("id", 5);
            event.addProperty("name", "Wine night");
            server.data().getAsJsonArray("events").add(event);
        }
        assertRows(openHomeList(3082094), R.id.event_name, "Pasta night", "Wine night", "Quiz night", "Latte art class");
        // All four events are stored, including the added one.
        assertEquals(4, new EventsDatasource(context).getAll().size());
        Intent casaPasta = new Intent(context, HomeFragmentContainerActivity.class).putExtra("homeKey", "events_for_one_business")
                .putExtra("business_id", Long.valueOf(2)).putExtra("business_name", "Casa Pasta");
        // Casa Pasta is business id 2. Its three events keep their order after a refresh.
        assertRowsKeptOnRefresh(casaPasta, R.id.swipe_refresh_layout, R.id.event_name, "Pasta night", "Wine night", "Quiz night");

        // Stored events hold no coordinates, so offline they keep the order they were stored in.
        goOffline();
        // Offline, the added event comes last because it was stored last.
        assertRows(openHomeList(3082094), R.id.event_name, "Pasta night", "Quiz night", "Latte art class", "Wine night");
    }

    @Test
    public void j37_eventDetailsCountDownCallAddToCalendarAndShowMoreEvents() throws Exception {
        ListView events = openHomeList(3082094);
        assertRows(events, R.id.event_name, "Pasta night", "Quiz night", "Latte art class");
        clickRow(events, EventDTO.class, event -> "Quiz night".equals(event.getName()));
        EventDetailScrollActivity details = open(EventDetailScrollActivity.class, nextStarted());
        EventDTO event = details.getIntent().getParcelableExtra("eventsDTO");
        assertEquals("Quiz night", text(details, R.id.tvEventName));
        assertEquals("Casa Pasta", text(details, R.id.tvBusinessName));
        shadowOf(Looper.getMainLooper()).idle();
        long left = (millis(event.getValidTo()) - System.currentTimeMillis()) / 1000;
        // Same 30-second tolerance as for deals, measured against the event's end string.
        assertEquals(left, shownSeconds(details, R.id.tvEventExpiration), 30);

        details.findViewById(R.id.ibPhone).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The event's business has its own number in the call intent.
        assertEquals("tel:0102020202", nextStarted().getDataString());

        details.findViewById(R.id.ibCalendar).performClick();
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        // Only the begin time is checked for events.
        assertEquals(millis(event.getValidFrom()), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        assertEquals("More Events from Casa Pasta", text(details, R.id.btnMoreEventsFromThisBusiness));
        details.findViewById(R.id.btnMoreEventsFromThisBusiness).performClick();
        // The button lists only Casa Pasta's events.
        assertRows(openList(nextStarted()), R.id.event_name, "Pasta night", "Quiz night");
    }

    @Test
    public void j38_theDailyNotificationOpensTodaysDealsAndEvents() throws Exception {
        // Runs the alarm service's intent handler once, directly, so the daily notification is
        // posted.
        Robolectric.buildIntentService(AlarmService.class, new Intent()).create().handleIntent();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under this id and reads the intents saved in its
        // pending intent.
        Intent[] opened = shadowOf(shadowOf(notifications).getNotification(1337).contentIntent).getSavedIntents();
        // The last saved intent is the activity that ends up on top, so it is the one opened here.
        ViewPager pager = (ViewPager) open(TodaysDealsAndEventsActivity.class, opened[opened.length - 1])
                .findViewById(R.id.pager);
        assertEquals("TODAY'S DEALS", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("TODAY'S EVENTS", pager.getAdapter().getPageTitle(1).toString());

        // Page 0 lists today's deals and page 1 today's events, in the same order as the home
        // lists.
        assertRows((ListView) pager.getChildAt(0).findViewById(android.R.id.list), R.id.tv_deals_title,
                "Two for one momo", "Free tea with thali", "Cake of the day half price");
        assertRows((ListView) pager.getChildAt(1).findViewById(android.R.id.list), R.id.event_name,
                "Pasta night", "Quiz night", "Latte art class");
    }
}
