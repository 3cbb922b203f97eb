/*
 * Shows a two-page rating dialog for one business. The first page holds an overall bar, four
 * sub-rating bars and a revisit checkbox; the second holds a review title and a review text field.
 * onCreateDialog builds the AlertDialog, binds the views and fills them from the bundle written by
 * newInstance, while button handlers wait for onResume, when the dialog's buttons can be fetched.
 * Moving the overall bar copies its value to every sub-bar, and moving a sub-bar sets overall to
 * the sub-bars' mean. Done reports the overall value to the host activity and, when online, hands
 * a RequestRatings to the rater field, optionally after publishing to Facebook; Cancel reports the
 * stored old rating instead.
 */
package com.galveto.yellow.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.helperclasses.FacebookAction;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.net.RatingsListener;
import com.galveto.yellow.net.request.RequestRatings;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRatingsDialogFragment extends
        DialogFragment implements View.OnTouchListener,
        RatingBar.OnRatingBarChangeListener {

    private TextView businessNameView;
    BusinessDTO business;
    AlertDialog dialog;
    /**
     * Overall value of the earlier rating, reported back to the host activity on Cancel so it can
     * show that value again; 0f when newInstance got no ratings.
     */
    private float oldRating;
    /* If it's true, attachButtonListeners() has been called, else, not */
    private boolean listenersAttached;

    private RatingBar.OnRatingBarChangeListener ratingChangeListener;


    View dialogView;
    RatingBar overallRatingBar, ambianceRatingBar, foodRatingBar, servicesRatingBar,
            priceRatingBar;
    CheckBox willRevisitCheckBox;
    EditText titleEdit, detailEdit;
    View reviewPage, ratingsPage;

    /**
     * Receives the RequestRatings built on Done. Set through setRater; it must be set before an
     * online Done without a place, because that path calls it directly.
     */
    RatingsListener.Rater rater;
    /**
     * Read from the arguments; when it is non-null, Done takes the Facebook publishing path.
     */
    String place;



    /**
     * The buttons get null listeners here. attachButtonListeners later replaces each button's
     * click handler, so the dialog closes only where those handlers call dismiss or cancel.
     */
    private AlertDialog createDialog() {
        dialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.service_ratings_dialogs, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setNeutralButton("Next", null)
                .setPositiveButton("Done", null)
                .setNegativeButton("Cancel", null);
        return builder.create();
    }

    public static ServiceRatingsDialogFragment newInstance(String userId,
            BusinessDTO business, String place, RatingsDTO ratings) {
        ServiceRatingsDialogFragment f = new ServiceRatingsDialogFragment();
        Bundle args = new Bundle();
        args.putString("USER_ID", userId);
        args.putParcelable("BUSINESS", business);
        args.putString("Place", place);
        args.putParcelable("RATING_PARCELABLE", ratings);
        // RATING_OLD is stored only when there is an earlier rating, so readArguments reads 0f for
        // a first-time rating.
        if (ratings != null) {
            args.putFloat("RATING_OLD", ratings.getOverall());
        }
        f.setArguments(args);
        return f;
    }

    public void setRater(RatingsListener.Rater rater) {
        this.rater = rater;
    }

    /**
     * Informs the host activity, not the rater field, and only when the activity implements the
     * Rater interface.
     */
    private void notifyRater(final float overall) {
        if(getActivity() instanceof RatingsListener.Rater) {
            ((RatingsListener.Rater) getActivity()).onRatingChanged(overall);
        }
    }

    /**
     * Prefills both pages from an earlier rating. A DTO whose overall is 0 counts as no rating.
     * Example: ratings null and overallValue 0 give setAllRatings(0), which puts every bar at 1.
     */
    private void populateRatings(RatingsDTO ratings,
      final float overallValue) {
        AppLog.log("Set the rating : " + ratings);
        if(ratings != null && ratings.getOverall() != 0) {
            overallRatingBar.setRating(ratings.getOverall());
            ambianceRatingBar.setRating(ratings.getAmbiance());
            foodRatingBar.setRating(ratings.getFood());
            priceRatingBar.setRating(ratings.getPrice());
            servicesRatingBar.setRating(ratings.getServices());
            willRevisitCheckBox.setChecked(ratings.isWillRevisit());
            String review = ratings.getReviewDetail();
            String title = ratings.getReviewTitle();
            // The literal text "null", compared ignoring case, is treated like an empty title and
            // leaves the field unchanged; the review text below uses the same rule.
            if(title != null && !title.isEmpty() && !title.equalsIgnoreCase("null")) {
                titleEdit.setText(title);
            }

            if(review != null && !review.isEmpty() && !review.equalsIgnoreCase("null")) {
                detailEdit.setText(review);
            }

        } else {
            // For all ratings, set the overall one
            setAllRatings(overallValue);
        }
    }

    /**
     * Sends one analytics event per submission. A JSONException from put is rethrown unchecked, so
     * the click handler does not have to catch it.
     */
    private void trackRatingSubmit(RatingsDTO ratings, boolean postedFacebook) {
        JSONObject superProperty;
        try {
            superProperty = new JSONObject();
            superProperty.put("business_id", business.getId());
            superProperty.put("business_name", business.getName());
            superProperty.put("business_value", ratings.getOverall());
            superProperty.put("posted_in_fb", postedFacebook);
        } catch(JSONException e) {
            throw new RuntimeException("Cannot write rating as a super property");
        }
        YellowApplication.analytics.track("Rating/Review button clicked", superProperty);
    }

    /**
     * Each bar uses this fragment as both its touch and its change listener. The sub-bars,
     * checkbox and edit fields are looked up inside their page views, so they must live under
     * those pages in the layout.
     */
    private void bindViews() {
        ratingsPage = dialogView.findViewById(R.id.ratings_page);
        reviewPage = dialogView.findViewById(R.id.review_page);

        overallRatingBar = (RatingBar) dialogView.findViewById(R.id.overall_rating);
        overallRatingBar.setOnTouchListener(this);
        overallRatingBar.setOnRatingBarChangeListener(this);

        ambianceRatingBar = (RatingBar) ratingsPage.findViewById(R.id.ambiance_rating);
        ambianceRatingBar.setOnTouchListener(this);
        ambianceRatingBar.setOnRatingBarChangeListener(this);

        foodRatingBar = (RatingBar) ratingsPage.findViewById(R.id.food_rating);
        foodRatingBar.setOnTouchListener(this);
        foodRatingBar.setOnRatingBarChangeListener(this);

        servicesRatingBar = (RatingBar) ratingsPage.findViewById(R.id.services_rating);
        servicesRatingBar.setOnTouchListener(this);
        servicesRatingBar.setOnRatingBarChangeListener(this);

        priceRatingBar = (RatingBar) ratingsPage.findViewById(R.id.price_rating);
        priceRatingBar.setOnTouchListener(this);
        priceRatingBar.setOnRatingBarChangeListener(this);

        willRevisitCheckBox = (CheckBox) ratingsPage.findViewById(R.id.will_revisit_check);

        businessNameView = (TextView) dialogView.findViewById(R.id.business_name);

        titleEdit = (EditText) reviewPage.findViewById(R.id.review_title_edittext);
        // setFilters replaces any filters set in the layout, which caps the title at 50
        // characters; the detail field below is capped at 1000.
        InputFilter[] filterTitle = new InputFilter[1];
        filterTitle[0] = new InputFilter.LengthFilter(50);
        titleEdit.setFilters(filterTitle);

        detailEdit = (EditText) reviewPage.findViewById(R.id.review_detail_edittext);
        InputFilter[] filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(1000);
        detailEdit.setFilters(filter);


    }

    /**
     * Sets the same value on all five bars, raising 0 to 1. These setRating calls reach
     * onRatingChanged with fromUser false, so they do not start another round of syncing.
     */
    private void setAllRatings(float value) {
        AppLog.log("Set the rating : " + value);
        if(value == 0) {
            value = 1f;
        }
        overallRatingBar.setRating(value);
        ambianceRatingBar.setRating(value);
        foodRatingBar.setRating(value);
        priceRatingBar.setRating(value);
        servicesRatingBar.setRating(value);
    }

    /**
     * Hides the positive and negative buttons and attaches the button listeners, once.
     * Called from onResume(), when the dialog's buttons are available.
     */
    private void attachButtonListeners() {
        // onResume runs on every resume, and this flag keeps the handlers from being attached
        // again and the buttons from being hidden again.
        if(!listenersAttached) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
            // Next moves from the ratings page to the review page and swaps the buttons, so Done
            // and Cancel appear only on the second page.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ratingsPage.setVisibility(View.GONE);
                    reviewPage.setVisibility(View.VISIBLE);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                }
            });

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ratings are collected and reported to the host before the network check,
                    // so the host sees the new overall value even when nothing is sent.
                    final RatingsDTO ratings = collectRatings();

                    notifyRater(ratings.getOverall());

                    if(Utility.isNetworkConnected(getActivity())) {
                        final String title = titleEdit.getText().toString();
                        final String review = detailEdit.getText().toString();
                        ratings.setReviewTitle(title);
                        ratings.setReviewDetail(review);

                        // Plain submission: it sends the ratings with no Facebook post id through
                        // rater and records the event with posted_in_fb false.
                        final Runnable postRatingNoFacebook = new Runnable() {
                            @Override
                            public void run() {
                                RequestRatings action = new RequestRatings();
                                action.setRatings(ratings);
                                rater.onRatingsRequested(action);
                                trackRatingSubmit(ratings, false);
                            }
                        };

                        final FacebookAction action = new FacebookAction(getActivity());
                        if(place != null) {
                            // There's a place to publish to facebook, trigger review publishing
                            final FacebookAction.BasePublishListener listener = new FacebookAction.BasePublishListener(getActivity()) {
                                @Override
                                public void onPublishSuccess(String postId) {
                                    super.onPublishSuccess(postId);
                                    RequestRatings action = new RequestRatings();
                                    action.setRatings(ratings);
                                    action.setFbPostId(postId);
                                    if(rater != null) {
                                        rater.onRatingsRequested(action);
                                    }
                                    trackRatingSubmit(ratings, true);
                                }
                            };
                            Runnable publishReview = new Runnable() {
                                @Override
                                public void run() {
                                    action.publishReview(business, ratings, place, listener);
                                }
                            };
                            // Both runnables go to FacebookAction, and that class decides which
                            // one runs.
                            action.publishWithPermission(publishReview,
                                    postRatingNoFacebook);
                        } else {
                            // No facebook interaction here
                            postRatingNoFacebook.run();
                            // Closes the dialog and returns early, skipping the shared log and
                            // dismiss at the end of the handler.
                            dialog.dismiss();
                            return;
                        }
                    } else {
                        // When offline it opens a notice screen, and no ratings are sent.
                        Intent intent = new Intent();
                        intent.putExtra("noticeType", getResources().getString(
                            R.string.no_network_available_long
                        ));
                        intent.setClass(getActivity(),
                                NoticeDisplayerActivity.class);
                        startActivity(intent);
                    }

                    AppLog.log("Just bailed out!");
                    // Reached after the Facebook path has started or after the offline notice, and
                    // closes the dialog in both cases.
                    dialog.dismiss();
                }
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The earlier overall value is reported before cancel so the host can
                            // undo any change it already showed.
                            notifyOldRating();
                            dialog.cancel();
                        }
                    });
            listenersAttached = true;
        }
    }

    /**
     * This needs bindViews to have run first, because it writes to the bars, checkbox, edit fields
     * and business name view.
     */
    private void readArguments() {
        Bundle args = getArguments();

        RatingsDTO dto = args.getParcelable("RATING_PARCELABLE");
        AppLog.log("Got rating: " + dto);
        // Keys missing from the bundle read as 0f. newInstance() puts RATING_OLD only with a rating,
        // and never RATING_OVERALL.
        oldRating = args.getFloat("RATING_OLD", 0f);
        business = args.getParcelable("BUSINESS");
        float overall = args.getFloat("RATING_OVERALL", 0f);
        // With no earlier rating, overall is 0f, so every bar starts at 1.
        populateRatings(dto, overall);

        businessNameView.setText(business.getName());
        place = args.getString("Place");


    }

    /**
     * Builds the DTO from the bar and checkbox values only. The review title and detail stay null
     * until the Done handler fills them on the online path.
     */
    final RatingsDTO collectRatings() {
        float ambiance = ambianceRatingBar.getRating();
        float food = foodRatingBar.getRating();
        float services = servicesRatingBar.getRating();
        float price = priceRatingBar.getRating();
        boolean willRevisit = willRevisitCheckBox.isChecked();
        float overall = overallRatingBar.getRating();
        return new RatingsDTO(overall, ambiance, food, price, services, willRevisit,
                null, null);
    }

    final void notifyOldRating() {
        if(getActivity() instanceof RatingsListener.Rater) {
            ((RatingsListener.Rater) getActivity()).onRatingChanged(oldRating);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The order matters: createDialog inflates dialogView, bindViews looks up views inside it,
        // and readArguments fills those views.
        dialog = createDialog();
        bindViews();
        readArguments();

        return dialog;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
        // Only user moves are synced, because the programmatic setRating calls made while syncing
        // arrive with fromUser false.
        if (fromUser) {
            if(ratingBar.getId() == R.id.overall_rating) {
                // Set all other ratings to the same value
                setAllRatings(rating);
            } else {
                // A sub-bar dragged to 0 is raised to 1 before the average is taken, so no
                // sub-rating stays at 0.
                if(rating == 0) {
                    ratingBar.setRating(1f);
                }
                updateOverallFromSubRatings();
            }
        }
        // Any extra listener gets every change, including the programmatic ones, after the syncing
        // above.
        if(ratingChangeListener != null) {
            ratingChangeListener.onRatingChanged(ratingBar, rating, fromUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        attachButtonListeners();
    }

    /**
     * Runs on each touch event and reads the bars' current values. Returning false leaves the
     * event to the RatingBar, so the bar still handles the drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.overall_rating:
                setAllRatings(overallRatingBar.getRating());
                break;
            default:
                updateOverallFromSubRatings();
                break;
        }


        return false;
    }

    /**
     * Plain mean of the four sub-bars. Example: ambiance 4, food 3, services 5 and price 1 give 13
     * / 4 = 3.25 for overall.
     */
    private void updateOverallFromSubRatings() {
        float average = (ambianceRatingBar.getRating() + foodRatingBar.getRating()
                + servicesRatingBar.getRating() + priceRatingBar.getRating()) / 4f;
        overallRatingBar.setRating(average);
    }
}
