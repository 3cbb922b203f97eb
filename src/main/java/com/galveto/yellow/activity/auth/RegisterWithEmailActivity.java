/*
 * Runs the sign-up flow on top of the e-mail form fragment. Choosing "Registration" starts a
 * RegisterTask, which reads the form, builds a UserDTO with the stored position, registration id
 * and app version, and registers it. On success it asks for an access token and builds the result
 * Intent. Back on the UI thread, onPostExecute replaces the stored session, records the sign-in
 * and finishes with that Intent. The task shares registerFragment and progressDialog with the
 * activity, and passes its outcome through its message and userData fields. onStop cancels any
 * task still running.
 */
package com.galveto.yellow.activity.auth;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.galveto.yellow.R;
import com.galveto.yellow.fragment.LoginWithEmailFragment;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.UserDTO;
import com.galveto.yellow.net.GcmOps;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.GoogleAnalyticsUtil;
import com.galveto.yellow.util.SecurityUtility;
import com.galveto.yellow.util.Utility;

import org.json.JSONObject;

/**
 * The sign-up screen AuthenticatorActivity starts for result. It shows the e-mail form in its
 * sign-up state, registers the user, fetches an auth token and returns RESULT_OK with the extras
 * AuthenticatorActivity.finishLogin reads: account name and type, auth token and the encrypted
 * password.
 */
public class RegisterWithEmailActivity extends ActionBarActivity
        implements LoginWithEmailFragment.FragmentInteractionListener {

    /**
     * The same string is sent with the token request and returned as KEY_ACCOUNT_TYPE, so the
     * token and the account type agree.
     */
    private final String accountType = "com.galveto.yellow";

    private LoginWithEmailFragment registerFragment;
    /**
     * Stays null until the first tap. It is kept so that a second tap is ignored while a task
     * runs, and so that onStop can cancel it.
     */
    private RegisterTask registerTask;
    /**
     * Created once in onCreate and not cancelable by the user. onPreExecute shows it;
     * onPostExecute or onCancelled dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_with_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_register);

        // After a recreate the fragment manager has already restored the fragment, so it is looked
        // up first. Adding a new one every time would stack a second form in the container.
        registerFragment = (LoginWithEmailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (registerFragment == null) {
            registerFragment = LoginWithEmailFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, registerFragment).commit();
        }
        // Set on every create, because a restored fragment does not keep the listener given to
        // newInstance.
        registerFragment.setInteractionListener(this);
        // On a first create the fragment's views do not exist yet, so this only records the state.
        // The fragment applies it in onViewCreated.
        registerFragment.showSignupForm();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_register));
        progressDialog.setCancelable(false);
    }

    @Override
    public void onLoginOptionSelected(String option, View view) {
        // The sign-up form sends only "Registration".
        if ("Registration".equals(option) && !Utility.isTaskRunning(registerTask)) {
            // Without a network no task starts. The message stays in the fragment's status line
            // until the next tap hides it.
            if (Utility.isNetworkConnected(this)) {
                registerTask = new RegisterTask();
                Utility.executeTaskWithoutArgs(registerTask);
            } else {
                registerFragment.showError(getString(R.string.no_internet));
                registerFragment.setProgressVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // No setResult is called here, so the activity that started this screen gets
            // RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling means onCancelled runs instead of onPostExecute. No session is written and no
        // result is set for a registration cut off this way.
        Utility.cancelTask(registerTask);
    }

    /**
     * Registers the user entered in the form the way AuthenticatorActivity's RegisterAsyncTask
     * does, then requests the auth token as its LoginAsyncTask does.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Intent> {
        /**
         * Written in doInBackground on every failure path and shown by onPostExecute when the
         * result is null.
         */
        private String message;
        /**
         * Set only after the token arrives, so it is non-null exactly when doInBackground returns
         * an Intent.
         */
        private JSONObject userData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Intent doInBackground(Void... params) {
            // The e-mail is trimmed by the fragment; the password is taken as typed, spaces
            // included.
            String email = registerFragment.getEmail();
            // This one value is sent with the registration, used for the token request and
            // returned as PARAM_USER_PASS.
            String encryptedPassword = SecurityUtility.md5(registerFragment.getPassword());

            UserDTO userDto = new UserDTO();
            userDto.setFirstName(registerFragment.getFirstName());
            userDto.setLastName(registerFragment.getLastName());
            userDto.setEmail(email);
            userDto.setEncryptedPassword(encryptedPassword);
            // The same stored position and defaults as RegisterAsyncTask.
            double userCurrentLat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
            double userCurrentLon = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
            // The position is sent as text; for example, Double.toString(85.31188) gives
            // "85.31188".
            userDto.setUsersCurrentLat(Double.toString(userCurrentLat));
            userDto.setUsersCurrentLon(Double.toString(userCurrentLon));
            userDto.setRegid(new GcmOps(RegisterWithEmailActivity.this).getRegistrationId());
            userDto.setAppVersion(Utility.getAppVersionName(RegisterWithEmailActivity.this));

            try {
                JSONObject response = UserFunctions.register(userDto, "Full access");
                // A null response or one without "status" is treated as a transport failure and
                // reported as a connection problem.
                if (response == null || !response.has("status")) {
                    message = "Please check your connection and try again.";
                    return null;
                }
                AppLog.log("JSON all: " + response.toString());
                // Any status other than "success", in any letter case, fails with the server's
                // "message", or with the fallback text when the response has none.
                if (!response.getString("status").equalsIgnoreCase("success")) {
                    message = response.optString("message", "Unknown error during registration, please try again.");
                    return null;
                }
                // "data" may be an object or a JSON-encoded string, as the login task reads it.
                JSONObject jsonData = new JSONObject(response.getString("data"));
                // The token is requested only after registration succeeded and "data" parsed. A
                // malformed "data" throws into the catch before this call.
                String authToken = UserFunctions.requestAccessToken(email, encryptedPassword, accountType);
                if (authToken == null) {
                    message = "Problem fetching authToken.";
                    return null;
                }

                userData = jsonData;

                // These four extras are what the calling activity reads to create the account.
                Intent result = new Intent();
                result.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                result.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
                result.putExtra(AuthenticatorActivity.PARAM_USER_PASS, encryptedPassword);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                message = "Please check your connection and try again.";
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null) {
                // The profile is stored as RegisterAsyncTask and LoginAsyncTask store it.
                String id = userData.optString("id");
                // Any earlier session is cleared before the new user's names, e-mail and id are
                // stored. optString gives "" for any key that is missing.
                SessionManager sessionManager = new SessionManager(getApplicationContext());
                sessionManager.clearSession();
                sessionManager.createLoginSession(userData.optString("firstname"),
                        userData.optString("lastname"), userData.optString("email"), id);
                // Sign-in is tracked only when the server's data carried an id.
                if (!id.isEmpty()) {
                    GoogleAnalyticsUtil.trackSignIn(getApplicationContext(), id);
                }
                setResult(RESULT_OK, result);
                finish();
            } else {
                // The screen stays open with the form as filled, so the user can correct it and
                // submit again.
                registerFragment.showError(message);
                registerFragment.setProgressVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute does not run after a cancel, so the dialog is dismissed here instead.
            progressDialog.dismiss();
        }
    }
}
