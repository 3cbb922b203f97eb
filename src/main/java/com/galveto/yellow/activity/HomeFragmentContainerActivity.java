/*
 * Container screen that turns the launching intent's extras into one listing fragment. onCreate
 * reads "homeKey", sets up the toolbar and subtitle, and on a fresh start asks createFragment for
 * the matching fragment. createFragment in turn uses businessArguments to rename the business id
 * and convert it to a String. An unknown or missing key closes the screen instead of leaving an
 * empty container.
 */
package com.galveto.yellow.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galveto.yellow.R;
import com.galveto.yellow.fragment.BusinessListingFragment;
import com.galveto.yellow.fragment.EventsListingsFragments;
import com.galveto.yellow.fragment.PromosAndDealsFragment;
import com.galveto.yellow.util.AppLog;

/**
 * Hosts one listing fragment, chosen by the "homeKey" extra:
 * "discounts_for_one_business" shows the deals and "events_for_one_business" the events of the
 * business in "business_id"/"business_name"; "yellow_collection" shows the places of the
 * Parcelable "collection". The extras are handed on under the argument names the fragments read.
 */
public class HomeFragmentContainerActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Enables the Up arrow, which onOptionsItemSelected handles.
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle gives a null key, which createFragment treats as unknown. So
        // createFragment and businessArguments only read extras when a key matched, and in that
        // case the bundle is non-null.
        String homeKey = extras != null ? extras.getString("homeKey") : null;
        AppLog.log("HomeFragmentContainerActivity: homeKey " + homeKey);
        if (extras != null && extras.getString("business_name") != null) {
            // The fragments set the title; the business they list shows beneath it.
            getSupportActionBar().setSubtitle(extras.getString("business_name"));
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(homeKey, extras);
            if (fragment != null) {
                // The key is also the fragment tag, so the fragment can be found under the same
                // name that selected it.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container, fragment, homeKey)
                        .commit();
            } else {
                // No fragment matched, so the screen closes rather than staying empty.
                finish();
            }
        }
    }

    /**
     * @return the fragment for homeKey with its arguments, or null for an unknown key
     */
    private Fragment createFragment(String homeKey, Bundle extras) {
        // The constant is compared first, so a null key falls through to the null return without
        // throwing.
        if ("discounts_for_one_business".equals(homeKey)) {
            PromosAndDealsFragment dealsFragment = new PromosAndDealsFragment();
            dealsFragment.setArguments(businessArguments(extras));
            return dealsFragment;
        } else if ("events_for_one_business".equals(homeKey)) {
            EventsListingsFragments eventsFragment = new EventsListingsFragments();
            eventsFragment.setArguments(businessArguments(extras));
            return eventsFragment;
        } else if ("yellow_collection".equals(homeKey)) {
            // Type 7 is the collection listing; the fragment reads the collection from its
            // arguments.
            BusinessListingFragment collectionFragment = BusinessListingFragment.newInstance(7);
            // The Parcelable is passed on under the same key; if it is missing, null is stored.
            Parcelable collection = extras.getParcelable("collection");
            collectionFragment.getArguments().putParcelable("collection", collection);
            return collectionFragment;
        }
        return null;
    }

    /**
     * The senders put "business_id" as a Long; the listing fragments read "BUSINESS_ID" as a
     * String. A missing id leaves the argument out, so the list is not filtered.
     */
    private Bundle businessArguments(Bundle extras) {
        Bundle args = new Bundle();
        // Read as Object so that any boxed type works; for example a Long 42 becomes the String
        // "42".
        Object businessId = extras.get("business_id");
        if (businessId != null) {
            args.putString("BUSINESS_ID", String.valueOf(businessId));
        }
        return args;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back and returns to the screen that launched this one.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
