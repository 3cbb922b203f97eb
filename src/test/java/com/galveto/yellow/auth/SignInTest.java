/*
 * Drives the sign-in flow against a ListingsServer that is started fresh before each test and
 * stopped after it, then checks the screens the app opens and what ends up in AccountManager,
 * shared preferences and the server's JSON store. Every test enters through startAccountFlow,
 * which seeds a location and taps getting started. AuthenticatorActivity is then built from the
 * intent that tap produced, and emailForm and signInWithEmail build on that path. Asynchronous
 * results are awaited by polling with waitFor while the main looper runs. nextStarted pops intents
 * from the application's started-activity queue one at a time, and reads of server.data() hold
 * that object's lock.
 */
package com.galveto.yellow.auth;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.GettingStartedYellowActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.WebviewActivity;
import com.galveto.yellow.activity.auth.AuthenticatorActivity;
import com.galveto.yellow.activity.auth.RegisterWithEmailActivity;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J-2 to J-8 and J-10: getting started, the sign-in screen and the account, against the listings server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /** md5 of "pass456" and of "newpass1", as the app sends passwords. */
    private static final String PASS456_HASH = "73a054cc528f91ca1bbdda3589b6a22d";
    private static final String NEWPASS1_HASH = "fcccca750f896af3625966911a276bc8";

    /**
     * Created in setUp and stopped in tearDown; user() and requestResetToken read its store.
     */
    private ListingsServer server;
    /**
     * The Robolectric application, used for AccountManager, the session and the content resolver.
     */
    private Context app;

    /**
     * A new server per test, so every test starts from the store SignedInUser.startServer seeds
     * and never sees another test's users or tokens.
     */
    @Before
    public void setUp() throws Exception {
        server = SignedInUser.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SignedInUser.stopServer(server);
    }

    @Test
    public void j02_gettingStartedStartsTheAccountFlow() throws Exception {
        // The intent the getting-started button fired, which is not yet an activity.
        Intent signIn = startAccountFlow();
        assertEquals(AuthenticatorActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("IS_ADDING_ACCOUNT", false));
        assertEquals("Full access", signIn.getStringExtra("AUTH_TYPE"));
        // 27.5 is the latitude startAccountFlow put in preferences; the delta of 0 demands the
        // exact value.
        assertEquals(27.5, signIn.getDoubleExtra("lat", 0), 0);
        // setup() runs create, start and resume, so the action bar title has been set when it is
        // read.
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, signIn).setup().get();
        assertEquals("Get Started", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void j03_signInWithEmail() throws Exception {
        AuthenticatorActivity activity = signInWithEmail();

        // Sign-in runs asynchronously. The HomeActivity intent is the signal that it finished, and
        // only after it are the account, session and preferences checked.
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("TRIGGER_REFRESH", false));
        AccountManager accounts = AccountManager.get(app);
        // Index 0 throws if no account was added, which fails the test before the name is
        // compared.
        Account account = accounts.getAccountsByType("com.galveto.yellow")[0];
        assertEquals(SignedInUser.EMAIL, account.name);
        // The account keeps the password hash the seed user has, not the typed "secret123".
        assertEquals(SignedInUser.PASSWORD_HASH, accounts.getPassword(account));
        assertNotNull(accounts.peekAuthToken(account, "Full access"));
        assertTrue(new SessionManager(app).isLoggedIn());
        assertEquals("1", SharedPreferencesManager.getUserId());
        assertEquals("Lakeside", SharedPreferencesManager.getCityName());
        // The server's copy of the user must carry this device's ANDROID_ID as device_id.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                user("email", SignedInUser.EMAIL).get("device_id").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j03_wrongPasswordAndEmptyFields() throws Exception {
        AuthenticatorActivity activity = emailForm();
        type(activity, R.id.editTextEmail, SignedInUser.EMAIL);
        type(activity, R.id.editTextPassword, "wrong");
        activity.findViewById(R.id.buttonSubmit).performClick();
        final TextView status = (TextView) activity.findViewById(R.id.textViewStatus);
        // The server's rejection arrives asynchronously, so the wait holds until the status line
        // is shown.
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Incorrect e-mail or password.", status.getText().toString());
        // A refused sign-in must not leave an account behind.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.galveto.yellow").length);

        // Blank fields are answered by an alert dialog instead of the status line; the latest
        // dialog is null until one has been shown.
        type(activity, R.id.editTextEmail, "");
        type(activity, R.id.editTextPassword, "");
        activity.findViewById(R.id.buttonSubmit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Login failed..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void j03_leavingDuringSignInThenTurningTheScreenKeepsTheButtonsAndBack() throws Exception {
        ActivityController<AuthenticatorActivity> screen = Robolectric.buildActivity(AuthenticatorActivity.class,
                startAccountFlow()).setup();
        screen.get().findViewById(R.id.buttonLogin).performClick();
        type(screen.get(), R.id.editTextEmail, SignedInUser.EMAIL);
        type(screen.get(), R.id.editTextPassword, "secret123");
        screen.get().findViewById(R.id.buttonSubmit).performClick();
        // The screen is paused and stopped while the sign-in request is still in flight.
        screen.pause().stop();
        final View facebook = screen.get().findViewById(R.id.buttonFacebook);
        // This passes only once the finished request has made the buttons clickable again, even
        // though the screen is stopped.
        waitFor(facebook::isClickable);

        // recreate rebuilds the activity as a screen rotation does. Back must then return the
        // pager from the e-mail form to page 0.
        screen.start().resume().recreate();
        screen.get().onBackPressed();
        assertEquals(0, ((ViewPager) screen.get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void j04_registerWithEmail() throws Exception {
        AuthenticatorActivity activity = emailForm();
        activity.findViewById(R.id.buttonSignup).performClick();
        // The sign-up screen is started for a result, so the shadow records it as a for-result
        // start.
        Intent signup = shadowOf(activity).getNextStartedActivityForResult().intent;
        final RegisterWithEmailActivity register = Robolectric.buildActivity(RegisterWithEmailActivity.class, signup)
                .setup().get();
        type(register, R.id.editTextFirstName, "Nina");
        type(register, R.id.editTextLastName, "Rai");
        type(register, R.id.editTextEmail, "nina@yellow.example");
        type(register, R.id.editTextPassword, "pass456");
        register.findViewById(R.id.buttonSubmit).performClick();
        waitFor(register::isFinishing);
        // The two activities are built separately, so the result of the finished sign-up is handed
        // back to the sign-in screen by hand.
        shadowOf(activity).receiveResult(signup, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());

        // After registering, the app opens the city selector instead of home and finishes the
        // sign-in screen.
        assertEquals(CitySelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The server stores the hash of "pass456", the same value the new account holds as its
        // password.
        assertEquals(PASS456_HASH, user("email", "nina@yellow.example").get("password").getAsString());
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType("com.galveto.yellow")[0];
        assertEquals("nina@yellow.example", account.name);
        assertEquals(PASS456_HASH, accounts.getPassword(account));
        assertNotNull(accounts.peekAuthToken(account, "Full access"));
    }

    @Test
    public void j10_removingTheAccountAsSettingsDoLogsOut() throws Exception {
        signInWithEmail();
        nextStarted();
        AccountManager accounts = AccountManager.get(app);
        // Null callback and handler, as when the account is removed outside the app.
        accounts.removeAccount(accounts.getAccountsByType("com.galveto.yellow")[0], null, null);
        // Running the main looper lets the removal reach the app, which then ends the session.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SessionManager(app).isLoggedIn());

        // Clears the queued starts, so the next intent seen comes from the HomeActivity launched
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Opened with the launcher intent, a signed-out HomeActivity must send the user to getting
        // started.
        Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertEquals(GettingStartedYellowActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void j05_requestPasswordResetToken() throws Exception {
        AuthenticatorActivity activity = emailForm();
        requestResetToken(activity);
        // The token field appears only after the server accepted the reset request.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextToken).getVisibility());
        assertEquals("Token sent successfully! Please check your inbox.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j06_resetPasswordWithToken() throws Exception {
        AuthenticatorActivity activity = emailForm();
        String token = requestResetToken(activity);
        // A wrong token first; the new password stays typed for the second attempt below.
        type(activity, R.id.editTextToken, "WRONG123");
        type(activity, R.id.editTextPassword, "newpass1");
        activity.findViewById(R.id.buttonSubmit).performClick();
        // The latest toast is polled because the server's answer is asynchronous.
        waitFor(() -> "Wrong token, recheck and submit again.".equals(ShadowToast.getTextOfLatestToast()));

        // The token the server stored, read back by requestResetToken.
        type(activity, R.id.editTextToken, token);
        activity.findViewById(R.id.buttonSubmit).performClick();
        waitFor(() -> "Reset successful, now try logging in!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(NEWPASS1_HASH, user("email", SignedInUser.EMAIL).get("password").getAsString());
        // After a successful reset the token field is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.editTextToken).getVisibility());
    }

    @Test
    public void j07_signInWithFacebook() throws Exception {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, startAccountFlow())
                .setup().get();
        activity.findViewById(R.id.buttonFacebook).performClick();

        // nextStarted waits until the whole Facebook sign-in has finished and the city selector
        // has been started.
        assertEquals(CitySelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Finds the server user by the Facebook id the app saved; that user's server id must be
        // the stored user id and the account's "id" user data.
        String id = user("fb_id", SharedPreferencesManager.getFacebookId()).get("id").getAsString();
        assertEquals(id, SharedPreferencesManager.getUserId());
        AccountManager accounts = AccountManager.get(app);
        Account account = accounts.getAccountsByType("com.galveto.yellow")[0];
        assertEquals(id, accounts.getUserData(account, "id"));
        assertNotNull(accounts.peekAuthToken(account, "Full access"));
    }

    @Test
    public void j08_loginScreenLinkOpensWebview() throws Exception {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, startAccountFlow())
                .setup().get();
        TextView link = (TextView) activity.findViewById(R.id.textViewLink);
        Spanned text = (Spanned) link.getText();
        // One character past the start of the first URLSpan, so the touch falls inside the link
        // text and not on its edge.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = link.getLayout();
        // Converts the offset to view coordinates: padding plus the glyph's x position, and the
        // line's top plus one pixel so y is inside that line.
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = link.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 1;
        // A down and an up at the same point make the tap that follows the link.
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));

        Intent web = nextStarted();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        // The webview screen must load the link's URL.
        assertEquals("http://www.example.com/terms", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Getting started's button, as a signed-out user sees it; answers the screen the account flow opens. */
    private Intent startAccountFlow() throws InterruptedException {
        // The latitude and longitude the account flow passes on; j02 checks the latitude in the
        // sign-in intent.
        SharedPreferencesHelper.putDouble("users_current_lat", 27.5);
        SharedPreferencesHelper.putDouble("users_current_lon", 85.5);
        Intent intent = new Intent(app, GettingStartedYellowActivity.class);
        GettingStartedYellowActivity start = Robolectric.buildActivity(GettingStartedYellowActivity.class, intent)
                .setup().get();
        // The app has no signed-in user at this point, so the button starts the account flow.
        start.findViewById(R.id.btn_get_started).performClick();
        return nextStarted();
    }

    /** The sign-in screen the account flow opens, turned to its e-mail form. */
    private AuthenticatorActivity emailForm() throws InterruptedException {
        AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, startAccountFlow())
                .setup().get();
        activity.findViewById(R.id.buttonLogin).performClick();
        // Running the looper lets the switch to the e-mail form finish before fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs the seed user in through the e-mail form, as getting started leads there. */
    private AuthenticatorActivity signInWithEmail() throws InterruptedException {
        AuthenticatorActivity activity = emailForm();
        type(activity, R.id.editTextEmail, SignedInUser.EMAIL);
        type(activity, R.id.editTextPassword, "secret123");
        activity.findViewById(R.id.buttonSubmit).performClick();
        // Returns without waiting; callers wait with nextStarted for the home screen.
        return activity;
    }

    /** Asks for a reset token for the seed user; answers the token the server mailed. */
    private String requestResetToken(AuthenticatorActivity activity) throws InterruptedException {
        type(activity, R.id.editTextEmail, SignedInUser.EMAIL);
        activity.findViewById(R.id.buttonRequestToken).performClick();
        final View token = activity.findViewById(R.id.editTextToken);
        waitFor(() -> token.getVisibility() == View.VISIBLE);
        // Index 0 is the only reset record, because each test starts with a fresh server and asks
        // for one token.
        synchronized (server.data()) {
            return server.data().getAsJsonArray("password_resets").get(0).getAsJsonObject().get("token").getAsString();
        }
    }

    /** The server's stored user whose key has the value. */
    private JsonObject user(String key, String value) {
        synchronized (server.data()) {
            for (JsonElement user : server.data().getAsJsonArray("users")) {
                // Every user must have the key, or get(key) is null and the call throws. The first
                // matching user is returned.
                if (value.equals(user.getAsJsonObject().get(key).getAsString())) {
                    return user.getAsJsonObject();
                }
            }
        }
        // An AssertionError fails the test with the key and value that matched nothing.
        throw new AssertionError("no user with " + key + " " + value);
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the app to start a screen, running the main looper meanwhile. */
    static Intent nextStarted() throws InterruptedException {
        // A one-element array, because a lambda cannot assign a local. Each poll removes an intent
        // from the queue, so the first non-null one is kept here instead of being lost.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
