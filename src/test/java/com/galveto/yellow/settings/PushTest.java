/*
 * Sends push messages as ordered broadcasts to the app's receiver, runs the intent service the
 * receiver starts, and checks what each message type does: post a notification whose tap opens
 * home in a given mode, start a sync, or open the store listing. Each test starts a listings
 * server and signs in, keeping the account so the sync can be waited for.
 */
package com.galveto.yellow.settings;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.service.GcmIntentService;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J-46: a push message arrives as the GCM broadcast the manifest declares, and the receiver and
 * service it names act on its type.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ListingsServer server;
    private Account account;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared with the shadows that read back the notifications the service posts.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void signIn() throws Exception {
        server = SignedInUser.startServer();
        account = SignedInUser.signIn();
    }

    @After
    public void stopServer() {
        SignedInUser.stopServer(server);
    }

    /** Delivers the message as GCM does, an ordered broadcast, and runs the service the receiver starts. */
    private void push(String type, String title) throws Exception {
        // The category is the app's package; a null type leaves the type extra out altogether.
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        if (type != null) {
            broadcast.putExtra("type", type);
        }
        app.sendOrderedBroadcast(broadcast.putExtra("title", title).putExtra("message", "Today only"), null);
        // Idling runs the receiver, which starts the service; Robolectric records the start but
        // does not run the service, so it is created and given one start command here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    /** The section the posted notification opens, once one titled so is shown. */
    private int modeOpened(final String title) throws Exception {
        // Every message posts under notification id 1, so the title check tells the newest from
        // the one before it.
        waitFor(() -> shadowOf(notifications).getNotification(1) != null
                && title.equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle()));
        shadowOf(notifications).getNotification(1).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = null;
        // Drains every started activity and keeps the last one, the activity the tap opened.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened = next;
        }
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        // MODE reads 0 when the intent carries no such extra.
        return opened.getIntExtra("MODE", 0);
    }

    @Test
    public void j46_pushMessages() throws Exception {
        push("DEAL", "Half price momo");
        assertEquals(19383, modeOpened("Half price momo"));
        push("event", "Pasta night");
        assertEquals(3082094, modeOpened("Pasta night"));
        push("BUSINESS", "New place");
        assertEquals(1312, modeOpened("New place"));
        push(null, "Hello");
        // A message without a type opens home with mode -1.
        assertEquals(-1, modeOpened("Hello"));

        // Cleared first, so a count of 0 after the sync shows the sync message posted nothing.
        notifications.cancelAll();
        push("APP_SYNC", "Sync");
        SignedInUser.waitForSync(account);
        assertEquals(0, shadowOf(notifications).size());

        push("APP_UPDATE", "Update");
        waitFor(() -> shadowOf(notifications).size() > 0);
        // An update message starts a view intent for the store listing as well as posting its
        // notification, which opens home with -1.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galveto.yellow", store.getDataString());
        assertEquals(-1, modeOpened("Update"));
    }
}
