/*
 * Simple message screen: the text that arrives in "noticeType" is shown as is, and both exits only
 * finish the activity. The static show helper is the shortcut for the no-network case. It fills
 * the extra from the same string resource that onCreate falls back to.
 */
package com.galveto.yellow.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.util.AppLog;

/**
 * Full-screen notice, for example "no network connection". The message comes in the String extra
 * "noticeType"; the button and the home button close the notice.
 */
public class NoticeDisplayerActivity extends ActionBarActivity {

    /**
     * Opens the no-network notice over the given activity.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, NoticeDisplayerActivity.class);
        // The extra carries display text rather than a code, so the notice shows this resource's
        // text directly.
        intent.putExtra("noticeType", activity.getString(R.string.notice_type_no_network));
        // Started from the given activity, which lies beneath the notice and reappears when the
        // notice is closed.
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_displayer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a notice type the general no-network notice is shown.
        String noticeType = getIntent().getStringExtra("noticeType");
        if (noticeType == null) {
            noticeType = getString(R.string.notice_type_no_network);
        }
        AppLog.log("NoticeDisplayerActivity: " + noticeType);
        ((TextView) findViewById(R.id.tvNotice)).setText(noticeType);

        Button backButton = (Button) findViewById(R.id.btnNoticeBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and the button act the same way: the notice is dismissed.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
