/*
 * Loads one business's details for the detail screen and binds them. onPreExecute captures the ids
 * on the UI thread, and the background step fetches the details from the server, or the stored
 * business when offline. It parses hours, ratings, menu and flags into fields and reads cuisine
 * and amenity names from local tables. onPostExecute writes those fields into the activity's
 * views. The same object then handles button taps and starts the nested tasks that toggle
 * favourite and been-here or publish and send a check-in, all of which share its ids and flags.
 */
package com.galveto.yellow.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.adapter.BusinessReviewsAdapter;
import com.galveto.yellow.fragment.BusinessDetailsFoodMenuFragment;
import com.galveto.yellow.helperclasses.FacebookAction;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.datasource.OperatingHoursDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.BusinessOperatingHoursDTO;
import com.galveto.yellow.model.dto.CommunityRatingsDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.model.dto.ReviewDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.request.RequestBeenhere;
import com.galveto.yellow.net.request.RequestBusiness;
import com.galveto.yellow.net.request.RequestCheckin;
import com.galveto.yellow.net.request.RequestFavourite;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.DateUtility;
import com.galveto.yellow.util.RatingsParser;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads business details off the main thread and binds them on the UI thread. It is also the click
 * listener for the call, favourite, check-in and been-here buttons. Fields written in
 * doInBackground are read in onPostExecute, and AsyncTask makes them visible there without extra
 * locking.
 */
public class FetchBusinessDetailsAsyncTask extends AsyncTask<String, Void, JSONObject>
        implements View.OnClickListener {

    /**
     * The screen whose views and business this task reads and writes. The nested tasks reach the
     * screen through this field as well.
     */
    final BusinessDetailScrollActivity activity;
    /**
     * The toggle tasks flip these two flags; they start from the server response.
     */
    boolean isFavourite;
    boolean isBeenHere;
    /**
     * Set from SyncUtils.fetchAuthToken and sent as the auth token by the toggle and check-in
     * requests.
     */
    String deviceId;
    /**
     * Captured in onPreExecute and sent with the details, toggle and check-in requests.
     */
    String userId;
    /**
     * String form of the business id, captured in onPreExecute for the requests.
     */
    String businessId;
    /**
     * amenitiesText and cuisinesText are filled in the background from local tables. Null or empty
     * leaves their rows as laid out.
     */
    private String amenitiesText;
    private String cuisinesText;
    /**
     * Set by formatOperatingHours. When it is null or empty, bindOperatingState hides both the
     * hours view and the state view.
     */
    private String hoursText;
    /**
     * Stays null when parsing stopped before it or the response had none, and then the rating
     * views are left untouched.
     */
    private CommunityRatingsDTO communityRatings;
    private RatingsDTO userRating;
    private ReviewDTO userReview;
    /**
     * Written only together with hoursText, and picks the OPEN or CLOSED styling.
     */
    private boolean isOpen;
    /**
     * Stays 0 offline or when parsing stopped before the count. It is passed as is to
     * showCheckinCount.
     */
    private int checkinCount;

    /**
     * Joins the second column of every cursor row, separated by ", " and ended by ".".
     */
    private String joinCursorValues(Cursor cursor) {
        // A null cursor gives null, which the binding methods treat as nothing to show.
        if (cursor == null) {
            return null;
        } else {
            StringBuilder stringbuilder = new StringBuilder();
            // Column 1 of the projection is read. The last row is appended after the loop with "."
            // instead of ", ", so rows A, B and C give "A, B, C.".
            cursor.moveToFirst();
            for (; !cursor.isLast(); cursor.moveToNext()) {
                stringbuilder.append(cursor.getString(1) + ", ");
            }

            // After the loop the cursor sits on the last row, so that row's value closes the text.
            stringbuilder.append(cursor.getString(1) + ".");
            return stringbuilder.toString();
        }
    }

    /**
     * Note the parameter order: selectionArgs comes before selection here, but after it in
     * query(). Returns null if the query throws, and the cursor is always closed.
     */
    private String queryColumnValues(Uri uri, String[] projection, String[] selectionArgs, String selection) {
        // Declared outside the try so finally can close it even when the query or the joining
        // throws.
        Cursor availableColumnsCursor = null;
        try {
            availableColumnsCursor = activity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            return joinCursorValues(availableColumnsCursor);
        } catch (Exception e1) {
            // Any failure becomes null, which bindCuisines and bindAmenities treat as nothing to
            // show.
            e1.printStackTrace();
            return null;
        } finally {
            if (availableColumnsCursor != null) {
                availableColumnsCursor.close();
            }
        }
    }

    /**
     * Builds one placeholder per value: ("_id", 3) gives "_id IN (?, ?, ?)". Callers pass at least
     * 1, since even 0 yields one placeholder.
     */
    private String buildInClause(String column, int count) {
        StringBuilder placeholderInClause;
        placeholderInClause = new StringBuilder();
        placeholderInClause.append(column + " IN (");
        // The loop starts at 1 because the closing "?)" below adds the last placeholder. A count
        // of 3 appends "?, " twice, then "?)".
        for (int j = 1; j < count; j++) {
            placeholderInClause.append("?, ");
        }

        placeholderInClause.append("?)");
        return placeholderInClause.toString();
    }

    private String formatOperatingHours(List<BusinessOperatingHoursDTO> hoursList) {
        // Fall back to the stored hours when none were received.
        if (hoursList == null || hoursList.isEmpty()) {
            hoursList = (new OperatingHoursDatasource(activity.getApplicationContext())).getByBusinessId(activity.business.getId());
            AppLog.log("hoursList: " + hoursList);
        }
        // Null from both the response and the stored hours gives no hours text.
        if (hoursList == null) {
            return null;
        }
        // Only the first entry is evaluated.
        Iterator<BusinessOperatingHoursDTO> iterator = hoursList.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        BusinessOperatingHoursDTO hour = iterator.next();
        // An entry without days is read as closed today and gives no hours text.
        if (hour.getDays() == null) {
            AppLog.log("OPERATING HOURS: BUSINESS CLOSE TODAY!");
            return null;
        }
        String openTime = hour.getOpeningTime();
        String closeTime = hour.getClosingTime();
        if (openTime == null || openTime.isEmpty() || closeTime == null || closeTime.isEmpty()) {
            return null;
        }
        long openMillis = DateUtility.parseTimeOfDay(openTime);
        long closeMillis = DateUtility.parseTimeOfDay(closeTime);
        // The formatted forms are only for display. The comparisons below use the parsed values.
        String hr12Open = DateUtility.formatTime(openMillis);
        String hr12Close = DateUtility.formatTime(closeMillis);
        Date now = Calendar.getInstance().getTime();
        // The current time goes through HH:mm:ss and back, so it is compared on the same scale as
        // the opening and closing times.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String timeNow = sdf.format(now);
        long now12 = DateUtility.parseTimeOfDay(timeNow);
        // The comparisons are strict. When now equals the opening or closing time, no branch runs,
        // and hoursText and isOpen keep their earlier values.
        if (openMillis < now12 && now12 < closeMillis) {
            isOpen = true;
            AppLog.log("OPERATING HOURS: BUSINESS OPEN TILL : " + closeTime);
            hoursText = "till " + hr12Close + ".";
        } else if (now12 < openMillis) {
            isOpen = false;
            AppLog.log("OPERATING HOURS: BUSINESS WILL OPEN FROM : " + openTime);
            hoursText = "till " + hr12Open + ".";
        } else if (now12 > closeMillis) {
            isOpen = false;
            AppLog.log("OPERATING HOURS: BUSINESS JUST CLOSED AT  : " + closeTime + " WILL OPEN TOM AT: " + openTime);
            hoursText = "till " + hr12Open + ".";
        }
        return hoursText;
    }

    /**
     * Visibility is applied to the parent, so the whole row hides along with the value. With
     * View.GONE, the text is first reset to a string resource.
     */
    private void setTextOrHide(TextView textView, int visibility) {
        // Only hiding resets the text. Showing keeps whatever the caller set just before.
        if (visibility == View.GONE) {
            textView.setText(activity.getResources().getString(2131099863));
        }
        ((View) textView.getParent()).setVisibility(visibility);
    }

    /**
     * The section is always made visible. With no review, the empty label shows a connectivity
     * message or the default text.
     */
    private void showUserReview(ReviewDTO review) {
        activity.userReviewSection.setVisibility(View.VISIBLE);
        if (review != null) {
            (new BusinessReviewsAdapter.ViewHolder(activity.userReviewView)).bind(review, activity.imageLoader, activity.placeholderDrawable);
            activity.userReviewEmptyView.setVisibility(View.GONE);
            activity.userReviewView.setVisibility(View.VISIBLE);
        } else {
            activity.userReviewView.setVisibility(View.GONE);
            activity.userReviewEmptyView.setVisibility(View.VISIBLE);
            if (!activity.isOnline()) {
                activity.userReviewEmptyView.setText("No internet connection.");
            } else {
                activity.userReviewEmptyView.setText(activity.getString(2131099913));
            }
        }
    }

    private int parseCheckinCount(JSONObject jsonObject){
        // optInt gives 0 when the key is missing or not a number, which hides the check-in label.
        return jsonObject.optInt("checkedin_count");
    }

    /**
     * Combines the user's own rating with stored profile values; the result is null when the user
     * hasn't rated.
     */
    private ReviewDTO buildUserReview() {
        ReviewDTO review = null;
        if (null == userRating) {
            review = null;
        } else {

            review = new ReviewDTO();
            // Name, user id and Facebook id come from the stored profile, not the response. Title,
            // text, score and times come from userRating.
            review.setName(SharedPreferencesManager.getFullName());
            review.setTitle(userRating.getReviewTitle());
            review.setReview(userRating.getReviewDetail());
            review.setUserId(SharedPreferencesManager.getUserId());
            review.setFbId(SharedPreferencesManager.getFacebookId());
            review.setRating(userRating.getOverall());
            review.setCreated(userRating.getCreated());
            review.setModified(userRating.getModified());
            AppLog.log("Review is: " + review.toString());
        }
        return review;
    }

    private void bindPhone() {
        // The phone field is split on commas, and the resulting numbers are what the dialog is
        // built from.
        String phones[] = Utility.splitCommaList(activity.business.getPhone());
        // With no number, the call button is disabled and onClick's null check on phoneDialog
        // leaves it inert.
        if (phones != null && phones.length > 0) {
            activity.phoneDialog = activity.createPhoneDialog(phones);
        } else {
            activity.callButton.setEnabled(false);
        }
    }

    /**
     * A menu fragment is created only for status "success"; otherwise foodMenuFragment keeps its
     * value. A missing file_path or thumbs_path throws JSONException, which stops all later
     * parsing in fetchBusinessDetails.
     */
    private void initFoodMenu(JSONObject menuJson) throws JSONException {
        // has() is checked before getString, so a menu without a status is skipped rather than
        // throwing.
        if (menuJson != null && menuJson.has("status") && menuJson.getString("status").equals("success")) {
            JSONObject menuData = menuJson.getJSONObject("data");
            String filePathComma = menuData.getString("file_path");
            String filePath[] = Utility.splitCommaList(filePathComma);
            String thumbPathComma = menuData.getString("thumbs_path");
            String thumbPath[] = Utility.splitCommaList(thumbPathComma);
            AppLog.log("init menu with : " + filePathComma + "\n" + thumbPathComma);
            // The thumbnail and file paths are passed as two arrays, thumbnails first.
            activity.foodMenuFragment = BusinessDetailsFoodMenuFragment.newInstance(activity.business.getId(), thumbPath, filePath);
        }
    }

    private RequestBusiness createBusinessRequest() {
        RequestBusiness request = new RequestBusiness();
        // Called from doInBackground, so the blocking token lookup stays off the main thread.
        request.setAuthToken(SyncUtils.getAuthTokenBlocking(activity.getApplicationContext()));
        request.setSortKey(businessId);
        request.setUserId(userId);
        return request;
    }

    /**
     * Only the first element of "data" is read. An empty array or a missing is_wished throws
     * JSONException.
     */
    private boolean parseFavourite(JSONObject favouriteJson) throws JSONException {
        // A null or status-less object means not favourite, without throwing.
        if (favouriteJson == null || !favouriteJson.has("status"))
            return false;
        String favsStatus = favouriteJson.getString("status");
        if (favsStatus.equals("success")) {
            JSONArray favData = favouriteJson.getJSONArray("data");
            JSONObject restObj = favData.getJSONObject(0);
            int isFav = restObj.getInt("is_wished");
            // Any value other than 1, such as 0 or 2, counts as not favourite.
            return isFav == 1 ? true : false;
        } else {
            return false;
        }
    }

    private String buildAmenitiesQuery() {
        String businessAmenities = activity.business.getAmenities();
        if (businessAmenities == null || businessAmenities.isEmpty()) {
            return null;
        }
        // The amenity ids are bound as selection args against the local amenities table.
        String amenities[] = Utility.splitCommaList(businessAmenities);
        if (businessAmenities != null) {
            // Each id becomes one bound argument. For example, two ids give "_id IN (?, ?)" with
            // those two ids as the arguments.
            int length = amenities.length;
            if (length > 0) {
                String amenitySelection = buildInClause("_id", length);
                return queryColumnValues(TableContract.businessAmenitiesUri, TableContract.cuisinesColumns, amenities, amenitySelection);
            }
        }
        AppLog.log("No amenities available.");
        return null;
    }

    /**
     * Same shape as parseFavourite, reading "been_here" from the first data element.
     */
    private boolean parseBeenHere(JSONObject beenHereJson) throws JSONException {
        if (beenHereJson == null || !beenHereJson.has("status")) {
            return false;
        }
        String beenHereStatus = beenHereJson.getString("status");
        if (beenHereStatus.equals("success")) {
            JSONArray beenHereData = beenHereJson.getJSONArray("data");
            JSONObject restObj = beenHereData.getJSONObject(0);
            int beenHere = restObj.getInt("been_here");
            return beenHere == 1 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Received hours are tagged with this business id and synced to the local table before
     * formatting. A missing "hours" array gives null without touching the stored hours.
     */
    private String parseOperatingHours(JSONObject responseJson) {
        String resHours;
        // optJSONArray gives null rather than throwing when "hours" is missing or not an array.
        JSONArray hours = responseJson.optJSONArray("hours");
        if (hours == null) {
            resHours = null;
        } else {
            List<BusinessOperatingHoursDTO> hoursList = SyncUtils.parseDtoList(hours.toString(), BusinessOperatingHoursDTO[].class);
            if (hoursList != null && hoursList.size() > 0) {
                // Each entry gets this business's id before storing, so the later lookup by
                // business id finds it.
                for (BusinessOperatingHoursDTO hour : hoursList) {
                    hour.setBusinessId(activity.business.getId());
                }
                // Stores the received hours so that formatOperatingHours can fall back to them on
                // a later load.
                SyncUtils.syncList(hoursList, TableContract.businessOperatingHoursUri, new OperatingHoursDatasource(activity.getApplicationContext()), activity.getContentResolver());
            }
            // An empty parsed list still reaches formatOperatingHours, which then falls back to
            // the stored hours.
            resHours = formatOperatingHours(hoursList);
        }
        return resHours;
    }

    private void bindStateButtons() {
        updateFavouriteButton();
        updateBeenHereButton();
        // setClickListeners also runs in bindLoadedDetails; setting the same listener twice just
        // replaces it.
        setClickListeners();
    }

    private CommunityRatingsDTO parseCommunityRatings(JSONObject responseJson) throws JSONException {
        // A missing community_rating throws JSONException, so favourite, been-here and the
        // check-in count are then not parsed.
        return RatingsParser.parseCommunityRatings(responseJson.getJSONObject("community_rating"));
    }

    private void updateBeenHereButton() {
        activity.beenHereButton.setSelected(isBeenHere);
    }

    private RatingsDTO parseUserRating(JSONObject responseJson) throws JSONException {
        // A missing user_rating throws JSONException, so community ratings and everything after
        // them stay unparsed.
        return RatingsParser.parseRatings(responseJson.getJSONObject("user_rating"));
    }

    private void updateFavouriteButton() {
        activity.favouriteButton.setSelected(isFavourite);
    }

    private void bindRatings() {
        AppLog.log("CommRatings is: " + communityRatings);
        if (communityRatings != null) {
            // Shown only when community ratings were parsed. "#.0" turns 3.86 into "3.9" and 0.5
            // into ".5".
            DecimalFormat f = new DecimalFormat("#.0");
            activity.communityRatingView.setText(f.format(communityRatings.getCommunityRatings()));
            activity.communityRatingView.setVisibility(View.VISIBLE);
            activity.ratingsCountView.setText(communityRatings.getNumberOfRaters() + " ratings");
            activity.ratingsCountView.setVisibility(View.VISIBLE);
        }
    }

    private void bindCuisines() {
        // Reads cuisinesText, which fetchBusinessDetails fills from buildCuisinesQuery.
        if (cuisinesText == null || cuisinesText.isEmpty()) {
            return;
        } else {
            activity.cuisinesView.setText(cuisinesText);
            setTextOrHide(activity.cuisinesView, View.VISIBLE);
            return;
        }
    }

    private void bindAmenities() {
        // Reads amenitiesText, which fetchBusinessDetails fills from buildAmenitiesQuery.
        if (amenitiesText == null || amenitiesText.isEmpty()) {
            return;
        } else {
            activity.amenitiesView.setText(amenitiesText);
            setTextOrHide(activity.amenitiesView, View.VISIBLE);
            return;
        }
    }

    private void bindPriceRange() {
        String minPrice = activity.business.getMinPrice();
        String maxPrice = activity.business.getMaxPrice();
        // Both prices must be non-empty; 200 and 800 show as "Rs. 200 - 800". Otherwise the row is
        // hidden.
        if (minPrice != null && !minPrice.isEmpty() && maxPrice != null && !maxPrice.isEmpty()) {
            activity.priceRangeView.setText("Rs. " + minPrice + " - " + maxPrice);
            setTextOrHide(activity.priceRangeView, View.VISIBLE);
            return;
        } else {
            setTextOrHide(activity.priceRangeView, View.GONE);
            return;
        }
    }

    private void bindDescription() {
        String descriptions = activity.business.getDescriptions();
        // The literal "null" and any text containing "N/A" count as no description, and the row is
        // left as laid out.
        if (descriptions != null && !descriptions.isEmpty() && !descriptions.equalsIgnoreCase("null") && !descriptions.contains("N/A")) {
            activity.descriptionView.setText(descriptions);
            setTextOrHide(activity.descriptionView, View.VISIBLE);
        }
    }

    private void bindOperatingState() {
        // Empty hoursText hides both views. Otherwise isOpen picks the OPEN or CLOSED styling.
        if (hoursText == null || hoursText.isEmpty()) {
            activity.operatingHoursView.setVisibility(View.GONE);
            activity.operatingStateView.setVisibility(View.GONE);
        } else {
            // Html.fromHtml lets the hours text carry markup; plain hour text shows unchanged.
            activity.operatingHoursView.setText(Html.fromHtml(hoursText));
            if (isOpen) {
                activity.operatingStateView.setBackgroundResource(2130837876);
                activity.operatingStateView.setTextColor(activity.getResources().getColor(2131492959));
                activity.operatingStateView.setText("OPEN");
            } else {
                activity.operatingStateView.setBackgroundResource(2130837875);
                activity.operatingStateView.setTextColor(activity.getResources().getColor(2131492963));
                activity.operatingStateView.setText("CLOSED");
            }
            AppLog.log("BUSINESS open: " + activity.operatingHoursView.getText());
            activity.operatingHoursView.setVisibility(View.VISIBLE);
            activity.operatingStateView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Publishes a check-in to Facebook; on success the check-in is reported to the server.
     */
    private void startCheckin() {
        // Each check-in replaces the FacebookAction created in onCreate with a new one.
        activity.facebookAction = new FacebookAction(activity);
        // The dialog is handed to the listener, which shows it when publishing starts.
        ProgressDialog checkinProgressDialog = activity.createProgressDialog("Sending check-in info..");
        CheckinPublishListener publishListener =
                new CheckinPublishListener(this, activity, checkinProgressDialog);
        PublishCheckinRunnable publishRunnable =
                new PublishCheckinRunnable(this, publishListener);
        // publishWithPermission receives the runnable that posts the status. When the post
        // succeeds, CheckinPublishListener starts SendCheckinTask.
        activity.facebookAction.publishWithPermission(publishRunnable);
    }

    private void toggleFavourite() {
        // Offline shows the notice screen instead of starting a task.
        if (activity.isOnline()) {
            activity.favouriteTask = new ToggleFavouriteTask(this);
            Utility.executeTaskWithoutArgs(activity.favouriteTask);
        } else {
            NoticeDisplayerActivity.show(activity);
        }
    }

    private void toggleBeenHere() {
        if (activity.isOnline()) {
            activity.beenHereTask = new ToggleBeenHereTask(this);
            Utility.executeTaskWithoutArgs(activity.beenHereTask);
        } else {
            NoticeDisplayerActivity.show(activity);
        }
    }

    private void setClickListeners() {
        activity.callButton.setOnClickListener(this);
        activity.favouriteButton.setOnClickListener(this);
        activity.checkinButton.setOnClickListener(this);
        activity.beenHereButton.setOnClickListener(this);
        activity.rateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cases are the injector's ids for the call, favourite, check-in and been-here
        // buttons. The rate button ends up with the listener from setRateListeners instead.
        switch (v.getId()) {
            case 2131558545:
                // phoneDialog is null when bindPhone found no number or the details have not been
                // bound yet.
                if (activity.phoneDialog != null) {
                    activity.phoneDialog.show();
                }
                break;
            case 2131558546:
                toggleFavourite();
                break;
            case 2131558547:
                // The online check is made here because startCheckin itself does not check.
                if (activity.isOnline()) {
                    startCheckin();
                } else {
                    NoticeDisplayerActivity.show(activity);
                }
                break;
            case 2131558548:
                toggleBeenHere();
                break;
            default:
                break;
        }
    }


    public FetchBusinessDetailsAsyncTask(BusinessDetailScrollActivity activity) {
        // Only the screen is stored. The ids are read in onPreExecute, so the task must be run
        // through execute rather than by calling its background method directly.
        this.activity = activity;
    }

    /**
     * Same steps as buildAmenitiesQuery: split the id list, build an IN clause with one
     * placeholder per id, and join the matching names from the local table.
     */
    public String buildCuisinesQuery() {
        String businessCuisines = activity.business.getCusines();
        if (businessCuisines == null || businessCuisines.isEmpty()) {
            return null;
        }
        // The cuisine ids are bound as selection args against the local cuisines table.
        String cuisines[] = Utility.splitCommaList(businessCuisines);
        if (cuisines != null) {
            int cuisineCount = cuisines.length;
            if (cuisineCount > 0) {
                String cuisineSelection = buildInClause("_id", cuisineCount);
                return queryColumnValues(TableContract.businessCuisinesUri, TableContract.amenitiesColumns, cuisines, cuisineSelection);
            }
        }
        AppLog.log("No cuisines.");
        return null;
    }

    /**
     * Fetch business details of this business from the server.
     */
    protected JSONObject fetchBusinessDetails(String... params) {
        // Kept for the toggle and check-in requests made later from this task.
        deviceId = SyncUtils.fetchAuthToken(activity);
        JSONObject responseJson;
        // Online reads the server. Offline only reloads the business, so every parsed field keeps
        // its earlier value.
        if (activity.isOnline()) {
            responseJson = null;
            try {
                // May block on the token lookup and the network, so it is only called from
                // doInBackground.
                responseJson = createBusinessRequest().fetchBusinessDetails();
                // A null response returns early, which also skips the local cuisine and amenity
                // lookups below.
                if (responseJson == null) {
                    return null;
                }

                // optJSONObject gives null for a missing menu, which initFoodMenu ignores.
                initFoodMenu(responseJson.optJSONObject("menu"));


                // Order matters: a JSONException at any step leaves every later field at its
                // earlier value.
                hoursText = parseOperatingHours(responseJson);
                userRating = parseUserRating(responseJson);
                AppLog.log("Just parsed RatingsDTO: " + userRating);
                // Must follow parseUserRating, since the review is built from userRating.
                userReview = buildUserReview();
                communityRatings = parseCommunityRatings(responseJson);
                isFavourite = parseFavourite(responseJson.optJSONObject("favourite"));

                isBeenHere = parseBeenHere(responseJson.optJSONObject("been_here"));
                checkinCount = parseCheckinCount(responseJson);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Offline: fall back to the locally stored business; one that isn't stored keeps the
            // extra's.
            BusinessDTO storedBusiness = (new BusinessDatasource(activity.getApplicationContext())).getById(activity.business.getId());
            if (storedBusiness != null) {
                activity.business = storedBusiness;
            }
            responseJson = null;
        }
        // These lookups read activity.business, so offline they use the stored copy set just
        // above.
        amenitiesText = buildAmenitiesQuery();
        cuisinesText = buildCuisinesQuery();
        return responseJson;
    }

    /**
     * Call this to update views after business details have finished loading.
     */
    protected void bindLoadedDetails(JSONObject result) {
        // The argument is not read; the data comes from fields set in doInBackground.
        // setRateListeners must follow setClickListeners so the rate button keeps the rating
        // listener.
        if (activity.business != null) {
            bindDescription();
            bindPriceRange();
            bindPhone();
            bindAmenities();
            bindCuisines();
            // showFoodMenu reads foodMenuFragment, which initFoodMenu may have set in the
            // background.
            activity.showFoodMenu();
            bindOperatingState();
            activity.showCheckinCount(checkinCount);
            showUserReview(userReview);
            bindRatings();
            // Applies the parsed favourite and been-here flags to the buttons and attaches this
            // object as their listener.
            bindStateButtons();
            setClickListeners();
            activity.setRateListeners(userId, userRating);
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return fetchBusinessDetails(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the UI thread, so the activity's views can be changed here.
        bindLoadedDetails(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Captured on the UI thread before doInBackground reads them.
        businessId = String.valueOf(activity.business.getId());
        userId = SharedPreferencesManager.getUserId();
    }

    /**
     * Publish listener for a check-in. A successful post starts the server check-in task and stores it
     * in checkinTask so onStop can cancel it.
     */
    static class CheckinPublishListener extends FacebookAction.BasePublishListener {
        final ProgressDialog progressDialog;
        final FetchBusinessDetailsAsyncTask task;

        @Override
        public void onThinking() {
            // The dialog stays up while the publish is under way. SendCheckinTask dismisses it
            // once the server call ends or is cancelled.
            progressDialog.show();
        }

        @Override
        public void onComplete(Object result) {
            // The result is cast to String; any other type throws ClassCastException.
            onPublishSuccess((String) result);
        }

        @Override
        public void onPublishSuccess(String postId) {
            // The base listener's success handling runs before the server check-in starts.
            super.onPublishSuccess(postId);
            task.activity.checkinTask = new SendCheckinTask(this, postId);
            Utility.executeTaskWithoutArgs(task.activity.checkinTask);
        }

        CheckinPublishListener(FetchBusinessDetailsAsyncTask task, Activity activity, ProgressDialog progressDialog) {
            super(activity);
            this.task = task;
            this.progressDialog = progressDialog;
        }
    }

    /**
     * Reports a published Facebook check-in to the server with the post id from the publish callback.
     * Failures are only logged, and the result is ignored.
     */
    static class SendCheckinTask extends AsyncTask<Object, Object, Object> {
        final CheckinPublishListener listener;
        final String postId;

        @Override
        protected Object doInBackground(Object... params) {
            // getFacebookId may be null, as noted on PublishCheckinRunnable, and it is sent as is.
            String fid = listener.task.activity.getFacebookId();
            // The user id and business id are read from the parent task when this runs, so they
            // are the values captured in its onPreExecute.
            RequestCheckin checkin = new RequestCheckin(listener.task.userId, fid, listener.task.businessId, postId);
            checkin.setRequestCode(301);
            // deviceId holds the value fetchBusinessDetails got from SyncUtils.fetchAuthToken.
            checkin.setAuthToken(listener.task.deviceId);
            // Tracked on this background thread before the post, so it is counted even when the post
            // fails.
            listener.task.activity.trackCheckIn();
            try {
                AppLog.log("CHECKIN JSON: " + checkin.post());
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The check-in is sent, so the progress the publish listener showed ends.
            listener.progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelled by onStop: the progress ends all the same.
            listener.progressDialog.dismiss();
        }

        SendCheckinTask(CheckinPublishListener listener, String postId) {
            this.listener = listener;
            this.postId = postId;
        }
    }

    /**
     * Handed to publishWithPermission, which runs it. The Facebook id may be null when the business
     * URL field doesn't have exactly two parts.
     */
    static class PublishCheckinRunnable implements Runnable {
        final FetchBusinessDetailsAsyncTask task;
        final FacebookAction.BasePublishListener listener;

        @Override
        public void run() {
            // facebookAction is read at run time, so this is the instance startCheckin has just
            // created.
            task.activity.facebookAction.publishStatus(task.activity.getFacebookId(), listener);
        }

        PublishCheckinRunnable(FetchBusinessDetailsAsyncTask task, FacebookAction.BasePublishListener listener) {
            this.task = task;
            this.listener = listener;
        }
    }

    /**
     * Toggles the favourite state on the server. The dialog is built in the constructor, so the task
     * must be created on the UI thread.
     */
    static class ToggleFavouriteTask extends AsyncTask<Void,Void,Void>{
        ProgressDialog progressDialog;
        final FetchBusinessDetailsAsyncTask task;

        /**
         * Runs off the main thread. isFavourite is flipped before the post, and flipped back when the
         * post fails or the server does not answer success.
         */
        protected Void updateFavourite(Void... params) {
            RequestFavourite request = new RequestFavourite(task.deviceId);
            // The favourite flag is toggled before the request is sent.
            request.setUserId(task.userId).setWished(task.isFavourite = !task.isFavourite).setBusinessId(task.businessId);
            JSONObject answer = null;
            try {
                answer = request.submitFavourite();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A missing status counts as a failure too.
            if (answer == null || !"success".equals(answer.optString("status"))) {
                task.isFavourite = !task.isFavourite;
            }
            return null;
        }

        /**
         * Runs on the UI thread, where isFavourite holds the state the server stored. The button and
         * the analytics event both use it.
         */
        protected void onFavouriteUpdated(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // This also runs after a failure, so the button goes back to its earlier state.
            task.activity.favouriteButton.setSelected(task.isFavourite);
            YellowApplication.analytics.getPeople();
            JSONObject properties;
            try {
                properties= new JSONObject();
                properties.put("business_id", task.activity.business.getId());
                properties.put("business_name", task.activity.business.getName());
                properties.put("business_bool", task.isFavourite);
            } catch (JSONException e) {
                throw new RuntimeException(
                        "Cannot write Favorite Business as a super property");
            }
            // Tracked on every completion, failed toggles included, with the business and the flag
            // as it now stands.
            YellowApplication.analytics.track("Favorite restaurant button clicked", properties);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return updateFavourite(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task skips onPostExecute, so the dialog is dismissed here instead.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            onFavouriteUpdated(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isFavourite still holds the old value here, so true means this run removes the
            // favourite. The constructor's message covers adding.
            if (task.isFavourite) {
                progressDialog.setMessage("Removing from favorites...");
            }
            progressDialog.show();
        }

        ToggleFavouriteTask(FetchBusinessDetailsAsyncTask task) {
            this.task = task;
            progressDialog = task.activity.createProgressDialog("Adding to favorites..");
        }
    }

    /**
     * Toggles the been-here state on the server. The dialog is built in the constructor, so the task
     * must be created on the UI thread.
     */
    static class ToggleBeenHereTask extends AsyncTask<Void,Void,Void>{
        ProgressDialog progressDialog;
        final FetchBusinessDetailsAsyncTask task;


        /**
         * Runs off the main thread. The flipped value is flipped back when the post fails or the
         * server does not answer success.
         */
        protected Void updateBeenHere(Void... params) {
            RequestBeenhere request = new RequestBeenhere(task.deviceId);
            // The been-here flag is toggled before the request is sent.
            request.setUserId(task.userId).setBeenHere(task.isBeenHere = !task.isBeenHere).setBusinessId(task.businessId);
            JSONObject answer = null;
            try {
                answer = request.submitBeenHere();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (answer == null || !"success".equals(answer.optString("status"))) {
                task.isBeenHere = !task.isBeenHere;
            }
            return null;
        }

        /**
         * Runs on the UI thread, where isBeenHere holds the state the server stored.
         */
        protected void onBeenHereUpdated(Void result) {
            super.onPostExecute(result);
            task.activity.beenHereButton.setSelected(task.isBeenHere);
            progressDialog.dismiss();
            JSONObject properties;
            try {
                properties = new JSONObject();
                properties.put("business_id", task.activity.business.getId());
                properties.put("business_name", task.activity.business.getName());
                properties.put("business_bool", task.isBeenHere);
            } catch (JSONException e) {
                throw new RuntimeException(
                        "Cannot write Been Here as a super property");
            }
            // Uses the same event properties as the favourite toggle, with isBeenHere as the flag,
            // and is tracked after failures too.
            YellowApplication.analytics.track("Been Here button clicked", properties);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return updateBeenHere(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task skips onPostExecute, so the dialog is dismissed here instead.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void result) {
            onBeenHereUpdated(result);
        }

        @Override
        protected void onPreExecute() {
            // isBeenHere still holds the old value here, so true means this run removes the entry.
            if (task.isBeenHere) {
                progressDialog.setMessage("Removing from beenhere list..");
            }
            progressDialog.show();
        }

        ToggleBeenHereTask(FetchBusinessDetailsAsyncTask task) {
            this.task = task;
            progressDialog = task.activity.createProgressDialog("Adding to beenhere list..");
        }
    }
}
