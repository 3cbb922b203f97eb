package com.galveto.yellow.activity;

import com.galveto.yellow.helperclasses.FacebookAction$BasePublishListener;

/**
 * Handed to publishWithPermission, which runs it. The Facebook id may be null when the business
 * URL field doesn't have exactly two parts.
 */
class BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$2 implements Runnable {
    final FetchBusinessDetailsAsyncTask task;
    final FacebookAction$BasePublishListener listener;

    @Override
    public void run() {
        task.activity.facebookAction.publishStatus(task.activity.getFacebookId(), listener);
    }

    BusinessDetailScrollActivity$FetchBusinessDetailsAsyncTask$2(FetchBusinessDetailsAsyncTask fetchbusinessdetailsasynctask, FacebookAction$BasePublishListener baselistener) {
        task = fetchbusinessdetailsasynctask;
        listener = baselistener;
    }
}
