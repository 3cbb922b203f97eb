/*
 * Shows one special dish on a screen with a sliding-up panel. onCreate reads the dish name,
 * description, business name and id from the intent extras, fills the views, and starts
 * SpecialDishDetailsAsyncTask. That task looks up the dish and its business in the local
 * datasources on a worker thread, stores both on the activity, and then sets the price, the image
 * and the more-info button. panelState is written by the panel listener and by onBackPressed,
 * which uses it to step the panel down before leaving. The share action is built from the names in
 * the extras, and the more-info button opens the business screen once the task has stored the
 * business.
 */
package com.galveto.yellow.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.datasource.SpecialDishDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.ui.customwidgets.CustomTypeFace;
import com.galveto.yellow.ui.widget.TouchImageView;
import com.galveto.yellow.util.AppLog;

public class SpecialDishDetailsActivity extends ActionBarActivity implements View.OnClickListener {

    private TextView descriptionView;
    private TextView titleView;
    private TextView businessNameView;
    /**
     * Boxed, so it stays null when the intent carries no extras; when extras exist but lack the
     * specialDishId key, Bundle.getLong gives 0.
     */
    Long specialDishId;
    private DisplayImageOptions imageOptions;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private String dishDescription;
    private String dishName;
    private String businessName;
    TextView priceView;
    TouchImageView dishImage;
    /**
     * Written by the background task and read by showDetails and onClick; business stays null
     * until the task has found the place.
     */
    SpecialDishDTO specialDish = null;
    BusinessDTO business = null;
    Button moreInfoButton;

    private ShareActionProvider shareProvider;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Set by the panel listener callbacks and stepped down one level by onBackPressed.
     */
    int panelState = 0;// 0 - collapsed, 1 - anchored, 2 - expanded

    // Builds the intent offered by the share action
    private Intent createShareIntent() {
        // Subject and body are both built from dishName and businessName as read from the extras
        // in onCreate.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "EVENT in YELLOW:" + dishName + " at " + businessName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "EVENT in YELLOW:" + dishName + " at " + businessName + ". YELLOW, discover nearby restaurants, deals & events http://appsite.example");

        return shareIntent;
    }

    @Override
    public void onBackPressed() {
        // Back steps the panel down one state at a time: expanded becomes 1, anchored becomes 0,
        // and only a collapsed panel leaves the screen. Example: starting expanded, two presses
        // collapse the panel and the third closes the activity. The listener callbacks may set
        // panelState again as the panel settles.
        boolean panelExpanded = panelState == 2;
        boolean panelAnchored = panelState == 1;

        if (panelExpanded) {
            slidingPanel.collapsePane();
            panelState = 1;
        } else if (panelAnchored) {
            slidingPanel.collapsePane();
            panelState = 0;
        } else if (panelState == 0) {
            super.onBackPressed();
            // The screen underneath uses not_move while this one slides down out of view.
            overridePendingTransition(R.anim.not_move, R.anim.slide_out_down);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay mode must be requested before super.onCreate and setContentView, because window
        // features cannot be requested once content is added; it lets the layout draw under the
        // action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_background));
        getSupportActionBar().setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_background));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_dish_details);

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingPanel.setShadowDrawable(getResources().getDrawable(R.drawable.slideup_layout_shadow));
        // When anchored, the panel stops at 30% of its slide range, and onPanelAnchored records
        // that as state 1.
        slidingPanel.setAnchorPoint(0.30f);

        slidingPanel.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // slideOffset runs from 0 to 1 while the panel is dragged or settles

                AppLog.log("onPanelSlide, offset " + slideOffset);
                // 0.2 splits the slide range into two sides. Each branch acts only when isShowing()
                // disagrees with that side, so repeated slide events do not call it again.
                if (slideOffset < 0.2) {
                    if (getSupportActionBar().isShowing()) {
                        getSupportActionBar().hide();
                    }
                } else {
                    if (!getSupportActionBar().isShowing()) {
                        getSupportActionBar().show();
                    }
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
                AppLog.log("onPanelExpanded");
                panelState = 2;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                AppLog.log("onPanelCollapsed");
                panelState = 0;
            }

            @Override
            public void onPanelAnchored(View panel) {
                AppLog.log("onPanelAnchored");
                panelState = 1;
            }
        });

        // This replaces the transparent background set at the start of onCreate with the status
        // bar drawable.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.statusbar_background));

        final SpannableString actionBarTitle = new SpannableString(getString(R.string.title_activity_event_details));
        // The span runs from 0 to the full title length, so CustomTypeFace with Roboto-Regular.ttf
        // covers the whole title.
        actionBarTitle.setSpan(new CustomTypeFace(SpecialDishDetailsActivity.this, "Roboto-Regular.ttf"), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(actionBarTitle);
        descriptionView = (TextView) findViewById(R.id.special_dish_description);
        priceView = (TextView) findViewById(R.id.special_dish_price);
        dishImage = (TouchImageView) findViewById(R.id.special_dish_image);
        moreInfoButton = (Button) findViewById(R.id.more_biz_info_button);
        titleView = (TextView) findViewById(R.id.dish_title);
        businessNameView = (TextView) findViewById(R.id.biz_Name);

        moreInfoButton.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            specialDishId = extras.getLong("specialDishId");
            dishName = extras.getString("specialDishName");
            dishDescription = extras.getString("specialDishDescription");
            businessName = extras.getString("businessName");

            // Once extras exist, the custom title set above is cleared, and the dish title view
            // names the screen instead.
            actionBar.setTitle("");

            // A null or empty dish name falls back to a fixed label; a null or empty business name
            // leaves that view empty.
            if (dishName != null && !dishName.equalsIgnoreCase("")) {
                titleView.setText(dishName);
            } else {
                titleView.setText("YELLOW Special Dish");
            }

            if (businessName != null && !businessName.equalsIgnoreCase("")) {
                businessNameView.setText(businessName);
            } else {
                businessNameView.setText("");
            }
        }
        // This runs whether or not extras came, so dishDescription is null when there were none.
        descriptionView.setText(dishDescription);

        // Missing image URIs show no_image_icon, and loaded images are cached on disk and scaled
        // with EXACTLY.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image_icon)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // The empty String[] passes through execute's varargs as the params array itself, so the
        // String[] cast in doInBackground holds. The task reads specialDishId, which must already
        // be set from the extras above.
        new SpecialDishDetailsAsyncTask(this).execute(new String[0]);

        // Get tracker.
        Tracker t = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("SpecialDish Details Activity");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        // This screen name value will persist in subsequent screen views, until set to something else.
        t.setScreenName((String) null);


    }

    /**
     * Static and holding the activity explicitly. doInBackground calls loadSpecialDish on a worker
     * thread, and onPostExecute passes the result to showDetails on the main thread.
     */
    public static class SpecialDishDetailsAsyncTask extends AsyncTask {

        final SpecialDishDetailsActivity activity;

        public SpecialDishDetailsAsyncTask(SpecialDishDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Writes specialDish and then business onto the activity, so showDetails can read both.
         * Each lookup has its own try. If the dish lookup throws or finds nothing, specialDish
         * stays null, getBusinessId then throws inside the second try, business stays null, and
         * the button is hidden.
         */
        protected SpecialDishDTO loadSpecialDish(String... params) {
            SpecialDishDatasource specialDishDatasource = new SpecialDishDatasource(activity.getApplicationContext());
            try {
                activity.specialDish = specialDishDatasource.getById(activity.specialDishId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            BusinessDatasource bizDataSource = new BusinessDatasource(activity.getApplicationContext());
            try {
                activity.business = bizDataSource.getById(Long.valueOf(activity.specialDish.getBusinessId()));
            } catch (Exception e) {

            }

            return activity.specialDish;
        }


        /**
         * Reads the business set by loadSpecialDish, null when the place is not stored. Price and
         * image are set only when present; otherwise the layout's content stays.
         */
        protected void showDetails(SpecialDishDTO specialDish) {
            super.onPostExecute(specialDish);
            // A place not in the local store has no details screen to open.
            if (activity.business != null) {
                activity.moreInfoButton.setText("More info about " + activity.business.getName());
            } else {
                activity.moreInfoButton.setVisibility(View.GONE);
            }

            // A dish not in the local store keeps what the extras and the layout show.
            if (specialDish != null && specialDish.getPrice() != null) {
                activity.priceView.setText(specialDish.getPrice());
            }
            if (specialDish != null && specialDish.getImagePath() != null) {

                // The server base comes from shared preferences, with the fixed admin host as the
                // fallback. imagePath is appended unchanged, so it must supply its own separating
                // slash.
                String baseUrl = SharedPreferencesHelper.getString("base_url", "http://admin.appsite.example");
                AppLog.log("SpecialDish Adapter baseUrl :: " + baseUrl);

                activity.imageLoader.displayImage(baseUrl + specialDish.getImagePath(), activity.dishImage);
            } else {
                AppLog.log("coverImage is null");
            }


        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Casts the raw params back to String[] and returns the dish, which may be null, as
            // the task result.
            return loadSpecialDish((String[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            // Runs on the main thread, where the activity's views may be changed.
            showDetails((SpecialDishDTO) data);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu_event_details, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.item_share);

        // Fetch and store ShareActionProvider
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Create the share intent and hand it to the provider
        Intent shareIntent = createShareIntent();
        // createShareIntent returns a new intent on every call, so the provider gets one each time
        // the menu is built.
        if (shareIntent != null) {
            shareProvider.setShareIntent(shareIntent);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                System.out.println("top home clicked.");
                // Up starts HomeActivity with CLEAR_TOP, so if HomeActivity is already in the
                // task, the activities above it, this one included, are closed. The call then
                // still falls through to the superclass.
                Intent upIntent = new Intent(this, HomeActivity.class);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // The loader is the shared instance from getInstance, so stopping it halts its pending
        // loads for every screen, not just this dish image.
        imageLoader.stop();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.more_biz_info_button:
                // Until the background task has found the place there is nothing to open.
                if (business == null) {
                    break;
                }
                Intent in = new Intent(this.getApplicationContext(), BusinessDetailScrollActivity.class);
                // business is the one the background task stored on this activity; the details
                // screen reads it whole.
                in.putExtra("business", business);
                // The same place is also split into separate id, name, address and coordinate
                // extras for the receiving screen.
                in.putExtra("businessId", business.getId());
                in.putExtra("businessName", business.getName());
                in.putExtra("address1", business.getAddress1());
                in.putExtra("address2", business.getAddress2());
                in.putExtra("latitude", business.getLat());
                in.putExtra("longitude", business.getLon());
                startActivity(in);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;

        }
    }
}
