/*
 * Introductory screen with a single button whose action depends on how the screen was opened: as a
 * tour it only closes, otherwise it reads the last stored coordinates and passes them to
 * SyncUtils.createAccount.
 */
package com.galveto.yellow.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.net.sync.SyncUtils;
import com.google.android.gms.maps.model.LatLng;

/**
 * First screen of a user who is not signed in: it introduces the app, and its button starts the
 * account flow. Opened from the settings with "type" = "APP_TOUR", it only shows the tour and the
 * button closes it.
 */
public class GettingStartedYellowActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getting_started);

        // Final so the click listener can read it; any other "type" extra, or none, means the
        // normal first-run flow.
        final boolean appTour = "APP_TOUR".equals(getIntent().getStringExtra("type"));
        Button getStarted = (Button) findViewById(R.id.btn_get_started);
        // Only the label changes for the tour; the click behaviour is switched inside the listener
        // below.
        if (appTour) {
            getStarted.setText("Done");
        }
        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appTour) {
                    finish();
                } else {
                    // The last known position travels to the sign-in screen.
                    LatLng location = new LatLng(SharedPreferencesHelper.getDouble("users_current_lat", 0.0),
                            SharedPreferencesHelper.getDouble("users_current_lon", 0.0));
                    // Coordinates that were never stored fall back to 0.0 each, so createAccount
                    // then receives the point (0, 0).
                    SyncUtils.createAccount(GettingStartedYellowActivity.this, location);
                }
            }
        });
    }
}
