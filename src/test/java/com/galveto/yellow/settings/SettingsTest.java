/*
 * Robolectric tests drive the settings screen through its list rows and the daily notification
 * through the alarm it schedules. Each test starts a ListingsServer and signs in first, and stops
 * that server afterwards. click finds the row holding the very Preference object for a key, clicks
 * it and idles the main looper. The assertions then read what Robolectric's shadows queued:
 * started activities and services, the latest toast and dialog, scheduled alarms and posted
 * notifications. j45 seeds the preferences directly and follows boot broadcast, alarm,
 * AlarmService, notification and activity in that order.
 */
package com.galveto.yellow.settings;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import com.galveto.yellow.R;
import com.galveto.yellow.SignedInUser;
import com.galveto.yellow.activity.AboutYellowActivity;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.GettingStartedYellowActivity;
import com.galveto.yellow.activity.PrefsActivity;
import com.galveto.yellow.activity.TodaysDealsAndEventsActivity;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.service.AlarmService;

import java.util.Calendar;

import listings.ListingsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J-44 (the settings screen) and J-45 (the daily "Deals & Events for today" notification), through
 * PrefsActivity as the drawer opens it, and the receivers and service the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ListingsServer server;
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

    /** Clicks the preference's row in the settings list, as a tap does. */
    private static void click(PreferenceFragment fragment, String key) {
        // android.R.id.list is the ListView that PreferenceFragment puts its rows in. Its adapter
        // items are the Preference objects themselves, hence the identity test below.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // The view argument is null, and position and id are both the row index; the click
                // goes through the list's item-click listener, as a tap would.
                list.performItemClick(null, i, i);
                // Runs what the click posted to the main thread, so started activities, toasts and
                // dialogs are in place before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /**
     * Depth-first search of a view tree in child order that returns the first TimePicker it meets,
     * or null. Because the loop tests instanceof ViewGroup, a leaf view ends the loop at once, so
     * the cast only runs on groups.
     */
    private static TimePicker timePicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The time of day the alarm goes off, as hhmm. */
    private static int timeOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Read in the default time zone, which gives local wall-clock time: a trigger at 07:30
        // gives 7 * 100 + 30 = 730, and one at 10:00 gives 1000.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
    }

    private PreferenceFragment openSettings() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // fragment's list view exists when click looks it up.
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class,
                new Intent(app, PrefsActivity.class)).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs_fragment);
    }

    private Intent nextStarted() {
        // Pops the oldest queued started activity, or null when none is left, so each call
        // consumes one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void j44_settingsScreen() throws Exception {
        // Seeds one recent query so that clearing the history has something to delete, and the
        // later row count of 0 shows that the clear_tracks click wiped it.
        new SearchRecentSuggestions(app, "com.galveto.yellow.RecentSearchProvider", 1).saveRecentQuery("momo", null);
        PreferenceFragment settings = openSettings();

        click(settings, "about_yellow");
        assertEquals(AboutYellowActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(settings, "yellow_app_tour");
        Intent tour = nextStarted();
        assertEquals(GettingStartedYellowActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("APP_TOUR", tour.getStringExtra("type"));

        click(settings, "clear_tracks");
        assertEquals("Wiped search history successfully!", ShadowToast.getTextOfLatestToast());
        Cursor recent = app.getContentResolver().query(
                android.net.Uri.parse("content://com.galveto.yellow.RecentSearchProvider/suggestions"), null, null, null, null);
        assertEquals(0, recent.getCount());
        recent.close();

        click(settings, "clear_cache");
        // Polled with waitFor rather than checked right after the click, as the clear_tracks toast
        // is, so the cache toast may come after the looper idles.
        waitFor(() -> "Image cache now clean!".equals(ShadowToast.getTextOfLatestToast()));

        // The title follows later saves: saving Hillview while the screen is open changes this
        // same Preference's title without another click.
        Preference city = settings.findPreference("current_city_name");
        assertEquals("Lakeside", city.getTitle().toString());
        click(settings, "current_city_name");
        Intent picker = nextStarted();
        assertEquals(CitySelectorActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("User Initiated", false));
        SharedPreferencesManager.saveCity(new CityDTO("2", "Hillview", 28.2096, 83.9856));
        assertEquals("Hillview", city.getTitle().toString());

        click(settings, "automaticRefresh");
        // Reads true after one click of the toggle, so the flag starts out false or unset.
        assertTrue(SharedPreferencesHelper.getBoolean("automaticRefresh", false));

        // The alarm switch and its time (J-45 follows the alarm further).
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With no time chosen, switching on schedules the alarm for 10:00. The default summary has
        // am in lower case, while a picked time is shown zero-padded with AM in upper case.
        click(settings, "dailyNotification");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals("Alarm has been set to 10:00 am.", settings.findPreference("notificationTime").getSummary());
        assertEquals(1000, timeOf(alarm));

        click(settings, "notificationTime");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = timePicker(dialog.getWindow().getDecorView());
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time is stored as hour:minute without zero padding, the same form that j45 seeds as
        // 8:15.
        assertEquals("7:30", PreferenceManager.getDefaultSharedPreferences(app).getString("notificationTime", null));
        assertEquals("Alarm has been set to 07:30 AM.", settings.findPreference("notificationTime").getSummary());
        // Still one alarm, so choosing a time replaced the 10:00 alarm instead of adding a second.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(730, timeOf(shadowOf(alarms).peekNextScheduledAlarm()));

        click(settings, "dailyNotification");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(app.getString(R.string.title_description), settings.findPreference("notificationTime").getSummary());
    }

    @Test
    public void j45_dailyNotification() throws Exception {
        // commit writes synchronously, so the boot receiver sees these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dailyNotification", true).putString("notificationTime", "8:15").commit();
        // Robolectric delivers this to the receivers declared for boot once the looper idles.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(815, timeOf(alarm));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Fires the alarm's PendingIntent as AlarmManager would. Robolectric only records the
        // started service and does not run it, so it is built and started by hand below: onCreate,
        // then onStartCommand with flags 0 and start id 1.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled rather than checked at once.
        waitFor(() -> shadowOf(notifications).getNotification(1337) != null);
        Notification notification = shadowOf(notifications).getNotification(1337);
        assertEquals("Deals & Events for today", shadowOf(notification).getContentTitle());

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = null;
        // Drains the started-activity queue and keeps the last intent, ignoring anything queued
        // before it. If nothing was started, opened stays null and the next assertion fails with a
        // NullPointerException.
        for (Intent next; (next = nextStarted()) != null; ) {
            opened = next;
        }
        assertEquals(TodaysDealsAndEventsActivity.class.getName(), opened.getComponent().getClassName());

        // The next day the same alarm fires again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The PendingIntent still works after firing once and starts AlarmService again.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
