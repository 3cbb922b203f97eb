/*
 * Shows a feedback screen with two pages in a ViewPager, an ILoveYellowFragment page and a
 * WriteUsFragment page, switched by two buttons. onClick moves the pager to the chosen page and
 * leaves only the other button clickable; onCreate starts on page 0 with its button already
 * disabled. Opening the screen sends one screen-view hit to the app's analytics tracker. Leaving
 * through back or the toolbar home button returns RESULT_OK with a "result" extra and a closing
 * slide animation.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.fragment.ILoveYellowFragment;
import com.galveto.yellow.fragment.WriteUsFragment;
import com.galveto.yellow.ui.customwidgets.CustomTypeFace;
import com.galveto.yellow.util.AppLog;

public class SendFeedbackActivity extends ActionBarActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private Button loveButton;
    private Button writeUsButton;
    private RelativeLayout rootLayout;
    private FragmentManager fragmentManager;



    @Override
    public void onBackPressed ()
    {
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

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.sdViewPager);
        // FragmentPagerAdapter looks for a page's fragment in the manager first and calls getItem
        // only when it is not there yet.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Two pages, matching the two cases in getItem below.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch(position){
                    case 0:
                        fragment =  new ILoveYellowFragment();
                        break;
                    case 1:
                        fragment =  new WriteUsFragment();
                        break;
                }
                return fragment;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.loveBtn:
                AppLog.log("<3");
                // Passing true animates the scroll to the page instead of jumping.
                viewPager.setCurrentItem(0, true);
                // Disabling the current page's button and enabling the other leaves exactly one
                // button active; for example, after tapping write us only the love button can be
                // tapped.
                loveButton.setClickable(false);
                writeUsButton.setClickable(true);
                break;
            case R.id.writeBtn:
                AppLog.log("write us");
                viewPager.setCurrentItem(1, true);
                loveButton.setClickable(true);
                writeUsButton.setClickable(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_send_feedback);
        Toolbar toolbar = (Toolbar)findViewById(R.id.navbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableString title = new SpannableString(getString(R.string.msg_title_feedback));
        title.setSpan(new CustomTypeFace(this, "Roboto-Regular.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);


        loveButton = (Button)findViewById(R.id.loveBtn);
        writeUsButton = (Button)findViewById(R.id.writeBtn);
        loveButton.setOnClickListener(this);
        writeUsButton.setOnClickListener(this);
        rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);

        fragmentManager = getSupportFragmentManager();
        // Matches the pager's starting page 0: the love button starts disabled and write us
        // enabled.
        loveButton.setClickable(false);
        setupViewPager();

        Tracker t = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);
        // The screen name is set only for this hit and cleared afterwards, so later hits from the
        // shared tracker do not carry it.
        t.setScreenName("SendFeedback Activity");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.setScreenName((String) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed so the up arrow also returns RESULT_OK with the
                // closing animation.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
