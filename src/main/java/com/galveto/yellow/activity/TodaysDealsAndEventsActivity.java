/*
 * Shows today's deals and today's events as two swipeable tabs. onCreate installs the toolbar as
 * the action bar, hides it, and connects a TodaysPagerAdapter to the pager and the tab indicator.
 * The adapter builds a PromosAndDealsFragment for tab 0 and an EventsListingsFragments for tab 1,
 * and gives both the activity's args bundle with ISTODAY set to true. Back and up both leave the
 * screen, each with its own transition.
 */
package com.galveto.yellow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.TabPageIndicator;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.fragment.EventsListingsFragments;
import com.galveto.yellow.fragment.PromosAndDealsFragment;
import com.galveto.yellow.ui.customwidgets.CustomTypeFace;

public class TodaysDealsAndEventsActivity extends ActionBarActivity {

    /**
     * The order matches getItem, with index 0 for deals and index 1 for events, and the array
     * length is the page count.
     */
    static final String[] tabTitles = new String[]{"Today's Deals", "Today's Events"};
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Toolbar topToolbar;
    /**
     * One bundle is shared by both tab fragments. It must exist before the pager asks the adapter
     * for pages, so it is created before setAdapter.
     */
    Bundle args;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.not_move, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_deals_and_events);

        topToolbar = (Toolbar) findViewById(R.id.top_toolbar);
        // The layout's toolbar becomes the support action bar before any getSupportActionBar call.
        // Further down the bar is hidden, so its title and up settings take effect only if it is
        // shown again.
        setSupportActionBar(topToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        supportInvalidateOptionsMenu();

        final SpannableString actionBarTitle = new SpannableString(getString(R.string.title_activity_todays_deal_and_events));
        actionBarTitle.setSpan(new CustomTypeFace(TodaysDealsAndEventsActivity.this, "Roboto-Regular.ttf"), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(actionBarTitle);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();

        pagerAdapter = new TodaysPagerAdapter(TodaysDealsAndEventsActivity.this, this.getSupportFragmentManager());
        args = new Bundle();
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator tabIndicator = (TabPageIndicator) findViewById(R.id.titles);
        tabIndicator.setViewPager(viewPager);
        // Opens on the deals tab.
        viewPager.setCurrentItem(0);

        // Get tracker.
        Tracker t = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("TodaysDealsAndEvents Activity");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // This screen name value will persist in subsequent screen views, until set to something else.
        t.setScreenName((String) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                System.out.println("top home clicked.");
                // Up starts HomeActivity with CLEAR_TOP and also finishes this screen, so this
                // screen closes even when HomeActivity was not below it in the task.
                Intent upIntent = new Intent(this, HomeActivity.class);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    static class TodaysPagerAdapter extends FragmentPagerAdapter {

        final TodaysDealsAndEventsActivity activity;

        public TodaysPagerAdapter(TodaysDealsAndEventsActivity activity, FragmentManager fm) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the array; for example, position 1 gives
            // TODAY'S EVENTS, uppercased with the default locale.
            return tabTitles[position % tabTitles.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                PromosAndDealsFragment todaysDeals = new PromosAndDealsFragment();
                fragment = todaysDeals;
                activity.args.putBoolean("ISTODAY", true);
                todaysDeals.setArguments(activity.args);
            } else if (position == 1) {
                EventsListingsFragments todaysEvents = new EventsListingsFragments();
                fragment = todaysEvents;
                activity.args.putBoolean("ISTODAY", true);
                todaysEvents.setArguments(activity.args);
            }
            return fragment;
        }
    }
}
