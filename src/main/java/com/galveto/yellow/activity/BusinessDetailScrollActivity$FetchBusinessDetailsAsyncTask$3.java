package com.galveto.yellow.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.net.request.RequestFavourite;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toggles the favourite state on the server. The dialog is built in the constructor, so the task
 * must be created on the UI thread.
 */
class BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$3 extends AsyncTask<Void,Void,Void>{
    ProgressDialog progressDialog;
    final FetchBusinessDetailsAsyncTask task;

    /**
     * Runs off the main thread. isFavourite is flipped before the post, and flipped back when the
     * post fails or the server does not answer success.
     */
    protected Void updateFavourite(Void... avoid) {
        RequestFavourite rf = new RequestFavourite(task.deviceId);
        // The favourite flag is toggled before the request is sent.
        rf.setUserId(task.userId).setWished(task.isFavourite = !task.isFavourite).setBusinessId(task.businessId);
        JSONObject answer = null;
        try {
            answer = rf.submitFavourite();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (answer == null || !"success".equals(answer.optString("status"))) {
            task.isFavourite = !task.isFavourite;
        }
        return null;
    }

    /**
     * Runs on the UI thread, where isFavourite holds the state the server stored. The button and
     * the analytics event both use it.
     */
    protected void onFavouriteUpdated(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        task.activity.favouriteButton.setSelected(task.isFavourite);
        YellowApplication.analytics.getPeople();
        JSONObject properties;
        try {
            properties= new JSONObject();
            properties.put("business_id", task.activity.business.getId());
            properties.put("business_name", task.activity.business.getName());
            properties.put("business_bool", task.isFavourite);
        } catch (JSONException e) {
            throw new RuntimeException(
                    "Cannot write Favorite Business as a super property");
        }
        YellowApplication.analytics.track("Favorite restaurant button clicked", properties);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return updateFavourite(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(Void result) {
        onFavouriteUpdated(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // isFavourite still holds the old value here, so true means this run removes the
        // favourite. The constructor's message covers adding.
        if (task.isFavourite) {
            progressDialog.setMessage("Removing from favorites...");
        }
        progressDialog.show();
    }

    BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$3(FetchBusinessDetailsAsyncTask fetchbusinessdetailsasynctask) {
        task = fetchbusinessdetailsasynctask;
        progressDialog = task.activity.createProgressDialog("Adding to favorites..");
    }
}
