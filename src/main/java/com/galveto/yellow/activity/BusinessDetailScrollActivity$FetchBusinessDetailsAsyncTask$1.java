package com.galveto.yellow.activity;

import android.app.Activity;
import android.app.ProgressDialog;

import com.galveto.yellow.helperclasses.FacebookAction$BasePublishListener;
import com.galveto.yellow.util.Utility;

/**
 * Publish listener for a check-in. A successful post starts the server check-in task and stores it
 * in checkinTask so onStop can cancel it.
 */
class BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1 extends FacebookAction$BasePublishListener {
    final ProgressDialog progressDialog;
    final FetchBusinessDetailsAsyncTask task;

    @Override
    public void onThinking() {
        progressDialog.show();
    }

    @Override
    public void onComplete(Object s1) {
        // The result is cast to String; any other type throws ClassCastException.
        onPublishSuccess((String) s1);
    }

    @Override
    public void onPublishSuccess(String postId) {
        super.onPublishSuccess(postId);
        task.activity.checkinTask = new BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1$1(this, postId);
        Utility.executeTaskWithoutArgs(task.activity.checkinTask);
    }

    BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$1(FetchBusinessDetailsAsyncTask fetchbusinessdetailsasynctask, Activity activity, ProgressDialog dialog) {
        super(activity);
        task = fetchbusinessdetailsasynctask;
        progressDialog = dialog;
    }
}
