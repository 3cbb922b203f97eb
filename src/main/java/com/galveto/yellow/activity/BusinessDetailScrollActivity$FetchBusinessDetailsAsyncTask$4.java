package com.galveto.yellow.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.net.request.RequestBeenhere;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toggles the been-here state on the server. The dialog is built in the constructor, so the task
 * must be created on the UI thread.
 */
class BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$4 extends AsyncTask<Void,Void,Void>{
    ProgressDialog progressDialog;
    final FetchBusinessDetailsAsyncTask task;


    /**
     * Runs off the main thread. The flipped value is flipped back when the post fails or the
     * server does not answer success.
     */
    protected Void updateBeenHere(Void... avoid) {
        RequestBeenhere request = new RequestBeenhere(task.deviceId);
        // The been-here flag is toggled before the request is sent.
        request.setUserId(task.userId).setBeenHere(task.isBeenHere = !task.isBeenHere).setBusinessId(task.businessId);
        JSONObject answer = null;
        try {
            answer = request.submitBeenHere();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (answer == null || !"success".equals(answer.optString("status"))) {
            task.isBeenHere = !task.isBeenHere;
        }
        return null;
    }

    /**
     * Runs on the UI thread, where isBeenHere holds the state the server stored.
     */
    protected void onBeenHereUpdated(Void aVoid) {
        super.onPostExecute(aVoid);
        task.activity.beenHereButton.setSelected(task.isBeenHere);
        progressDialog.dismiss();
        JSONObject properties;
        try {
            properties = new JSONObject();
            properties.put("business_id", task.activity.business.getId());
            properties.put("business_name", task.activity.business.getName());
            properties.put("business_bool", task.isBeenHere);
        } catch (JSONException e) {
            throw new RuntimeException(
                    "Cannot write Been Here as a super property");
        }
        YellowApplication.analytics.track("Been Here button clicked", properties);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return updateBeenHere(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(Void result) {
        onBeenHereUpdated(result);
    }

    @Override
    protected void onPreExecute() {
        // isBeenHere still holds the old value here, so true means this run removes the entry.
        if (task.isBeenHere) {
            progressDialog.setMessage("Removing from beenhere list..");
        }
        progressDialog.show();
    }

    BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$4(FetchBusinessDetailsAsyncTask fetchbusinessdetailsasynctask) {
        task = fetchbusinessdetailsasynctask;
        progressDialog = task.activity.createProgressDialog("Adding to beenhere list..");
    }
}
