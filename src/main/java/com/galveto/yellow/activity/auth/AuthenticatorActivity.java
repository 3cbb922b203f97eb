/*
 * Runs the sign-in screen for the app's account type. A two-page pager holds an option-selection
 * fragment and an email form, and both fragments report each choice back through
 * onLoginOptionSelected. That method checks connectivity, then either starts the Facebook or
 * sign-up flow or builds one of four AsyncTasks and runs it; each task shows the menu progress
 * item before its work and hides it afterwards. A successful email login stores the profile and
 * city, adds or updates the AccountManager account in finishLogin, and opens the home screen,
 * while Facebook and sign-up results go on to the city selector. The GCM registration id and the
 * caller's location are gathered in onCreate and read later by the tasks and the Facebook
 * listener, and onStop hands each held task to Utility.cancelTask.
 */
package com.galveto.yellow.activity.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.sromku.simple.fb.SimpleFacebook;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.CitySelectorActivity;
import com.galveto.yellow.activity.GettingStartedYellowActivity;
import com.galveto.yellow.activity.HomeActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.fragment.LoginSelectionFragment;
import com.galveto.yellow.fragment.LoginWithEmailFragment;
import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.model.dto.UserDTO;
import com.galveto.yellow.net.FacebookRegistrationOps;
import com.galveto.yellow.net.GcmOps;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.social.facebook.SimpleLoginListener;
import com.galveto.yellow.ui.customwidgets.CustomTypeFace;
import com.galveto.yellow.ui.widget.NonInteractiveViewPager;
import com.galveto.yellow.util.AlertDialogManager;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.GoogleAnalyticsUtil;
import com.galveto.yellow.util.SecurityUtility;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         The Authenticator activity.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
		implements LoginSelectionFragment.FragmentInteractionListener,
		LoginWithEmailFragment.FragmentInteractionListener,
		FacebookRegistrationOps.YellowFbLoginListener {
	/**
	 * Filled by LoginAsyncTask.doInBackground on the worker thread and read again in its
	 * onPostExecute on the UI thread.
	 */
	UserDTO user;
	String email;
	/**
	 * accountType is set once in onCreate and passed to the token request, so it ends up in the
	 * account the login creates.
	 */
	String password, accountType;
	String encryptedPassword;

	AtomicInteger counter = new AtomicInteger();
	/**
	 * Extra key under which the login result carries the md5 password; finishLogin stores that
	 * value as the account password.
	 */
	public static final String PARAM_USER_PASS = "USER_PASS";

	/**
	 * Read from the starting intent in finishLogin: true adds a new account with its token, while
	 * false or absent only updates the password of an existing one.
	 */
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
	/**
	 * When the starting intent has no auth type, onCreate falls back to "Full access", the same
	 * string the register call sends.
	 */
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";

	/**
	 * Written by both RegisterAsyncTask and LoginAsyncTask on their worker threads, and read by
	 * LoginAsyncTask.onPostExecute after the task completes.
	 */
	JSONObject lastResponse; // JSONObject from the last login or registration request.

	MenuItem loadingItem;
	private AccountManager accountManager;
	private String authType;
	private SessionManager sessionManager;
	private SimpleFacebook facebook;
	private SimpleLoginListener facebookLoginListener;

	private LoginWithEmailFragment loginWithEmailFragment;
	private LoginSelectionFragment loginSelectionFragment;
	/**
	 * Reset to null at the start of each onLoginOptionSelected call, so only a task built during
	 * that call gets executed.
	 */
	private AsyncTask currentTask;
	private LatLng location;
	private Menu menu;
	/**
	 * Found in onCreateOptionsMenu; until the menu exists it is null, and showProgress and
	 * hideProgress then do nothing.
	 */
	private MenuItem progressItem;
	/**
	 * Request code for the sign-up activity; onActivityResult compares against it to recognise
	 * that result.
	 */
	private final int requestCode = 1;
	/**
	 * The latest instance of each task is kept here so that onStop can cancel it.
	 */
	private RegisterAsyncTask registerTask;
	private LoginAsyncTask loginTask;
	private RequestPasswordAsyncTask requestPasswordTask;
	private ResetPasswordAsyncTask resetPasswordTask;
	private ViewPager viewPager;
	private final String tag = AuthenticatorActivity.class.getSimpleName();

	AlertDialogManager alertDialogManager = new AlertDialogManager();
	// Google Cloud Messaging registration id, filled in by checkGooglePlayServices().
	String[] registrationIds = new String[1];

	/**
	 * Registers a new user with the data entered in the email form.
	 */
	public class RegisterAsyncTask extends AsyncTask<String, Void, JSONObject> {
		final AuthenticatorActivity outerActivity;

		public RegisterAsyncTask(AuthenticatorActivity activity) {
			outerActivity = activity;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// Reads the form values from the fragment while building the DTO, and the password is
			// hashed before it leaves the device.
			UserDTO userDto = new UserDTO();

			userDto.setFirstName(loginWithEmailFragment.getFirstName());
			userDto.setLastName(loginWithEmailFragment.getLastName());
			userDto.setEmail(loginWithEmailFragment.getEmail());
			// Hashed with the same SecurityUtility.md5 used by login and password reset, so
			// the server receives one consistent form.
			userDto.setEncryptedPassword(SecurityUtility.md5(loginWithEmailFragment.getPassword()));

			// Unlike login, which uses the location from the starting intent, registration reads
			// the saved location from preferences.
			double userCurrentLat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
			double userCurrentLon = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
			userDto.setUsersCurrentLat(Double.toString(userCurrentLat));
			userDto.setUsersCurrentLon(Double.toString(userCurrentLon));

			// Uses whatever id checkGooglePlayServices has left in slot 0 by the time this task
			// runs.
			userDto.setRegid(registrationIds[0]);
			userDto.setAppVersion(Utility.getAppVersionName(outerActivity));

			UserFunctions userFunction = new UserFunctions();
			try {
				// The server reply is kept in lastResponse as well as being returned to
				// onPostExecute.
				lastResponse = userFunction.register(userDto, "Full access");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return lastResponse;
		}

		@Override
		protected void onPostExecute(final JSONObject response) {
			super.onPostExecute(response);

			outerActivity.hideProgress();

			/* Parsing the results for RegisterTask. */
			try {
				// A null reply or one without a "status" key is treated as a connection problem
				// and shown as such on the form.
				if (response != null && response.has("status")) {
					AppLog.log("JSON all: " + response.toString());

					String status = response.getString("status");
					String data;

					// On success, "data" is itself a JSON string that has to be parsed a second
					// time; any missing key throws JSONException, which is only logged below.
					if (status.equalsIgnoreCase("success")) {
						String messageSuccess = response.getString("message");
						AppLog.log("JSON success " + messageSuccess);

						data = response.getString("data");

						String firstname, lastname, email, id;
						JSONObject jsonData = new JSONObject(data);
						AppLog.log("JSON data: " + jsonData.toString());
						firstname = jsonData.getString("firstname");
						lastname = jsonData.getString("lastname");
						email = jsonData.getString("email");
						id = jsonData.getString("id");

						// The sign-in is tracked only when the server returned a non-empty id.
						if (id != null && !id.equalsIgnoreCase("")) {
							GoogleAnalyticsUtil.trackSignIn(getApplicationContext(), id);
						}

						// Creating user login session
						SessionManager sessionManager = new SessionManager(getApplicationContext());
						// Clear all previous data if available;
						sessionManager.clearSession();

						// Store the profile information to SharedPreferences.
						sessionManager.createLoginSession(firstname, lastname, email, id);

						if (loadingItem != null)
							loadingItem.setActionView(null);

						// Show the success message.
						showRegistrationSuccess();

					} else if (status.equalsIgnoreCase("failure")) {

						String messageFail = response.getString("message");
						AppLog.log("JSON failure " + messageFail);

						// On "failure", the server's own message is shown on the email form.
						loginWithEmailFragment.showError(messageFail);
						loginWithEmailFragment.setProgressVisibility(View.VISIBLE);
					} else {
						loginWithEmailFragment.showError("Unknown error during registration, please try again.");
						loginWithEmailFragment.setProgressVisibility(View.VISIBLE);
					}
				} else {
					loginWithEmailFragment.showError("Please check your connection and try again.");
					loginWithEmailFragment.setProgressVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress item is shown here and hidden in onPostExecute or onCancelled, so it
			// never stays on after the task ends.
			outerActivity.showProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			outerActivity.hideProgress();
		}
	}

	/**
	 * RequestPasswordAsyncTask requests a password reset token for the entered
	 * email, unless one was already sent to it or a new one is forced.
	 */
	class RequestPasswordAsyncTask extends AsyncTask<String, Void, Boolean> {
		final AuthenticatorActivity outerActivity;
		/**
		 * Set to true only by the "Request Another Token" option; that makes the request go out
		 * even when a token was already sent to this address.
		 */
		boolean forceRequest = false;
		JSONObject response;

		public RequestPasswordAsyncTask(AuthenticatorActivity activity) {
			outerActivity = activity;
		}

		public RequestPasswordAsyncTask(AuthenticatorActivity activity, boolean forceRequest) {
			outerActivity = activity;
			this.forceRequest = forceRequest;
		}

		@Override
		protected Boolean doInBackground(String... p) {
			String email = outerActivity.loginWithEmailFragment.getEmail();
			// Holds the address that the last successful token request went to; a successful reset
			// clears it again.
			String savedEmail = SharedPreferencesHelper.getString("reset_email", null);
			try {
				// Example: with reset_email saved as a@x and a@x typed again, an unforced request
				// returns true without any network call and just shows the reset form. A different
				// address, or a forced request, calls the server and returns false, leaving
				// onPostExecute to judge the response.
				if (!forceRequest && (email == null || email.equals(savedEmail))) {
					return true;
				} else {
					AppLog.log("Requesting token for emailID: " + email);
					response = outerActivity.requestResetToken(email);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean hasKey) {
			super.onPostExecute(hasKey);
			// true means a token is already out, so the form switches straight to the reset fields
			// without a toast.
			if (hasKey) {
				outerActivity.loginWithEmailFragment.showResetForm();
			} else {
				try {
					// A null response, which is what follows an IOException in the background, or
					// any status other than "success" gives the "Invalid id" toast; a missing
					// status key throws and is only logged.
					if (response != null && response.getString("status").equals("success")) {
						// Remembering the address lets the next unforced request for the same
						// email skip the server.
						SharedPreferencesHelper.putString("reset_email",
								outerActivity.loginWithEmailFragment.getEmail());
						outerActivity.loginWithEmailFragment.showResetForm();
						outerActivity.showToast("Token sent successfully! Please check your inbox.");
					} else {
						outerActivity.showToast("Invalid id or status, please correct and submit.");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs after both branches, and also after a caught JSONException, so progress is
			// always hidden.
			outerActivity.hideProgress();
		}

		@Override
		protected void onPreExecute() {
			outerActivity.showProgress();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			outerActivity.hideProgress();
		}
	}

	/**
	 * ResetPasswordAsyncTask sets a new password using the emailed reset token.
	 */
	class ResetPasswordAsyncTask extends AsyncTask<String, Void, JSONObject> {
		final AuthenticatorActivity outerActivity;

		ResetPasswordAsyncTask(AuthenticatorActivity activity) {
			outerActivity = activity;
		}

		@Override
		protected JSONObject doInBackground(String... p) {
			// All three values come from the email form; the token is the one the user copied from
			// the email.
			String email = outerActivity.loginWithEmailFragment.getEmail();
			String password = outerActivity.loginWithEmailFragment.getPassword();
			String token = outerActivity.loginWithEmailFragment.getToken();
			try {
				return outerActivity.resetPassword(email, token, password);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			try {
				// On success the saved reset email is cleared, so a later token request for that
				// address goes to the server again.
				if (response != null && response.getString("status").equals("success")) {
					outerActivity.clearResetEmail();
					outerActivity.loginWithEmailFragment.showLoginForm();
					outerActivity.loginWithEmailFragment.clearFields();
					outerActivity.showToast("Reset successful, now try logging in!");
				} else {
					// Every other outcome, including a null response after a network error, is
					// reported as a wrong token.
					outerActivity.showToast("Wrong token, recheck and submit again.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			outerActivity.hideProgress();
		}

		@Override
		protected void onPreExecute() {
			outerActivity.showProgress();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			outerActivity.hideProgress();
		}

	}

	/**
	 * Logs in with the entered email and password and fetches an auth token.
	 */
	public class LoginAsyncTask extends AsyncTask<String, Void, Intent> {
		final AuthenticatorActivity outerActivity;

		public LoginAsyncTask(AuthenticatorActivity activity) {
			outerActivity = activity;
		}

		@Override
		protected Intent doInBackground(String... params) {
			// The credentials are written into activity fields because onPostExecute validates
			// them afterwards and builds the account from them.
			outerActivity.user = new UserDTO();
			outerActivity.user.setEmail(outerActivity.loginWithEmailFragment.getEmail());
			outerActivity.email = outerActivity.user.getEmail();
			outerActivity.password = outerActivity.loginWithEmailFragment.getPassword();
			// The same md5 hash is sent at login, used for the token request and stored as the
			// account password.
			outerActivity.encryptedPassword = SecurityUtility.md5(outerActivity.password);
			outerActivity.user.setEncryptedPassword(outerActivity.encryptedPassword);
			// The location comes from onCreate, and it is (0, 0) when the starting intent carried
			// no coordinates.
			outerActivity.user.setUsersCurrentLat(Double.toString(outerActivity.location.latitude));
			outerActivity.user.setUsersCurrentLon(Double.toString(outerActivity.location.longitude));
			outerActivity.user.setRegid(outerActivity.registrationIds[0]);
			outerActivity.user.setAppVersion(Utility.getAppVersionName(outerActivity));
			Bundle data = new Bundle();
			// Cleared first so onPostExecute never reads a response left over from an earlier
			// login or registration when login throws.
			outerActivity.lastResponse = null;

			try {
				outerActivity.lastResponse = UserFunctions.login(outerActivity.user);
				if (outerActivity.lastResponse != null
						&& outerActivity.lastResponse.getString("status").equalsIgnoreCase("success")) {
					// An access token is requested only after the login status is "success"; a
					// reply without "status" throws, and that is caught below.
					final String authToken = UserFunctions.requestAccessToken(outerActivity.email, outerActivity.encryptedPassword,
							outerActivity.accountType);
					if (authToken != null) {
						AppLog.log("AUTHTHING: Getting the auth token..");
						// These four extras are exactly what finishLogin reads to build and store
						// the account.
						data.putString(AccountManager.KEY_ACCOUNT_NAME, outerActivity.email);
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, outerActivity.accountType);
						data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
						data.putString(PARAM_USER_PASS, outerActivity.encryptedPassword);
						// The user data is stored in onPostExecute().
					} else {
						// Couldn't get auth token.
						AppLog.log("AUTHTHING: Bad username and password!");
						// The presence of ERR_MSG is what onPostExecute checks to decide whether
						// to skip the session and finishLogin.
						data.putString("ERR_MSG", "Bad username/password.");
					}
				} else {
					// No response or the login was not successful.
					AppLog.log("AUTHTHING: Problem fetching authToken!");
					data.putString("ERR_MSG", "Problem fetching authToken.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.log("AUTHTHING: Just hit an exception..");
				// The exception message becomes the error text, and it may be null.
				data.putString("ERR_MSG", e.getMessage());
			}

			// An Intent is always returned, whether it carries the account extras or ERR_MSG.
			final Intent res = new Intent();
			res.putExtras(data);
			return res;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			super.onPostExecute(intent);

			outerActivity.hideProgress();

			// Checks the fields that doInBackground filled; if either one is blank after trimming,
			// only the dialog is shown and the response is ignored.
			if (email.trim().length() > 0 && password.trim().length() > 0) {
				try {
					// A null response or one without "status" shows no message; the code just
					// falls through to clear the loading item and re-enable the buttons.
					if (lastResponse != null && lastResponse.has("status")) {

						AppLog.log("JSON all: " + lastResponse.toString());

						String status = lastResponse.getString("status");
						String data;

						if (status.equalsIgnoreCase("success")) {
							String messageSuccess = lastResponse.getString("message");
							AppLog.log("JSON success " + messageSuccess);

							// Retrieve the user's data
							data = lastResponse.getString("data");

							String firstname, lastname, email, id, cityId, cityName;
							double cityLatitude, cityLongitude;
							JSONObject jsonData = new JSONObject(data);
							AppLog.log("JSON data: " + jsonData.toString());

							firstname = jsonData.getString("firstname");
							lastname = jsonData.getString("lastname");
							email = jsonData.getString("email");
							id = jsonData.getString("id");

							// The city keys are optional: optString gives "" when a key is absent,
							// and that maps to 0. For example a missing latitude becomes 0, while
							// "12.5" becomes 12.5; a non-numeric value throws
							// NumberFormatException, which is caught by the outer catch.
							cityId = jsonData.optString("current_city_id");
							cityName = jsonData.optString("current_city_name");
							String coordinate = jsonData.optString("current_city_default_latitude");
							cityLatitude=(coordinate.isEmpty())?0:Double.parseDouble(coordinate);
							coordinate=jsonData.optString("current_city_default_longitude");
							cityLongitude=(coordinate.isEmpty())?0:Double.parseDouble(coordinate);

							if (loadingItem != null)
								loadingItem.setActionView(null);

							if (id != null && !id.equalsIgnoreCase("")) {
								GoogleAnalyticsUtil.trackSignIn(getApplicationContext(), id);
							}

							// ERR_MSG here means the login status was "success" but no auth token
							// came back, so neither the session nor the account is written.
							if (intent.hasExtra("ERR_MSG")) {
								Toast.makeText(getBaseContext(), intent.getStringExtra("ERR_MSG"),
										Toast.LENGTH_SHORT).show();
							} else {
								// Creating user login session
								SessionManager sessionManager = new SessionManager(getApplicationContext());
								// Clear all previous data if available;
								sessionManager.clearSession();

								// Store the profile information to
								// SharedPreferences.
								sessionManager.createLoginSession(firstname, lastname, email, id);
								// The server's current city is saved next to the profile, so it is
								// kept together with the session.
								SharedPreferencesManager.saveCity(new CityDTO(cityId,cityName,cityLatitude,cityLongitude));

								// Stores the account in AccountManager and sets the authenticator
								// result from the extras built in doInBackground.
								finishLogin(intent);
							}

							// CLEAR_TASK together with NEW_TASK replaces the whole task stack with
							// HomeActivity; TRIGGER_REFRESH is passed on to that screen.
							final Intent i = new Intent(getApplicationContext(), HomeActivity.class);
							i.putExtra("TRIGGER_REFRESH", true);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(i);
							finish();

						} else if (status.equalsIgnoreCase("failure")) {
							if (loadingItem != null)
								loadingItem.setActionView(null);

							String messageFail = lastResponse.getString("message");
							AppLog.log("JSON failure " + messageFail);

							// The server's failure message is shown on the email form.
							loginWithEmailFragment.showError(messageFail);
							loginWithEmailFragment.setProgressVisibility(View.VISIBLE);
						} else {
							loginWithEmailFragment.showError("Error occured during registration.");
							loginWithEmailFragment.setProgressVisibility(View.VISIBLE);

							if (loadingItem != null)
								loadingItem.setActionView(null);
						}
					}

					if (loadingItem != null)
						loadingItem.setActionView(null);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				alertDialogManager.showDialog(AuthenticatorActivity.this, "Login failed..",
						"Please enter username and password", false);

			}

			// Reached on every path through this method, and it undoes the disableButtons call
			// made in onPreExecute.
			loginSelectionFragment.enableButtons();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The option buttons are disabled while login runs and are re-enabled at the end of
			// onPostExecute, or in onCancelled.
			loginSelectionFragment.disableButtons();
			outerActivity.showProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			outerActivity.hideProgress();
			// The buttons onPreExecute disabled are usable again for the next login.
			loginSelectionFragment.enableButtons();
		}
	}

	/**
	 * Hashes the new password with the same md5 used at login and sends it with the email and
	 * token; it is called only from ResetPasswordAsyncTask's background thread.
	 */
	private JSONObject resetPassword(String email, String token, String password) throws IOException,
			JSONException {
		String encryptedPassword = SecurityUtility.md5(password);
		Params nameValuePairs = new Params();
		nameValuePairs.add("email", email);
		nameValuePairs.add("token", token);
		nameValuePairs.add("password", encryptedPassword);
		return JSONParser.getJson("https://api.directory.example/apiv3_1/passwordreset", nameValuePairs);
	}

	/**
	 * A method used to provide UI feedback using a Toast notification.
	 */
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends only the email address; the server replies with a JSON status that
	 * RequestPasswordAsyncTask inspects.
	 */
	private JSONObject requestResetToken(String email) throws IOException, JSONException {
		Params nameValuePairs = new Params();
		nameValuePairs.add("email", email);
		return JSONParser.getJson("https://api.directory.example/apiv3_1/passwordresettoken", nameValuePairs);
	}

	/**
	 * Called when the authentication process completes: stores the account in
	 * the AccountManager and sets the authenticator result.
	 */
	final void finishLogin(Intent intent) {
		// Both callers pass an intent carrying the account name, type and password extras, either
		// from LoginAsyncTask or from the sign-up activity's result.
		Log.d("YELLOW", tag + "> finishLogin ");
		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountPassword = intent.getStringExtra(PARAM_USER_PASS);
		Log.d("YELLOW", "account type: " + intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
				+ " accountname: " + accountName);
		final Account account = new Account(accountName,
				intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		// A new account gets the password and the token under authType; an existing one only has
		// its password replaced.
		if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
			Log.d("YELLOW", tag + "> finishLogin > addAccountExplicitly");
			String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			accountManager.addAccountExplicitly(account, accountPassword, null);
			accountManager.setAuthToken(account, authType, authToken);
		} else {
			Log.d("YELLOW", tag + "> finishLogin > setPassword");
			accountManager.setPassword(account, accountPassword);
		}
		// The same extras become the authenticator result, and RESULT_OK returns that intent to
		// whoever started this activity.
		setAuthResult(intent.getExtras());
		setResult(RESULT_OK, intent);
	}

	/**
	 * The pager has exactly two pages: page 0 holds the login options and page 1 the email form.
	 */
	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				Fragment f = null;
				// The fragment fields are assigned when the adapter builds or restores a page, so
				// they stay null until then.
				switch (position) {
				case 0:
					loginSelectionFragment = LoginSelectionFragment
							.newInstance(AuthenticatorActivity.this);
					f = loginSelectionFragment;
					break;
				case 1:
					loginWithEmailFragment = LoginWithEmailFragment
							.newInstance(AuthenticatorActivity.this);
					f = loginWithEmailFragment;
					break;
				}
				return f;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// After the activity is recreated the pager reuses the restored fragments without
				// calling getItem, so the fields are taken from what it shows.
				Object f = super.instantiateItem(container, position);
				if (position == 0) {
					loginSelectionFragment = (LoginSelectionFragment) f;
				} else {
					loginWithEmailFragment = (LoginWithEmailFragment) f;
				}
				return f;
			}
		});

		// Keeps the toolbar title in step with the page: "Get Started" on page 0 and the sign-in
		// string on page 1.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				switch (position) {
				case 0:
					getSupportActionBar().setTitle("Get Started");
					break;
				case 1:
					getSupportActionBar().setTitle(getString(R.string.signin));
					break;
				}

			}
		});
		((NonInteractiveViewPager) viewPager).setShouldResizeToChild(false);
	}

	/**
	 * Creates a new {@link SimpleLoginListener} setting the location and
	 * registrationID parameters.
	 *
	 * @return a new login listener.
	 */
	private SimpleLoginListener createFacebookListener() {
		// A fresh listener is built for each Facebook login, so it picks up the current location
		// and whatever id is in slot 0 at that moment.
		return new SimpleLoginListener(this, this, location, registrationIds[0]);
	}

	/**
	 * When there is no network it opens the notice screen and returns false, so the caller builds
	 * no task and starts no Facebook login.
	 */
	private boolean checkConnectivity() {
		if (!Utility.isNetworkConnected(this)) {
			final Intent noticeIntent = new Intent();
			noticeIntent.putExtra("noticeType", getResources().getString(R.string.no_internet));
			noticeIntent.setClass(this, NoticeDisplayerActivity.class);
			startActivity(noticeIntent);
			return false;
		} else {
			return true;
		}
	}

	final void clearResetEmail() {
		// Clearing the saved address makes the next unforced token request contact the server
		// again.
		SharedPreferencesHelper.putString("reset_email", null);
	}

	final void showProgress() {
		// Both methods go through progressItem, so they have no visible effect until
		// onCreateOptionsMenu has run.
		if (progressItem != null)
			progressItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	final void hideProgress() {
		if (progressItem != null)
			progressItem.setActionView(null);
	}

	/**
	 * Hides the keyboard and drops focus before resetting the email form and moving back one page.
	 */
	private void goToPreviousPage() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			focus.clearFocus();
		}
		loginWithEmailFragment.resetState();
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
	}

	final void showRegistrationSuccess() {
		// The OK button only dismisses the dialog; the user stays on the form to log in.
		new AlertDialog.Builder(this).setMessage("Registration successful! Please login.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	/**
	 * Open the city selector activity, called when the login is done.
	 */
	public void openCitySelector() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), CitySelectorActivity.class);
		// With CLEAR_TOP the city selector replaces any copy already on the stack, and this
		// activity then finishes itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		AuthenticatorActivity.this.finish();
	}

	@Override
	public void onLoginOptionSelected(String option, View view) {
		// The option strings come from the fragments. "Facebook", "Email" and "Signup" return at
		// once; the four task options break out so that the task they built runs below; "Link" and
		// unknown options do nothing.
		currentTask = null;
		switch (option) {
		case "Facebook":
			if (checkConnectivity()) {
				if (facebook == null)
					facebook = SimpleFacebook.getInstance();
				facebookLoginListener = createFacebookListener();
				facebook.login(facebookLoginListener);
			}
			return;
		case "Email":
			viewPager.setCurrentItem(1);
			return;
		case "Signup":
			// The sign-up result comes back to onActivityResult, which checks it against
			// this.requestCode.
			startActivityForResult(new Intent(getBaseContext(), RegisterWithEmailActivity.class),
					this.requestCode); // REQ_SIGNUP
			return;
		case "Login":
			if (checkConnectivity()) {
				loginTask = new LoginAsyncTask(this);
				currentTask = loginTask;
			}
			break;
		case "Registration":
			if (checkConnectivity()) {
				registerTask = new RegisterAsyncTask(this);
				currentTask = registerTask;
			}
			break;
		case "Request Token":
			if (checkConnectivity()) {
				requestPasswordTask = new RequestPasswordAsyncTask(this);
				currentTask = requestPasswordTask;
			}
			break;
		case "Reset Password":
			if (checkConnectivity()) {
				resetPasswordTask = new ResetPasswordAsyncTask(this);
				currentTask = resetPasswordTask;
			}
			break;
		case "Request Another Token":
			if (checkConnectivity()) {
				requestPasswordTask = new RequestPasswordAsyncTask(this, true);
				currentTask = requestPasswordTask;
			}
			break;
		case "Link":
			break;
		default:
			break;
		}
		// No task runs when connectivity failed or the option does not start one.
		if (currentTask != null)
			Utility.executeTaskWithoutArgs(currentTask);
	}

	@Override
	public void onLoginStatus(boolean loggedIn) {
		// Result callback from the Facebook flow: on success it goes to the city selector,
		// otherwise it shows a toast and stays on this screen.
		if (loggedIn) {

			// Opens up the City selector Activity.
			openCitySelector();
		} else {
			Toast.makeText(this, "Error during login, please retry.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checking the availability of the Google Play Service.
	 * It also does the registration to the GoogleCloudMessaging Server.
	 */
	public void checkGooglePlayServices() {
		/*
		 * Checking for the availability of the Google Play Service.
		 */
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// When Play Services is unavailable a toast shows the code; a recoverable error also shows
		// the library's error dialog, and an unrecoverable one finishes this activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			Toast.makeText(this, "Google Play Service Error " + resultCode, Toast.LENGTH_LONG).show();

			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				AppLog.log("This device is not supported.");
				finish();
			}

		} else {
			GcmOps gcmOps = new GcmOps(this);
			// When no stored id exists, the array itself is passed to registerInBackground so that
			// slot 0 can be filled later, and the tasks read that slot when they run.
			registrationIds[0] = gcmOps.getRegistrationId();
			AppLog.log("Reg ID. CHECKGoogleServices. " + registrationIds[0]);
			if (registrationIds[0].isEmpty()) {
				gcmOps.registerInBackground(registrationIds);
			}
		}
	}
	
	@Override
	public void onEmailConfirmationRequired() {
	}

	/*
	 * SimpleFacebook needs the activity result to complete the Facebook login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Facebook gets every result first; only then is the sign-up request code with RESULT_OK
		// finished here, using the extras that activity returned, and the new user, who has no
		// city yet, goes on to the city selector.
		facebook.onActivityResult(this, requestCode, responseCode, intent);
		if (requestCode == this.requestCode && responseCode == RESULT_OK) {
			finishLogin(intent);
			openCitySelector();
		} else
			super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed() {
		// On page 0, back opens the getting-started screen with CLEAR_TOP; on page 1 it returns to
		// page 0. super is not called, so back never simply closes this activity.
		if (viewPager.getCurrentItem() == 0){

			Intent gettingStartedIntent = new Intent(AuthenticatorActivity.this, GettingStartedYellowActivity.class);
			gettingStartedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(gettingStartedIntent);
			overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		} else
			goToPreviousPage();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, which is why this comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authenticator);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		SpannableString title = new SpannableString("Get Started");
		title.setSpan(new CustomTypeFace(this, "Roboto-Regular.ttf"), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(title);

		facebook = SimpleFacebook.getInstance(this);

		accountManager = AccountManager.get(this.getApplicationContext());

		// The account type never changes.
		accountType = "com.galveto.yellow";
		getIntent().getStringExtra(ARG_ACCOUNT_NAME);
		// The auth type given by the caller decides which token type finishLogin stores; "Full
		// access" is used when none is given.
		authType = getIntent().getStringExtra(ARG_AUTH_TYPE);
		if (this.authType == null)
			this.authType = "Full access";

		sessionManager = new SessionManager(this.getApplicationContext());

		/*
		 * The user's current location, passed in by the caller.
		 */
		final Bundle extras = getIntent().getExtras();
		// The coordinates stay at 0 when there are no extras, and Bundle.getDouble also returns
		// 0.0 for a missing key.
		double userCurrentLat = 0;
		double userCurrentLng = 0;
		if (extras != null) {
			userCurrentLat = extras.getDouble("lat");
			userCurrentLng = extras.getDouble("lon");
		}
		location = new LatLng(userCurrentLat, userCurrentLng);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Starts the GCM id lookup early so the id is more likely ready when a task or Facebook
		// login reads it.
		checkGooglePlayServices();

		/*
		 * Google Analytics screen view.
		 */
		Tracker tracker = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);
		// The screen name is set for this one hit and then reset to null, so later hits on the
		// shared tracker are not tagged with it.
		tracker.setScreenName(tag);
		tracker.send(new HitBuilders.AppViewBuilder().build());
		tracker.setScreenName((String) null);

		setupViewPager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.activity_authenticator, menu);
		// Once this item is found, showProgress and hideProgress start to take effect.
		progressItem = menu.findItem(R.id.menu_progress);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button follows the same page rules as onBackPressed.
		case android.R.id.home:
			if (viewPager.getCurrentItem() == 0){

				Intent gettingStartedIntent = new Intent(AuthenticatorActivity.this, GettingStartedYellowActivity.class);
				gettingStartedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(gettingStartedIntent);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			} else
				goToPreviousPage();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fragments restored by the pager need this activity set again as their listener; a null
		// field means the page has not been built yet.
		if (loginSelectionFragment != null) {
			loginSelectionFragment.setInteractionListener(this);
		}

		if (loginWithEmailFragment != null) {
			loginWithEmailFragment.setInteractionListener(this);
		}

		try {
			JSONObject properties = new JSONObject();
			// A JSONException while building the Mixpanel properties is rethrown as a
			// RuntimeException, which ends onResume with a crash.
			properties.put("first viewed on", Utility.getCurrentDate());
			YellowApplication.mixpanel.registerSuperProperties(properties);
		} catch (final JSONException e) {
			throw new RuntimeException("Could not encode hour first viewed as JSON");
		}

		try {
			JSONObject properties = new JSONObject();
			properties.put("hour of the day", Utility.getCurrentHour());
			properties.put("view", this.getClass().getSimpleName());
			YellowApplication.mixpanel.track("App Resumed", properties);
		} catch (final JSONException e) {
			throw new RuntimeException("Could not encode hour of the day in JSON");
		}
		YellowApplication.mixpanel.getPeople().showSurveyIfAvailable(this);
		YellowApplication.mixpanel.getPeople().showNotificationIfAvailable(this);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The latest instance of each of the four tasks is handed to Utility.cancelTask when the
		// activity stops; a field is null if that task was never started.
		Utility.cancelTask(loginTask);
		Utility.cancelTask(registerTask);
		Utility.cancelTask(requestPasswordTask);
		Utility.cancelTask(resetPasswordTask);
	}

}
