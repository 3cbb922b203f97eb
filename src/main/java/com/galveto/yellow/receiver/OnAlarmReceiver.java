/*
 * Schedules, fires and cancels one daily repeating notification alarm. scheduleAlarm reads the
 * time from preferences, and when the alarm fires it broadcasts back to this receiver, which
 * starts AlarmService. Scheduling and cancelling both build the PendingIntent with request code
 * 1234 for this component, so a cancel matches the scheduled alarm, because extras play no part in
 * that match.
 */
package com.galveto.yellow.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.galveto.yellow.fragment.TimePreference;
import com.galveto.yellow.service.AlarmService;
import com.galveto.yellow.util.AppLog;

import java.util.Calendar;
import java.util.Locale;

public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU on while the service start is requested, and is
        // released as soon as startService returns.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YELLOW");
        wl.acquire();
        AppLog.log("Notification should be displayed");
        context.startService(new Intent(context, AlarmService.class));
        wl.release();
    }

    public static void cancelAlarm(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, 1234, new Intent(context,
                OnAlarmReceiver.class), 0);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);
        AppLog.log("Notification alarm just got aborted!");
    }

    /**
     * Does nothing unless the dailyNotification preference is on. The time defaults to 10:00.
     */
    public void scheduleAlarm(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        AppLog.log("Gonna set alarms!");
        if (sharedPrefs.getBoolean("dailyNotification", false)) {
            // Set the alarm here
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar cal = Calendar.getInstance();

            String time = sharedPrefs.getString("notificationTime", "10:00");
            AppLog.log("Got from prefs: " + time);

            // Set the alarm to the time chosen in the preferences
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(TimePreference.extractHour(time)));
            cal.set(Calendar.MINUTE, Integer.parseInt(TimePreference.extractMinute(time)));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            AppLog.log(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US));
            AppLog.log("Day of month: "+cal.get(Calendar.DAY_OF_MONTH));
            AppLog.log(cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US));
            AppLog.log("Year: "+cal.get(Calendar.YEAR));
            AppLog.log("Hour : "+cal.get(Calendar.HOUR_OF_DAY));
            AppLog.log("Minute : "+cal.get(Calendar.MINUTE));
            AppLog.log("Seconds : "+cal.get(Calendar.SECOND));

            // A time already past today moves to tomorrow. With 08:30 set at 09:00, the first
            // alarm fires tomorrow at 08:30, then every day after.
            if(cal.getTimeInMillis() < System.currentTimeMillis()) {
                AppLog.log("PhoneBootReceiver cal.getTimeInMillis() < System.currentTimeMillis()");
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

            Intent alarmIntent = new Intent(context, OnAlarmReceiver.class);
            alarmIntent.putExtra("onetime", Boolean.FALSE);
            PendingIntent pending = PendingIntent.getBroadcast(context, 1234, alarmIntent, 0);

            // RTC_WAKEUP wakes the device. Setting the same PendingIntent again replaces any
            // earlier alarm, so repeated calls do not stack.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);

        }
    }
}
