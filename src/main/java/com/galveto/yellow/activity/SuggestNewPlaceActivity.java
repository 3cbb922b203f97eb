/*
 * Suggestion form. submitSuggestion gathers the trimmed field texts and the stored coordinates
 * into a SuggestedBusinessDTO and starts SuggestBusinessAsyncTask. The task fetches an auth token
 * and sends the DTO in the background. Back on the main thread, onPostExecute re-enables the
 * button and either closes the screen on a "success" status or shows an error toast. The fields
 * hold the views found in onCreate, which must run before any submit.
 */
package com.galveto.yellow.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.SuggestedBusinessDTO;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for suggesting a place that is not listed yet. The suggestion is sent with the user's
 * current location; the screen closes once the server accepts it.
 */
public class SuggestNewPlaceActivity extends ActionBarActivity {

    EditText nameText;
    EditText locationText;
    EditText phoneText;
    EditText emailText;
    EditText websiteText;
    EditText facebookUrlText;
    EditText contactPersonText;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_new_place);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.suggest_title);

        nameText = (EditText) findViewById(R.id.etSuggestName);
        locationText = (EditText) findViewById(R.id.etSuggestLocation);
        phoneText = (EditText) findViewById(R.id.etSuggestPhone);
        emailText = (EditText) findViewById(R.id.etSuggestEmail);
        websiteText = (EditText) findViewById(R.id.etSuggestWebsite);
        facebookUrlText = (EditText) findViewById(R.id.etSuggestFacebookUrl);
        contactPersonText = (EditText) findViewById(R.id.etSuggestContactPerson);
        submitButton = (Button) findViewById(R.id.btnSubmitSuggestion);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSuggestion();
            }
        });
    }

    /**
     * Reads the form into a SuggestedBusinessDTO and sends it off the main thread. The button stays
     * disabled until the answer arrives.
     */
    void submitSuggestion() {
        SuggestedBusinessDTO suggestedBusiness = new SuggestedBusinessDTO();
        // Every value is trimmed, so a field that holds only spaces is sent as an empty string.
        suggestedBusiness.setName(nameText.getText().toString().trim());
        suggestedBusiness.setLocation(locationText.getText().toString().trim());
        suggestedBusiness.setPhone(phoneText.getText().toString().trim());
        suggestedBusiness.setEmail(emailText.getText().toString().trim());
        suggestedBusiness.setWebsite(websiteText.getText().toString().trim());
        suggestedBusiness.setFacebookUrl(facebookUrlText.getText().toString().trim());
        suggestedBusiness.setContactPerson(contactPersonText.getText().toString().trim());
        // The place is suggested where the user is now (same defaults as the listings).
        suggestedBusiness.setLatitude(String.valueOf(SharedPreferencesHelper.getDouble("users_current_lat", 27.700514)));
        // Both coordinates are sent as decimal strings, for example 12.5 becomes "12.5"; when no
        // position is stored, the fallback pair above is used.
        suggestedBusiness.setLongitude(String.valueOf(SharedPreferencesHelper.getDouble("users_current_lon", 85.31188)));

        // Disabling the button before the task starts stops a second tap from sending the same
        // suggestion while the first is in flight.
        submitButton.setEnabled(false);
        Utility.executeTaskWithoutArgs(new SuggestBusinessAsyncTask(suggestedBusiness));
    }

    class SuggestBusinessAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Built on the main thread and only read in the background, so later edits to the form do
         * not change the request in flight.
         */
        private final SuggestedBusinessDTO suggestedBusiness;

        SuggestBusinessAsyncTask(SuggestedBusinessDTO suggestedBusiness) {
            this.suggestedBusiness = suggestedBusiness;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // The token fetch and the request both block, which is why they run here rather
                // than in the click handler.
                String authToken = SyncUtils.fetchAuthToken(SuggestNewPlaceActivity.this);
                return new UserFunctions().suggestBusiness(suggestedBusiness, authToken);
            } catch (IOException e) {
                AppLog.log("Suggest a business failed: " + e);
            } catch (JSONException e) {
                AppLog.log("Suggest a business failed: " + e);
            }
            // Both failures are only logged; the null result tells onPostExecute to show the
            // generic failure text.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Re-enabled on every outcome, so a failed attempt can be retried.
            submitButton.setEnabled(true);
            // Only the exact status "success" counts; any other status, or none, is handled as a
            // failure.
            if (result != null && "success".equals(result.optString("status"))) {
                // The server's message is shown if it sent one; otherwise the local success text
                // is shown.
                Toast.makeText(SuggestNewPlaceActivity.this,
                        result.optString("message", getString(R.string.suggest_success)),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                String message = getString(R.string.suggest_failure);
                // On failure the server's message, if present, replaces the generic text; for
                // example {"status":"error","message":"Name required"} shows "Name required".
                if (result != null && result.has("message")) {
                    message = result.optString("message");
                }
                Toast.makeText(SuggestNewPlaceActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
