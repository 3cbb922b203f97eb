/*
 * Shows the about screen: a toolbar whose up arrow closes it, and a label with the app's version
 * name.
 */
package com.galveto.yellow.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.util.Utility;

/**
 * The about screen: the app's name, its version and a short text. Opened from the settings.
 */
public class AboutYellowActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_yellow);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // two lines must stay after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.prefs_about_title);

        TextView versionText = (TextView) findViewById(R.id.tvAboutVersion);
        versionText.setText("Version " + Utility.getAppVersionName(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes this screen, returning to whichever screen started it, instead
                // of going to a fixed parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
