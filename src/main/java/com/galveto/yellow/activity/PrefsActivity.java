/*
 * Shows the settings screen. onCreate inflates the settings layout, installs the toolbar as the
 * action bar with an up arrow and a title drawn in a custom typeface, checks that Google Play
 * services are usable, reports one screen view to the app's analytics tracker and obtains the
 * SimpleFacebook instance. That instance is the only state shared between methods:
 * onActivityResult hands each returned result to it before the default handling runs. The back key
 * returns RESULT_OK with a "result" extra, while the toolbar home button starts HomeActivity with
 * clear-top.
 */
package com.galveto.yellow.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sromku.simple.fb.SimpleFacebook;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.ui.customwidgets.CustomTypeFace;
import com.galveto.yellow.util.AppLog;

public class PrefsActivity extends ActionBarActivity{
    /**
     * Obtained once in onCreate and reused by onActivityResult so the Facebook library sees
     * results of screens it started.
     */
    private SimpleFacebook simpleFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_settings);

        Toolbar toolbar = (Toolbar)findViewById(R.id.navbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString title = new SpannableString(getString(R.string.msg_settings_label));
        // The span runs from 0 to title.length(), so the whole title uses the custom typeface;
        // exclusive-exclusive means text inserted at either end would not take it on.
        title.setSpan(new CustomTypeFace(this, "Roboto-Regular.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);


        // On an unrecoverable error this calls finish(), but onCreate still goes on through the
        // tracker and SimpleFacebook lines below.
        checkPlayServices();
        Tracker t = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);

        // The screen name is set only around this one hit and cleared right after, so later hits
        // from the shared tracker do not carry this screen's name.
        t.setScreenName("Prefs/Settings Activity");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.setScreenName((String) null);

        simpleFacebook = SimpleFacebook.getInstance(this);

    }
    @Override
    public void onBackPressed() {
        // The result is set before the default back handling finishes the screen, since
        // finishing sends the result set so far.
        Intent data = new Intent();
        data.putExtra("result", "ok");
        setResult(RESULT_OK, data);
        super.onBackPressed();
        // Called after the back handling so the closing slide animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.ac_anim_slide_close_enter, R.anim.ac_anim_slide_close_exit);
        finish();
    }


    public void checkPlayServices() {

        // Returns ConnectionResult.SUCCESS when Play services are usable, otherwise an error code
        // that picks the branch below.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (errorCode != ConnectionResult.SUCCESS) {

            Toast.makeText(this, "Google Play Service Error " + errorCode, Toast.LENGTH_LONG).show();

            // For a recoverable error the screen stays open and shows the Play services dialog
            // that lets the user fix it; for any other error the screen closes itself.
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {

                // Get the error dialog from Google Play services
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                        this, 9000);
                errorDialog.show();

            } else {
                AppLog.log("This device is not supported.");
                finish();
            }

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SimpleFacebook gets the result first so its flows can complete; the superclass call then
        // passes the result on to fragments as usual.
        simpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                System.out.println("top home clicked.");
                Intent i = new Intent(this, HomeActivity.class);
                // With CLEAR_TOP, if HomeActivity is already in the task, the activities above it,
                // this one included, are finished instead of a second home screen being stacked on
                // top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.ac_anim_slide_close_enter, R.anim.ac_anim_slide_close_exit);
                break;
        }

        // The home case breaks to here as well, so the superclass still sees every item.
        return super.onOptionsItemSelected(item);
    }




}
