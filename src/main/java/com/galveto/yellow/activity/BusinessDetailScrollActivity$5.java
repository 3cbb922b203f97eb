package com.galveto.yellow.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.net.RatingsListener;
import com.galveto.yellow.net.request.RequestRatings;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a rating in the background behind a non-cancelable progress dialog. The dialog is built in
 * the constructor, so the task must be created on the UI thread.
 */
class BusinessDetailScrollActivity$5 extends AsyncTask<Void, Void, JSONObject> {
    final BusinessDetailScrollActivity activity;
    final RequestRatings request;
    ProgressDialog progressDialog;

    /**
     * Runs off the main thread. On success the response is returned and no listener is notified
     * here. On IOException or JSONException, the listener receives the request's own ratings and
     * null is returned.
     */
    protected JSONObject sendRating(Void... avoid) {
        String authToken = SyncUtils.fetchAuthToken(activity);
        request.setAuthToken(authToken);
        request.setBusinessId(String.valueOf(activity.business.getId()));
        String userId = SharedPreferencesManager.getUserId();
        request.setUserId(userId);
        AppLog.log("Attempting to post ratings now.");
        try {
            JSONObject response = request.submitRatings();
            AppLog.log((new StringBuilder()).append("RATINGS JSON:").append(response).toString());
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only reached when posting failed.
        RatingsListener rl = RatingsListener.getInstance();
        rl.notifyRatingsReceived(request.getRatings());
        return null;
    }

    /**
     * null means the post failed; only a real response triggers a full reload of the details.
     */
    protected void onRatingPosted(JSONObject response) {
        super.onPostExecute(response);
        progressDialog.dismiss();
        if (response != null) {
            activity.loadBusinessDetails();
        } else {
            Toast.makeText(activity, "Review posting failed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return sendRating(params);
    }

    /**
     * onStop cancels this task; dismissing here keeps the dialog from outliving it.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        onRatingPosted(response);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    BusinessDetailScrollActivity$5(BusinessDetailScrollActivity businessdetailscrollactivity, RequestRatings requestratings) {
        activity = businessdetailscrollactivity;
        request = requestratings;
        progressDialog = activity.createProgressDialog("Updating review..");
    }
}
