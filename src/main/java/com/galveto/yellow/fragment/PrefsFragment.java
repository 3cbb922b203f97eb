/*
 * Settings screen that attaches click actions to preference entries (about page, logout, app tour,
 * wiping search history, clearing the image disk cache, picking a city) and reacts to preference
 * edits by scheduling or cancelling a daily alarm and refreshing summaries. onCreate looks up each
 * entry by key, wires its listener, and fills static fields (application context, Facebook helper,
 * session manager) that the logout dialog reads later. The fragment listens for changes through
 * two registrations: SharedPreferencesManager from onCreate to onDestroy, and the default shared
 * preferences from onResume to onPause. Every change then flows into onSharedPreferenceChanged,
 * which branches on the key.
 */
package com.galveto.yellow.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.SearchRecentSuggestions;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.galveto.yellow.R;
import com.galveto.yellow.activity.AboutYellowActivity;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.GettingStartedYellowActivity;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.receiver.OnAlarmReceiver;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.AppUtility;
import com.galveto.yellow.util.Utility;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Settings fragment.to change various settings in application.
 *
 */
public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static and shared by every instance; each onCreate overwrites these, and the logout handlers
	 * read them when clicked.
	 */
	static Context appContext;
	static SimpleFacebook simpleFacebook;
	static SessionManager sessionManager;
	private static ProgressDialog progressDialog;
	/**
	 * Kept so onSharedPreferenceChanged can retitle the city entry after the city is changed
	 * elsewhere.
	 */
	private PreferenceScreen currentCityScreen;
	final String prefsName = "preference";
	AtomicInteger counter = new AtomicInteger();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The application context outlives the hosting activity and is used for intents, toasts,
		// sync account removal and alarm scheduling.
		appContext = getActivity().getApplicationContext();
		progressDialog = new ProgressDialog(appContext,R.style.ProgressDialogInversedTheme);
		AppLog.log("PrefsActivity: onCreate()");
		simpleFacebook = SimpleFacebook.getInstance(getActivity());
		sessionManager= new SessionManager(appContext);
		// Each lookup assumes the key exists in R.xml.preferences; a missing key gives null and
		// the following setOnPreferenceClickListener throws NullPointerException.
		Preference aboutYellow = (PreferenceScreen)findPreference("about_yellow");
		aboutYellow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(appContext,AboutYellowActivity.class));
				// Returning false reports the click as unhandled, so the preference's default
				// click handling still runs after the activity starts.
				return false;
			}
		});

		PreferenceScreen logoutYellow = (PreferenceScreen)findPreference("logout_yellow");		
		logoutYellow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showLogoutDialog("Logout from YELLOW?");
				return false;
			}
		});
		
		// The logout entry is enabled when either the Facebook helper or the app session reports a
		// login.
		logoutYellow.setEnabled(simpleFacebook.isLogin() || sessionManager.isLoggedIn());

		Preference yellowAppTour = findPreference("yellow_app_tour");		
		yellowAppTour.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(appContext,GettingStartedYellowActivity.class);
				i.putExtra("type", "APP_TOUR");
				startActivity(i);
				return false;
			}
		});

		PreferenceScreen clearTracks = (PreferenceScreen)findPreference("clear_tracks");		
		clearTracks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Wipes the recent queries kept by the suggestions provider under this authority,
				// in query-only mode.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(appContext,
						"com.galveto.yellow.RecentSearchProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.clearHistory();
				Toast.makeText(appContext, "Wiped search history successfully!", Toast.LENGTH_SHORT).show();
				return false;
			}
		});

		PreferenceScreen clearCache = (PreferenceScreen)findPreference("clear_cache");		
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clearing the disk cache runs on a background thread; the toast is shown in
				// onPostExecute, back on the main thread.
				Utility.executeTaskWithoutArgs(new AsyncTask<Object, Integer, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						ImageLoader.getInstance().clearDiskCache();
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						Toast.makeText(appContext, "Image cache now clean!", Toast.LENGTH_SHORT).show();
					}
				});
				return false;
			}
		});


		currentCityScreen = (PreferenceScreen)findPreference("current_city_name");		

		// The title shows the stored city name; onSharedPreferenceChanged updates it when the
		// "current_city_name" key changes.
		String currentCityName = SharedPreferencesManager.getCityName();
		currentCityScreen.setTitle(currentCityName);
		currentCityScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), CitySelectorActivity.class);
				intent.putExtra("User Initiated", true);
				getActivity().startActivity(intent);
				return false;
			}
		});


		String automaticRefreshPrefsKey = getString(R.string.prefs_automatic_refresh);
		SwitchPreference automaticRefreshPref = (SwitchPreference)findPreference(automaticRefreshPrefsKey) ;
		// The switch is seeded from SharedPreferencesHelper with false as default;
		// onSharedPreferenceChanged writes toggles back there, keeping both stores in step.
		automaticRefreshPref.setChecked(SharedPreferencesHelper.getBoolean(automaticRefreshPrefsKey, Boolean.valueOf(false)));
		
		// Paired with unregisterListener in onDestroy, so this registration survives pause and
		// resume.
		SharedPreferencesManager.registerListener(this);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return view;
    }
	

	/**
	 * Reads the stored alarm time as "hour:minute" from the given prefs, or from
	 * SharedPreferencesHelper when prefs is null, and returns it in 12-hour form, or null when
	 * nothing is stored. For example "18:30" sets hour 18, minute 30 and formats as 06:30 with the
	 * afternoon marker. A value without a colon throws ArrayIndexOutOfBoundsException; non-numeric
	 * parts throw NumberFormatException.
	 */
	private String formatAlarmTime(SharedPreferences prefs) {

		String KEY_ALARM_TIME = this.getResources().getString(R.string.prefs_key_alarm_time);
		String ret = null;

		String tsString = null;
		if(null != prefs)
			tsString = prefs.getString(KEY_ALARM_TIME, null);
		else
			tsString = SharedPreferencesHelper.getString(KEY_ALARM_TIME, null);

		Calendar cal = Calendar.getInstance();
		if(null != tsString) {
			String[] parts = tsString.split(":");
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
			ret = DateFormat.format("hh:mm a", cal).toString();
		}
		return ret;
	}

	/**
	 * A null time, meaning none is stored, falls back to the fixed 10:00 am text.
	 */
	private void setAlarmSummary(String alarmTime) {
		String KEY_ALARM_TIME = this.getResources().getString(R.string.prefs_key_alarm_time);

		// The preference under this key must be a TimePreference, or the cast fails.
		TimePreference pref = (TimePreference) findPreference(KEY_ALARM_TIME);
		if(null != alarmTime)
			pref.setSummary("Alarm has been set to " + alarmTime + ".");
		else
			pref.setSummary("Alarm has been set to 10:00 am.");

	}

	/**
	 * Used whenever the alarm is off, replacing the time summary with the generic description
	 * string.
	 */
	private void resetAlarmSummary() {
		String KEY_ALARM_TIME = this.getResources().getString(R.string.prefs_key_alarm_time);
		String defaultSummary = this.getResources().getString(R.string.title_description);

		TimePreference pref = (TimePreference) findPreference(KEY_ALARM_TIME);
		pref.setSummary(defaultSummary);
	}

	/**
	 * Builds a non-cancelable confirm dialog whose OK button ends whichever sessions are active;
	 * when neither is active, a toast is shown instead of the dialog.
	 */
	public void showLogoutDialog(final String msg){

		final OnLogoutListener onLogoutListener = new OnLogoutListener() {

			@Override
			public void onThinking() {
				AppLog.log("In Progress");

			}
			@Override
			public void onFail(String reason) {
				AppLog.log(reason);

			}
			@Override
			public void onException(Throwable throwable) {
				AppLog.log("Bad thing happened"+throwable);

			}
			@Override
			public void onLogout() {
				AppLog.log("You are logged out.");
				SharedPreferencesManager.clearUser();
				Utility.deleteProfilePicture();
			}
		};

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setMessage(msg);

		// Not cancelable, so the user must press CANCEL or OK to close it.
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});


		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				// The login state is checked again at click time, since it may have changed while
				// the dialog was open.
				if(sessionManager.isLoggedIn() || simpleFacebook.isLogin() ){
					// Sync accounts are removed before any logout call.
					SyncUtils.removeAllAccounts(appContext);
					// These three checks run in sequence, not as alternatives. For a session-only
					// user the first check fails and the middle one logs out. For a Facebook-only
					// user the last one calls the Facebook logout and also logoutUser on the
					// session.
					if(sessionManager.isLoggedIn() && simpleFacebook.isLogin() ) {
						simpleFacebook.logout(onLogoutListener);
						sessionManager.logoutUser();
					} 
					if(sessionManager.isLoggedIn() ) {
						sessionManager.logoutUser();
					}
					if(simpleFacebook.isLogin()) {
						simpleFacebook.logout(onLogoutListener);
						sessionManager.logoutUser();
					}
					// After logout the getting-started screen opens and the stored city is set to
					// null.
					AppUtility.openGettingStarted(appContext);
					SharedPreferencesManager.saveCity(null);
				}
				else{
					Toast.makeText(appContext,"To logout, you need to login first." , Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// The same login test as the OK button, so the dialog only appears when there is something
		// to log out.
		if(sessionManager.isLoggedIn() || simpleFacebook.isLogin()){
			alertDialogBuilder.show();
		}			
		else
			Toast.makeText(appContext,"To logout, you need to login first." , Toast.LENGTH_SHORT).show();

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferencesManager.unregisterListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so default-preference changes are not
		// delivered while the fragment is paused.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetched again with the current activity, because the activity may have been recreated
		// since onCreate.
		simpleFacebook = SimpleFacebook.getInstance(getActivity());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		AppLog.log("PrefsActivity: onResume");

		// Every resume writes an empty string to "fb_status_logout".
		SharedPreferencesHelper.putString("fb_status_logout", "");
		String KEY_PREFS_ALARM = this.getResources().getString(R.string.prefs_key_alarm);
		boolean alarmScheduled = false;
		String alarmScheduledStatus = null;

		// Alarm on: summary shows the formatted stored time. Alarm off: it reverts to the default
		// description.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		alarmScheduled = prefs.getBoolean(KEY_PREFS_ALARM, false);

		if(alarmScheduled) {
			setAlarmSummary(formatAlarmTime(prefs));
			alarmScheduledStatus = "on";
		}
		else
		{
			this.resetAlarmSummary();
			alarmScheduledStatus = "off";
		}
		AppLog.log("Daily notifications has been " + alarmScheduledStatus + ".");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Both registrations can deliver here, and each branch below tests the key independently,
		// so one call can trigger several branches.
		AppLog.log(key);
		// Case-sensitive match, unlike the case-insensitive checks below; the new title is read
		// from SharedPreferencesHelper with "" as default, not from the sharedPreferences
		// argument.
		if(key.equals("current_city_name"))
		{
			String cityName = SharedPreferencesHelper.getString(key, "");
			currentCityScreen.setTitle(cityName);
		}
		String KEY_PREFS_DATAUSAGE = this.getResources().getString(R.string.prefs_datausage);
		String KEY_PREFS_ALARM = this.getResources().getString(R.string.prefs_key_alarm);
		String KEY_ALARM_TIME = this.getResources().getString(R.string.prefs_key_alarm_time);
		String KEY_AUTOMATIC_REFRESH = this.getResources().getString(R.string.prefs_automatic_refresh);

		if(key.equalsIgnoreCase(KEY_PREFS_ALARM)) {

			// The switch's new value decides the action: false cancels the pending alarm, true
			// schedules it and shows its time.
			if(sharedPreferences.getBoolean(key, false) == false)
			{
				AppLog.log("Prefs changed to disable alarm");
				OnAlarmReceiver.cancelAlarm(appContext);
				this.resetAlarmSummary();
			}
			else
			{
				AppLog.log("Prefs changed to enable alarm");
				OnAlarmReceiver alarm = new OnAlarmReceiver();
				alarm.scheduleAlarm(appContext);
				this.setAlarmSummary(formatAlarmTime(sharedPreferences));

			}
		}

		if(key.equalsIgnoreCase(KEY_PREFS_DATAUSAGE)) {
			AppLog.log(" data usage pref changed to ::" +sharedPreferences.getString(key, ""));
		}

		// Any change to the alarm time reschedules the alarm and refreshes the summary; the alarm
		// switch is not consulted in this branch.
		if(key.equalsIgnoreCase(KEY_ALARM_TIME)) {
			OnAlarmReceiver alarm = new OnAlarmReceiver();
			alarm.scheduleAlarm(appContext);
			this.setAlarmSummary(formatAlarmTime(sharedPreferences));
		}

		// Copies the new switch value into SharedPreferencesHelper, the store onCreate reads when
		// setting the switch's initial state.
		if(key.equalsIgnoreCase(KEY_AUTOMATIC_REFRESH)){
			boolean automaticRefresh = sharedPreferences.getBoolean(key, false);
			SharedPreferencesHelper.putBoolean(key, Boolean.valueOf(automaticRefresh));
		}

	}

}
