/*
 * Shows the details of one business passed in the launching intent under the "business" extra: a
 * randomly chosen header photo, name, address, a static map image, reviews and rating controls.
 * onCreate reads that business first, then binds the header, address, map and title, and finally
 * starts loading details; the binding steps read business. Scroll callbacks from the observable
 * scroll view feed updateHeaderOnScroll, which shrinks the title header. The nested static
 * listener and task classes hold the activity explicitly and reach its package-private fields for
 * the phone dialog, ratings dialog, gallery, map and rating posts. Background tasks are kept in
 * fields so onStop can cancel them and onResume can restart the details load.
 */
package com.galveto.yellow.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.fragment.BusinessDetailsFoodMenuFragment;
import com.galveto.yellow.fragment.BusinessReviewsFragment;
import com.galveto.yellow.fragment.ServiceRatingsDialogFragment;
import com.galveto.yellow.helperclasses.FacebookAction;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.net.RatingsListener;
import com.galveto.yellow.net.request.RequestRatings;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Rater so ServiceRatingsDialogFragment can hand a RequestRatings back through
 * onRatingsRequested; onRatingChanged is left empty.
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

    /**
     * Half of the last scroll translation applied to titleHeader's height; updateHeaderOnScroll
     * shrinks the header only by the change from this value.
     */
    private float headerTranslation;
    private BusinessReviewsFragment reviewsFragment;
    /**
     * Latest ratings post from onRatingsRequested; onStop passes it to Utility.cancelTask.
     */
    private AsyncTask<Void, Void, JSONObject> ratingsTask;
    /**
     * Guards loadReviews against replacing the reviews fragment again.
     */
    private boolean reviewsLoaded;

    /**
     * Universal Image Loader's process-wide instance, used for the header photo and for the
     * memory-cache check behind the gallery.
     */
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
        // The cast requires the view with this id to be an ObservableScrollView; any other view
        // type throws ClassCastException.
        scrollView = (ObservableScrollView) findViewById(2131558514);
        scrollView.setScrollViewCallbacks(this);
        return scrollView;

    }

    AsyncTask checkinTask;
    AsyncTask<Void, Void, Void> beenHereTask;
    AsyncTask<Void, Void, Void> favouriteTask;
    FetchBusinessDetailsAsyncTask detailsTask;
    BusinessDetailsFoodMenuFragment foodMenuFragment;
    /**
     * Index into getImageUrls() of the header photo chosen by showHeaderImage; the gallery opens
     * at this same position. It stays 0 when no photo was chosen.
     */
    int imageIndex;
    Drawable placeholderDrawable;
    BusinessDTO business;
    /**
     * Prefix read from preferences in onCreate and joined by plain concatenation to each image
     * path from getImageUrls.
     */
    String baseUrl;

    /**
     * Builds the number chooser used by the call button. Each entry of phones becomes one row, and
     * tapping a row places the call through DialNumberListener. bindPhone only calls
     * this with a non-empty array.
     */
    AlertDialog createPhoneDialog(String[] phones) {
        AlertDialog.Builder phoneBuilder = new AlertDialog.Builder(this);
        // Inflated with a null root, so layout parameters on the title layout's root element are
        // not applied.
        phoneBuilder.setCustomTitle(getLayoutInflater().inflate(2130903123, null));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        // Row order follows phones, so the which index the dialog passes to DialNumberListener
        // maps back to the same number through the adapter.
        adapter.addAll(phones);
        phoneBuilder.setAdapter(adapter, new DialNumberListener(this, adapter));
        phoneBuilder.setNegativeButton("Cancel", new CancelPhoneDialogListener(this));
        return phoneBuilder.create();
    }

    /**
     * Writes the name and first address line, then starts the map image for the business's
     * coordinates; bindTitle sets the same name in the header title.
     */
    private void bindAddressAndMap() {
        nameView.setText(business.getName());
        addressView = (TextView) findViewById(2131558518);
        mapView = (ImageView) findViewById(2131558517);
        addressView.setText(business.getAddress1());
        // Coordinates are passed through as strings; LoadMapImageListener joins them into the map
        // request as given.
        loadMapImage(mapView, business.getLat(), business.getLon());
    }

    private void loadMapImage(ImageView mapView, String latitude, String longitude) {
        ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The static map is requested once the view has been measured.
            viewTreeObserver.addOnGlobalLayoutListener(
                    new LoadMapImageListener(this, mapView, latitude, longitude));
        }

        // The click listener is set even when the observer was not alive and no map image was
        // requested.
        mapView.setOnClickListener(new OpenMapListener(this));

    }

    /**
     * Opens the map screen for this business's latitude and longitude.
     */
    public void openMap() {
        String latitude = business.getLat();
        String longitude = business.getLon();
        // Only a missing pair is refused; with one coordinate null the map screen still starts and
        // receives that null extra.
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
        // Example: 3 gives "3 checkins here"; 0 or a negative count hides the view instead of
        // showing a zero.
        if(count > 0){
            checkinCountView.setText(count + " checkins here");
        }else{
            checkinCountView.setVisibility(View.GONE);
        }
    }

    void setRateListeners(String userId, RatingsDTO ratings) {
        // One listener instance serves both the rate-and-review row and the rate button, so both
        // open the same dialog with this userId and ratings snapshot.
        OpenRatingDialogListener listener = new OpenRatingDialogListener(this, userId, ratings);

        rateAndReviewView.setOnClickListener(listener);
        rateButton.setOnClickListener(listener);
    }

    boolean isImageAvailable(String imageUrl) {
        // A cached bitmap is enough when offline; otherwise a network connection is required. The
        // gallery opens only when this is true.
        return isImageCached(imageUrl) || isOnline();
    }

    private boolean isImageCached(String imageUrl) {
        // findCachedBitmapsForImageUri lists every memory-cache entry for this URI at any size, so
        // a single hit counts as cached.
        return MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrl, imageLoader.getMemoryCache()).size() > 0;
    }

    final void showFoodMenu() {
        // Without a food menu fragment the container is hidden, so an empty slot does not show.
        if (foodMenuFragment != null) {
            findViewById(2131558521).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(2131558521, foodMenuFragment).commit();
        } else {
            findViewById(2131558521).setVisibility(View.GONE);
        }
    }

    final ProgressDialog createProgressDialog(String message) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // Back presses and outside taps cannot close it; only code that calls dismiss, such as
        // PostRatingsTask, removes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    final String getFacebookId() {
        // Example: a split result of two entries gives the second as the id; one entry, three
        // entries or a null array all give null.
        String[] facebookUrl = Utility.splitCommaList(business.getFacebookUrl());
        String fid = null;
        if (facebookUrl != null && facebookUrl.length == 2) {
            fid = facebookUrl[1];
        }
        return fid;
    }

    private void bindTitle() {
        ((TextView) findViewById(2131558481)).setText(business.getName());
        // Tapping the header opens the image gallery.
        titleHeader.setOnClickListener(new OpenGalleryListener(this));
    }

    /**
     * Checked before the rating dialog opens and, through isImageAvailable, before the gallery
     * opens.
     */
    final boolean isOnline() {
        return Utility.isNetworkConnected(getApplicationContext());
    }

    private void initEmptyState() {
    }

    private void readBusinessExtra() {
        // The business extra is required: showHeaderImage and bindAddressAndMap dereference
        // business right after this runs.
        Bundle businessBundle = getIntent().getExtras();
        if (businessBundle != null) {
            business = businessBundle.getParcelable("business");
        }
    }

    private void showHeaderImage() {
        // Random.nextInt throws IllegalArgumentException for a bound of 0, so a business without
        // images keeps the layout's header.
        String[] imageUrls = getImageUrls();
        if (imageUrls == null || imageUrls.length == 0) {
            return;
        }
        // Example: three URLs give an index of 0, 1 or 2 with equal chance; OpenGalleryListener
        // later uses the same index.
        imageIndex = new Random().nextInt(imageUrls.length);
        imageLoader.displayImage(baseUrl + imageUrls[imageIndex], headerImage);
    }

    final String[] getImageUrls() {
        return Utility.splitCommaList(business.getImages());
    }

    /**
     * Called from the check-in background thread in FetchBusinessDetailsAsyncTask.SendCheckinTask; a
     * JSON encoding failure is rethrown as RuntimeException.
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
        // FLAG_TRANSLUCENT_STATUS exists from API 19 (KitKat), so older devices keep an opaque
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        facebookAction = new FacebookAction(this);
        // Image paths are joined to this base, which is read from shared preferences with a
        // built-in default.
        baseUrl = SharedPreferencesHelper.getString("base_url", "http://admin.listings.example");
        placeholderDrawable = getResources().getDrawable(2130837865);

        // Order matters: business must be read before the binding calls below dereference it, and
        // loadBusinessDetails comes last so the reviews fragment gets a populated business.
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
        YellowApplication.analytics.flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rateAndReviewView != null) {
            rateAndReviewView.setClickable(true);
        }
        // onCreate already started a task, so this reloads only when no task exists or the stored
        // task reports cancelled.
        if (detailsTask == null || detailsTask.isCancelled()) {
            loadBusinessDetails();
        }
        // Record when this screen was first viewed
        try {
            JSONObject properties = new JSONObject();
            // Registered as a super property rather than tracked as an event; a JSON failure is
            // rethrown unchecked and ends onResume here.
            properties.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.analytics.registerSuperProperties(properties);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }
        // Track the resume with the hour of the day
        try {
            JSONObject properties = new JSONObject();
            properties.put("hour of the day", Utility.getCurrentHour());
            // getSimpleName gives the bare class name, so a subclass would report its own name.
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
        // onResume later checks detailsTask.isCancelled() to decide whether to load again.
        Utility.cancelTask(detailsTask);
        Utility.cancelTask(ratingsTask);
        Utility.cancelTask(beenHereTask);
        Utility.cancelTask(checkinTask);
    }

    final void loadBusinessDetails() {
        // Reviews are attached before the details task starts; both use the business read in
        // onCreate.
        loadReviews();
        detailsTask = new FetchBusinessDetailsAsyncTask(BusinessDetailScrollActivity.this);
        // The task is kept in detailsTask so onResume and onStop can check and cancel it.
        Utility.executeTaskWithoutArgs(detailsTask);
    }

    private void loadReviews() {
        if(reviewsLoaded){
            return;
        }
        // newInstance receives the current business and true; the result replaces whatever
        // fragment the reviews container held.
        reviewsFragment = (BusinessReviewsFragment)
                BusinessReviewsFragment.newInstance(business, true);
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
        // Integer division truncates, so 101 gives 50, the same as 100.
        int halfTranslation = translation / 2;
        // Below the threshold nothing changes and headerTranslation keeps its old value, so the
        // next shrink is measured from that value.
        if (calculateHeaderTranslation(translation) >= headerHeight) {
            ViewGroup.LayoutParams layoutParams = titleHeader.getLayoutParams();
            // The difference is computed in float because headerTranslation is a float, then
            // truncated back to int.
            layoutParams.height = (int) (layoutParams.height - (halfTranslation - headerTranslation));
            titleHeader.setLayoutParams(layoutParams);
            headerTranslation = halfTranslation;
        }
    }

    /**
     * Called by the rating dialog. The post runs in PostRatingsTask, which reloads
     * the details on success, and onStop cancels ratingsTask.
     */
    @Override
    public void onRatingsRequested(RequestRatings request) {
        // Only the newest task is kept; an earlier one that is still running loses its reference
        // here.
        ratingsTask = new PostRatingsTask(this, request);
        Utility.executeTaskWithoutArgs(ratingsTask);
    }

    /**
     * Places the call for the tapped row of the phone dialog after recording an analytics event.
     */
    static class DialNumberListener implements DialogInterface.OnClickListener {
        final BusinessDetailScrollActivity activity;
        final ArrayAdapter adapter;

        DialNumberListener(BusinessDetailScrollActivity activity, ArrayAdapter adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String phone = (String) adapter.getItem(which);
            // ACTION_CALL dials straight away and needs the CALL_PHONE permission, unlike
            // ACTION_DIAL.
            Intent intent = new Intent("android.intent.action.CALL");
            YellowApplication.analytics.getPeople();
            // A JSON failure is thrown before startActivity, so no call is placed in that case.
            try {
                JSONObject properties = new JSONObject();
                properties.put("business_id", activity.business.getId());
                properties.put("number", phone);
                properties.put("business_name", activity.business.getName());
                YellowApplication.analytics.track("Call restaurant button clicked", properties);
            } catch (JSONException e) {
                throw new RuntimeException("Cannot write Called restaurant as a super property");
            }
            intent.setData(Uri.parse("tel:" + phone));
            activity.startActivity(intent);
        }
    }

    static class CancelPhoneDialogListener implements DialogInterface.OnClickListener {
        final BusinessDetailScrollActivity activity;

        CancelPhoneDialogListener(BusinessDetailScrollActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    static class OpenRatingDialogListener implements View.OnClickListener {
        final BusinessDetailScrollActivity activity;
        final String userId;
        final RatingsDTO ratings;

        OpenRatingDialogListener(BusinessDetailScrollActivity activity, String userId, RatingsDTO ratings) {
            this.activity = activity;
            this.userId = userId;
            this.ratings = ratings;
        }

        @Override
        public void onClick(View view) {
            if (activity.isOnline()) {
                String fid = activity.getFacebookId();
                // The "dialog" tag check stops a second rating dialog from stacking when the view
                // is tapped again while one is showing.
                if (activity.getSupportFragmentManager().findFragmentByTag("dialog") == null) {
                    ServiceRatingsDialogFragment dialog = ServiceRatingsDialogFragment.newInstance(userId, activity.business, fid, ratings);
                    // Setting the activity as rater routes the dialog's request to
                    // onRatingsRequested.
                    dialog.setRater(activity);
                    dialog.show(activity.getSupportFragmentManager(), "dialog");
                }
            } else {
                NoticeDisplayerActivity.show(activity);
            }
        }
    }

    static class OpenGalleryListener implements View.OnClickListener {
        final BusinessDetailScrollActivity activity;

        OpenGalleryListener(BusinessDetailScrollActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            try {
                YellowApplication.analytics.getPeople();
                JSONObject properties = new JSONObject();
                properties.put("gallery_business_id", activity.business.getId());
                properties.put("gallery_business_name", activity.business.getName());
                YellowApplication.analytics.track("Business Gallery for business clicked", properties);
            } catch (JSONException e) {
                throw new RuntimeException("Cannot write Gallery Business clicked as a super property");
            }
            // The list is split again on every tap, so imageIndex stays valid only while the
            // business's images match those showHeaderImage used.
            String imageUrls[] = activity.getImageUrls();
            // A business without images has no gallery to open.
            if (imageUrls == null || imageUrls.length == 0) {
                return;
            }
            String imageUrl = activity.baseUrl + imageUrls[activity.imageIndex];
            // When the image is neither cached nor reachable online, the tap does nothing.
            if (activity.isImageAvailable(imageUrl)) {
                Intent intent = new Intent(activity, ImagePagerFullScreenActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("com.nostra13.example.universalimageloader.IMAGES", imageUrls);
                bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", activity.imageIndex);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Posts a rating behind a blocking progress dialog: the constructor builds the dialog,
     * onPreExecute shows it, and onPostExecute or onCancelled dismisses it.
     */
    static class PostRatingsTask extends AsyncTask<Void, Void, JSONObject> {
        final BusinessDetailScrollActivity activity;
        final RequestRatings request;
        ProgressDialog progressDialog;

        protected JSONObject sendRating(Void... params) {
            // Runs on the worker thread from doInBackground, so fetching the auth token and
            // submitting stay off the UI thread. The request gets the token, the business id and
            // the stored user id before submission.
            request.setAuthToken(SyncUtils.fetchAuthToken(activity));
            request.setBusinessId(String.valueOf(activity.business.getId()));
            request.setUserId(SharedPreferencesManager.getUserId());
            AppLog.log("Attempting to post ratings now.");
            try {
                JSONObject response = request.submitRatings();
                AppLog.log("RATINGS JSON:" + response);
                return response;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only reached when posting failed.
            RatingsListener.getInstance().notifyRatingsReceived(request.getRatings());
            return null;
        }

        protected void onRatingPosted(JSONObject response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // A non-null response reloads the details so the new rating shows; null means the post
            // failed.
            if (response != null) {
                activity.loadBusinessDetails();
            } else {
                Toast.makeText(activity, "Review posting failed.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return sendRating(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Without this dismiss the non-cancelable dialog would stay on screen after a cancel.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            onRatingPosted(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        PostRatingsTask(BusinessDetailScrollActivity activity, RequestRatings request) {
            this.activity = activity;
            this.request = request;
            // The dialog is built in the constructor, so the task has to be created on the UI
            // thread.
            progressDialog = activity.createProgressDialog("Updating review..");
        }
    }

    /**
     * Requests the static map once the image view has real dimensions, then removes itself so
     * later layout passes do not reload it.
     */
    static class LoadMapImageListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final BusinessDetailScrollActivity activity;
        final ImageView imageView;
        final String latitude;
        final String longitude;

        LoadMapImageListener(BusinessDetailScrollActivity activity, ImageView imageView, String latitude, String longitude) {
            this.activity = activity;
            this.imageView = imageView;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void onGlobalLayout() {
            // Example: a view 400 px wide and 200 px high gives size=1000x200 with scale=2.
            int width = (int) (imageView.getWidth() * 2.5D);
            int height = imageView.getHeight();
            String position = latitude + "," + longitude;
            String markerUrl = "http://maps.google.com/maps/api/staticmap?center=" + position + "&zoom=15&size=" + width + "x" + height + "&scale=2&sensor=false&markers=&markers=icon:http://admin.listings.example/images/marker/map_marker.png%7C" + position;
            AppLog.log("Map url : " + markerUrl);
            // One placeholder drawable covers loading, an empty URI and a failed load; loaded
            // images fade in over 64 ms.
            ImageLoader.getInstance().displayImage(markerUrl, imageView, (new DisplayImageOptions.Builder()).showImageOnLoading(2130837881).showImageForEmptyUri(2130837881).showImageOnFail(2130837881).displayer(new FadeInBitmapDisplayer(64)).build());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activity.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                activity.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    /**
     * Records a map-click event, then opens the map through openMap, which handles missing
     * coordinates.
     */
    static class OpenMapListener implements View.OnClickListener {
        final BusinessDetailScrollActivity activity;

        OpenMapListener(BusinessDetailScrollActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // A JSON failure throws before openMap, so the map does not open in that case.
            try {
                JSONObject properties = new JSONObject();
                properties.put("business_id", activity.business.getId());
                properties.put("business_name", activity.business.getName());
                YellowApplication.analytics.track("Restaurant Map clicked", properties);
            } catch (JSONException e) {
                throw new RuntimeException("Cannot write Map click as a super property");
            }
            activity.openMap();
        }
    }
}
