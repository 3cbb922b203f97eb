/*
 * Drives the suggestion, feedback and in-app web screens directly, each built by Robolectric from
 * a plain intent, with a signed-in user and a local listings server around every test. Form tests
 * type into fields and press submit. They then poll the main looper until the screen finishes or
 * re-enables, and check the toast and what the server stored. Link tests tap icons and inspect the
 * next started intent instead of launching anything. The web test drives the WebView's client
 * callbacks by hand through its shadow.
 */
package com.galveto.yellow.feedback;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.SendFeedbackActivity;
import com.galveto.yellow.activity.SuggestNewPlaceActivity;
import com.galveto.yellow.activity.WebviewActivity;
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
import org.robolectric.shadows.ShadowWebView;

/**
 * J-50 (suggest a restaurant), J-51 (send feedback) and J-52 (the in-app web page), each opened
 * as the drawer or the feedback screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private ListingsServer server;
    /**
     * The application context used to build the screens' intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        SignedInUser.signIn();
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks, idles the main looper so posted work runs, and then takes the next started intent.
     * Each call consumes one intent, and the result is null if nothing was started.
     */
    private Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void j50_suggestARestaurant() throws Exception {
        SuggestNewPlaceActivity suggest = Robolectric.buildActivity(SuggestNewPlaceActivity.class,
                new Intent(app, SuggestNewPlaceActivity.class)).setup().get();
        type(suggest, R.id.etSuggestName, "Yak Cafe");
        type(suggest, R.id.etSuggestLocation, "Boat pier");
        type(suggest, R.id.etSuggestPhone, "0107070707");
        type(suggest, R.id.etSuggestContactPerson, "Pema");
        // The screen finishes only after a successful submit, so waitFor polls isFinishing.
        suggest.findViewById(R.id.btnSubmitSuggestion).performClick();
        waitFor(suggest::isFinishing);
        assertEquals("Thank you for suggesting Yak Cafe.", ShadowToast.getTextOfLatestToast());
        // Besides the four typed fields, the stored suggestion carries the signed-in user's id, 1.
        synchronized (server.data()) {
            JsonObject suggestion = server.data().getAsJsonArray("suggestions").get(0).getAsJsonObject();
            assertEquals("Yak Cafe", suggestion.get("name").getAsString());
            assertEquals("Boat pier", suggestion.get("location").getAsString());
            assertEquals("0107070707", suggestion.get("phone").getAsString());
            assertEquals("Pema", suggestion.get("contactPerson").getAsString());
            assertEquals("1", suggestion.get("user_id").getAsString());
        }
    }

    @Test
    public void j50_aSuggestionWithoutANameShowsTheServersMessage() throws Exception {
        SuggestNewPlaceActivity suggest = Robolectric.buildActivity(SuggestNewPlaceActivity.class,
                new Intent(app, SuggestNewPlaceActivity.class)).setup().get();
        View submit = suggest.findViewById(R.id.btnSubmitSuggestion);
        // With no name, the button is disabled at once while the request runs. It is enabled again
        // when the server's refusal comes back, and the screen stays open.
        submit.performClick();
        assertFalse(submit.isEnabled());
        waitFor(submit::isEnabled);
        assertEquals("Please enter the name of the business.", ShadowToast.getTextOfLatestToast());
        assertFalse(suggest.isFinishing());
    }

    @Test
    public void j51_sendFeedback() throws Exception {
        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class,
                new Intent(app, SendFeedbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        // Idling lets the work posted during setup finish before the icons are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        Intent rate = tap(feedback, R.id.imageViewRate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a view intent for the app's own store page, found by its package name.
        assertEquals("market://details?id=com.galveto.yellow", rate.getDataString());
        Intent share = tap(feedback, R.id.imageViewFacebook);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Restaurants, discounts, events in KTM."));

        feedback.findViewById(R.id.writeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After Write is pressed it can't be pressed again, while its contact icons stay usable.
        assertFalse(feedback.findViewById(R.id.writeBtn).isClickable());
        Intent faq = tap(feedback, R.id.write_us_faq_icon);
        assertEquals(WebviewActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("http://app-help.example/faq.html", faq.getStringExtra("URL"));
        // The issues and features icons both build an email chooser; only the subject differs.
        for (int icon : new int[] {R.id.write_us_issues_icon, R.id.write_us_features_icon}) {
            Intent chooser = tap(feedback, icon);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Choose an Email client :", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("info@app-help.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals(icon == R.id.write_us_issues_icon ? "Report Issue for YELLOW" : "Ideas for YELLOW",
                    mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    private static void pressBack(Activity activity) {
        // Sends a full down and up pair, as a hardware key does, then idles so the press's work
        // runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j52_inAppWebPage() throws Exception {
        Intent faq = new Intent(app, WebviewActivity.class).putExtra("URL", "http://app-help.example/faq.html");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, faq).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(web);
        // The screen loads the URL from its extra while it is created.
        assertEquals("http://app-help.example/faq.html", engine.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The engine reports the page loaded: the screen takes the page's title.
        WebViewClient client = engine.getWebViewClient();
        // History is filled by hand so that back later has a page to return to.
        engine.pushEntryToHistory("http://app-help.example/faq.html");
        client.onPageFinished(web, "http://app-help.example/faq.html");
        // The title is compared with what the WebView reports, not with a fixed string.
        assertEquals(web.getTitle(), page.getTitle().toString());
        assertEquals(View.GONE, page.findViewById(android.R.id.progress).getVisibility());

        // A link on the page opens inside the screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://app-help.example/contact.html"));
        // Returning true means the screen handled the link itself, by loading it into the same
        // view.
        assertEquals("http://app-help.example/contact.html", engine.getLastLoadedUrl());
        engine.pushEntryToHistory("http://app-help.example/contact.html");
        // No activity was started, so the link did not leave the app.
        assertNull(shadowOf(page).getNextStartedActivity());

        // Back goes through the pages first, then leaves.
        pressBack(page);
        // The first back press steps to the previous page and keeps the screen open; the second
        // has no history left and finishes it.
        assertEquals("http://app-help.example/faq.html", web.getUrl());
        assertFalse(page.isFinishing());
        pressBack(page);
        assertTrue(page.isFinishing());
    }
}
