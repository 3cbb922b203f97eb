package com.galveto.yellow.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.fragment.BusinessDetailsFoodMenuFragment;
import com.galveto.yellow.fragment.BusinessReviewsFragment;
import com.galveto.yellow.helperclasses.FacebookAction;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.net.RatingsListener;
import com.galveto.yellow.net.request.RequestRatings;
import com.galveto.yellow.util.Utility;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for the business passed in the "business" extra. The header, name, address and map
 * are bound at once from that object. FetchBusinessDetailsAsyncTask fills the remaining sections.
 * As the rater, it posts ratings from the rating dialog through onRatingsRequested.
 */
public class BusinessDetailScrollActivity extends FillGap2BaseActivity implements ObservableScrollViewCallbacks,
        RatingsListener.Rater {

    AlertDialog phoneDialog;
    FacebookAction facebookAction;
    TextView descriptionView;
    TextView amenitiesView;
    TextView cuisinesView;
    TextView operatingStateView;
    TextView operatingHoursView;
    TextView priceRangeView;
    TextView addressView;
    ImageView mapView;
    ImageView headerImage;
    View titleHeader;
    View rateAndReviewView;
    TextView communityRatingView;
    TextView ratingsCountView;
    View userReviewView;
    TextView userReviewEmptyView;
    View userReviewSection;

    TextView nameView;
    TextView checkinCountView;
    View callButton;
    View favouriteButton;
    View checkinButton;
    View beenHereButton;
    View rateButton;

    private ObservableScrollView scrollView;

    private float headerTranslation;
    private BusinessReviewsFragment reviewsFragment;
    private AsyncTask<Void, Void, JSONObject> ratingsTask;
    private boolean reviewsLoaded;

    final ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected int getLayoutId() {
        return 2130903066;
    }

    @Override
    protected Scrollable initScrollable() {
        return initScrollView();
    }

    /**
     * Reached through initScrollable, so the layout must already be inflated when it runs. This
     * activity receives the scroll callbacks.
     */
    protected ObservableScrollView initScrollView(){
        scrollView = (ObservableScrollView) findViewById(2131558514);
        scrollView.setScrollViewCallbacks(this);
        return scrollView;

    }

    AsyncTask checkinTask;
    AsyncTask<Void, Void, Void> beenHereTask;
    AsyncTask<Void, Void, Void> favouriteTask;
    FetchBusinessDetailsAsyncTask detailsTask;
    BusinessDetailsFoodMenuFragment foodMenuFragment;
    int imageIndex;
    Drawable placeholderDrawable;
    BusinessDTO business;
    String baseUrl;

    /**
     * Builds the number chooser used by the call button. Each entry of phones becomes one row, and
     * tapping a row places the call through BusinessDetailScrollActivity$1. bindPhone only calls
     * this with a non-empty array.
     */
    AlertDialog createPhoneDialog(String[] phones) {
        AlertDialog.Builder phoneBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View titleView = layoutInflater.inflate(2130903123, null);
        phoneBuilder.setCustomTitle(titleView);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        adapter.addAll(phones);
        phoneBuilder.setAdapter(adapter, new BusinessDetailScrollActivity$1(this, adapter));
        phoneBuilder.setNegativeButton("Cancel", new BusinessDetailScrollActivity$2(this));
        return phoneBuilder.create();
    }

    /**
     * Runs before the server answers, so business must already be read from the extra. nameView is
     * set here, before the injected address and map views are looked up again by id.
     */
    private void bindAddressAndMap() {
        nameView.setText(business.getName());
        addressView = (TextView) findViewById(2131558518);
        mapView = (ImageView) findViewById(2131558517);
        addressView.setText(business.getAddress1());
        String latitude = business.getLat();
        String longitude = business.getLon();
        loadMapImage(mapView, latitude, longitude);
    }

    private void loadMapImage(ImageView mapView, String latitude, String longitude) {
        ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The static map is requested once the view has been measured.
            viewTreeObserver.addOnGlobalLayoutListener(
                    new BusinessDetailScrollActivity$6(this, mapView, latitude, longitude));
        }

        // The click is wired whether or not the map image ever loads.
        mapView.setOnClickListener(new BusinessDetailScrollActivity$7(this));

    }

    /**
     * Opens the map screen for this business's latitude and longitude.
     */
    public void openMap() {
        String latitude = business.getLat();
        String longitude = business.getLon();
        // Only both coordinates being null blocks the map; a single null value is passed on to
        // MapDirectionActivity as it is.
        if (latitude == null && longitude == null) {
            Toast.makeText(getApplicationContext(), "No map location found for this place.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), MapDirectionActivity.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("businessName", business.getName());
            intent.putExtra("address1", business.getAddress1());
            intent.putExtra("address2", business.getAddress2());
            startActivity(intent);
        }
    }

    void showCheckinCount(int count){
        // A count of zero or less hides the label rather than showing "0 checkins here".
        if(count > 0){
            checkinCountView.setText(count + " checkins here");
        }else{
            checkinCountView.setVisibility(View.GONE);
        }
    }

    void setRateListeners(String userId, RatingsDTO ratings) {
        // The rate-and-review row and the rate button share one listener, so both open the same
        // dialog with the same user id and rating.
        BusinessDetailScrollActivity$3 listener = new BusinessDetailScrollActivity$3(this, userId, ratings);

        rateAndReviewView.setOnClickListener(listener);
        rateButton.setOnClickListener(listener);
    }

    /**
     * A bitmap already in the memory cache can be shown offline, so either condition is enough.
     */
    boolean isImageAvailable(String imageUrl) {
        return isImageCached(imageUrl) || isOnline();
    }

    private boolean isImageCached(String imageUrl) {
        // Any cached size variant of the URI counts as cached.
        return MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrl, imageLoader.getMemoryCache()).size() > 0;
    }

    final void showFoodMenu() {
        // foodMenuFragment is set only when a details response held a successful menu; otherwise
        // the container is hidden.
        if (foodMenuFragment != null) {
            findViewById(2131558521).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(2131558521, foodMenuFragment).commit();
        } else {
            findViewById(2131558521).setVisibility(View.GONE);
        }
    }

    /**
     * Back and outside taps can't close it, so every caller must dismiss it itself.
     */
    final ProgressDialog createProgressDialog(String message) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    final String getFacebookId() {
        String urlOnly = business.getFacebookUrl();
        // The Facebook URL field is a comma list. The id is taken only when it has exactly two
        // parts: "x,y" gives "y", while one or three parts give null.
        String[] facebookUrl = Utility.splitCommaList(urlOnly);
        String fid = null;
        if (facebookUrl != null && facebookUrl.length == 2) {
            fid = facebookUrl[1];
        }
        return fid;
    }

    private void bindTitle() {
        TextView title = ((TextView) findViewById(2131558481));
        title.setText(business.getName());
        // Tapping the header opens the image gallery.
        titleHeader.setOnClickListener(new BusinessDetailScrollActivity$4(this));
    }

    final boolean isOnline() {
        return Utility.isNetworkConnected(getApplicationContext());
    }

    private void initEmptyState() {
    }

    private void readBusinessExtra() {
        Bundle businessBundle = getIntent().getExtras();
        if (businessBundle != null) {
            business = (BusinessDTO) businessBundle.getParcelable("business");
        }
    }

    private void showHeaderImage() {
        // Random.nextInt throws IllegalArgumentException for a bound of 0, so a business without
        // images keeps the layout's header.
        String[] imageUrls = getImageUrls();
        if (imageUrls == null || imageUrls.length == 0) {
            return;
        }
        Random random = new Random();
        // imageIndex is kept so the gallery opens on the image shown in the header.
        imageIndex = random.nextInt(imageUrls.length);
        String imageUrl = baseUrl + imageUrls[imageIndex];
        imageLoader.displayImage(imageUrl, headerImage);
    }

    final String[] getImageUrls() {
        String businessImages = business.getImages();
        return Utility.splitCommaList(businessImages);
    }

    /**
     * Called from the check-in background thread in FetchBusinessDetailsAsyncTask$1$1; a JSON
     * encoding failure is rethrown as RuntimeException.
     */
    final void trackCheckIn() {
        try {
            JSONObject properties = new JSONObject();
            // Business Id property
            properties.put("business_id", business.getId());
            // Business Name property
            properties.put("business_name", business.getName());
            YellowApplication.analytics.track("CheckIn button clicked", properties);
        } catch (JSONException e) {
            throw new RuntimeException("Cannot write Checkin restaurant as a super property");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat (API 19), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        facebookAction = new FacebookAction(this);
        // Image paths in the business are relative; this base is prefixed to each of them.
        baseUrl = SharedPreferencesHelper.getString("base_url", "http://admin.listings.example");
        placeholderDrawable = getResources().getDrawable(2130837865);

        // Order matters: every later step dereferences business, and showHeaderImage needs baseUrl
        // set above.
        readBusinessExtra();
        showHeaderImage();
        bindAddressAndMap();
        initEmptyState();
        bindTitle();
        loadBusinessDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends queued analytics events before the screen goes away.
        YellowApplication.analytics.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rateAndReviewView != null) {
            rateAndReviewView.setClickable(true);
        }
        // A load restarts only when there is no task or onStop cancelled it; a task that simply
        // finished is not rerun.
        if (detailsTask == null || detailsTask.isCancelled()) {
            loadBusinessDetails();
        }
        // Record when this screen was first viewed
        try {
            JSONObject properties = new JSONObject();
            properties.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.analytics.registerSuperProperties(properties);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }
        // Track the resume with the hour of the day
        try {
            JSONObject properties = new JSONObject();
            properties.put("hour of the day", Utility.getCurrentHour());
            properties.put("view", this.getClass().getSimpleName());
            YellowApplication.analytics.track("App Resumed", properties);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }
        YellowApplication.analytics.getPeople().showSurveyIfAvailable(this);
        YellowApplication.analytics.getPeople().showNotificationIfAvailable(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling detailsTask here is what makes onResume start a fresh load.
        Utility.cancelTask(detailsTask);
        Utility.cancelTask(ratingsTask);
        Utility.cancelTask(beenHereTask);
        Utility.cancelTask(checkinTask);
    }

    /**
     * Each call creates a new details task and overwrites detailsTask; reviews are attached before
     * the fetch starts.
     */
    final void loadBusinessDetails() {
        loadReviews();
        detailsTask = new FetchBusinessDetailsAsyncTask(BusinessDetailScrollActivity.this);
        Utility.executeTaskWithoutArgs(detailsTask);
    }

    private void loadReviews() {
        if(reviewsLoaded){
            return;
        }
        reviewsFragment = (BusinessReviewsFragment)
                BusinessReviewsFragment.newInstance(business, true);
        // replace() swaps out any earlier reviews fragment in the container, so repeated loads
        // don't stack fragments.
        getSupportFragmentManager().beginTransaction().
                replace(2131558527, reviewsFragment).commit();
    }

    @Override
    public void onRatingChanged(float rating) {

    }

    /**
     * Once the header offset reaches headerHeight, the title header shrinks by the change in
     * half the translation. headerTranslation stores the last half value so only the difference is
     * applied. Example: translation 100 then 140 gives halves 50 and 70, so starting from 0 the
     * height drops by 50 and then by 20.
     */
    @Override
    protected void updateHeaderOnScroll(int translation, boolean shouldUpdateTranslation) {
        super.updateHeaderOnScroll(translation, shouldUpdateTranslation);
        int halfTranslation = translation / 2;
        if (calculateHeaderTranslation(translation) >= headerHeight) {
            ViewGroup.LayoutParams layoutParams = titleHeader.getLayoutParams();
            layoutParams.height = (int) (layoutParams.height - (halfTranslation - headerTranslation));
            titleHeader.setLayoutParams(layoutParams);
            headerTranslation = halfTranslation;
        }
    }

    /**
     * Called by the rating dialog. The post runs in BusinessDetailScrollActivity$5, which reloads
     * the details on success, and onStop cancels ratingsTask.
     */
    @Override
    public void onRatingsRequested(RequestRatings request) {
        ratingsTask = new BusinessDetailScrollActivity$5(this, request);
        Utility.executeTaskWithoutArgs(ratingsTask);
    }
}
