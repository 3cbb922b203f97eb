/*
 * Shows a list of reviews under a toolbar, and uses intent extras to choose between one business's
 * reviews and one user's reviews. readArguments must run first in onCreate because the title and
 * showFragment both read the mode, business and page it stores. The chosen fragment replaces
 * whatever the review container holds, and the toolbar's home button acts like the back key.
 */
package com.galveto.yellow.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galveto.yellow.R;
import com.galveto.yellow.fragment.BusinessReviewsFragment;
import com.galveto.yellow.fragment.UserReviewsFragment;
import com.galveto.yellow.model.dto.BusinessDTO;

public class ReviewsActivity extends ActionBarActivity {

    /**
     * 1 selects business reviews and 0 user reviews; read from the "Mode" extra, which getInt
     * reads as 0 when absent.
     */
    private int mode;
    /**
     * Passed on to BusinessReviewsFragment; user mode does not read it.
     */
    private int page;
    private BusinessDTO business;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        setContentView(R.layout.ly_activity_reviews);

        Toolbar toolbar = (Toolbar) findViewById(R.id.navbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        if(mode == 1){
            // In mode 1 the "BUSINESS" extra must be present; for example a business named Cafe
            // gives the title "Cafe - Reviews".
            actionBar.setTitle(business.getName() + " - Reviews");
        }else{
            actionBar.setTitle("Reviews");
        }

        showFragment();

    }

    private void showFragment() {
        Fragment fragment = null;
        // mode 1 shows a business's reviews, mode 0 a user's reviews
        if(mode == 1)
        {
            fragment = BusinessReviewsFragment.newInstance(business, this.page, false);
        }
        if(mode == 0)
        {
            // User mode reads the "UserID" extra directly rather than a field stored by
            // readArguments.
            fragment = UserReviewsFragment.newInstance(getIntent().getExtras().getString("UserID"));
        }

        // Each onCreate, including one after a configuration change, puts a new fragment into the
        // container in place of the old one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reviewContainer, fragment)
                .commit();
    }

    private void readArguments() {
        Bundle bundle = getIntent().getExtras();
        this.page = bundle.getInt("PAGE");
        this.business = bundle.getParcelable("BUSINESS");
        this.mode = bundle.getInt("Mode");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
