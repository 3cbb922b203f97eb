package com.galveto.yellow.activity;

import android.os.AsyncTask;

import com.galveto.yellow.net.request.RequestCheckin;
import com.galveto.yellow.util.AppLog;

import java.io.IOException;

import org.json.JSONException;

/**
 * Reports a published Facebook check-in to the server with the post id from the publish callback.
 * Failures are only logged, and the result is ignored.
 */
class BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1$1 extends AsyncTask<Object, Object, Object> {
    final BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1 listener;
    final String postId;

    @Override
    protected Object doInBackground(Object... objs) {
        String fid = listener.task.activity.getFacebookId();
        RequestCheckin checkin = new RequestCheckin(listener.task.userId, fid, listener.task.businessId, postId);
        checkin.setRequestCode(301);
        // deviceId holds the value fetchBusinessDetails got from SyncUtils.fetchAuthToken.
        checkin.setAuthToken(listener.task.deviceId);
        // Tracked on this background thread before the post, so it is counted even when the post
        // fails.
        listener.task.activity.trackCheckIn();
        try {
            AppLog.log((new StringBuilder()).append("CHECKIN JSON: ").append(checkin.post()).toString());
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        // The check-in is sent, so the progress the publish listener showed ends.
        listener.progressDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancelled by onStop: the progress ends all the same.
        listener.progressDialog.dismiss();
    }

    BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1$1(BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1 publishListener, String s) {
        listener = publishListener;
        postId = s;
    }
}
