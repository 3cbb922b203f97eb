/*
 * Binds the views of BusinessDetailScrollActivity's layout to its fields and unbinds them again.
 * inject first lets the superclass injector bind its own fields, then looks up each id in source
 * through the ButterKnife Finder. Every lookup is required, so a layout missing any of these ids
 * fails here instead of leaving a null field. Views stored in TextView or ImageView fields go
 * through castView, while fields typed as plain View take the found view directly. reset mirrors
 * inject: it clears the superclass fields first, then nulls each field set here so the activity
 * stops holding the views.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Extends the FillGapBaseActivity injector with the same type parameter, so T must be the detail
 * activity and the superclass binds the inherited fields on the same target.
 */
public class BusinessDetailScrollActivity$$ViewInjector<T extends com.galveto.yellow.activity.BusinessDetailScrollActivity> extends com.galveto.yellow.activity.FillGapBaseActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // Base fields are bound before these, so anything the superclass injector sets is already in
    // place; without this call the inherited fields would stay null.
    super.inject(finder, target, source);

    View view;
    // The third argument only describes the field; ButterKnife puts it into the error it raises
    // when the id is absent from source.
    view = finder.findRequiredView(source, 2131558541, "field 'tvDescription'");
    // castView returns the view as the field's declared type and reports a mismatched view type
    // with the same id and description.
    target.descriptionView = finder.castView(view, 2131558541, "field 'tvDescription'");
    view = finder.findRequiredView(source, 2131558533, "field 'tvAmenities'");
    target.amenitiesView = finder.castView(view, 2131558533, "field 'tvAmenities'");
    view = finder.findRequiredView(source, 2131558536, "field 'tvCuisines'");
    target.cuisinesView = finder.castView(view, 2131558536, "field 'tvCuisines'");
    view = finder.findRequiredView(source, 2131558529, "field 'tvOperatingState'");
    target.operatingStateView = finder.castView(view, 2131558529, "field 'tvOperatingState'");
    view = finder.findRequiredView(source, 2131558530, "field 'tvOperatingHours'");
    target.operatingHoursView = finder.castView(view, 2131558530, "field 'tvOperatingHours'");
    view = finder.findRequiredView(source, 2131558539, "field 'tvPriceRange'");
    target.priceRangeView = finder.castView(view, 2131558539, "field 'tvPriceRange'");
    view = finder.findRequiredView(source, 2131558518, "field 'tvAddress'");
    target.addressView = finder.castView(view, 2131558518, "field 'tvAddress'");
    view = finder.findRequiredView(source, 2131558517, "field 'ivMap'");
    target.mapView = finder.castView(view, 2131558517, "field 'ivMap'");
    view = finder.findRequiredView(source, 2131558477, "field 'mHeaderImage'");
    target.headerImage = finder.castView(view, 2131558477, "field 'mHeaderImage'");
    view = finder.findRequiredView(source, 2131558515, "field 'mTitleHeader'");
    // titleHeader is declared as View, so no cast is needed; bindTitle and updateHeaderOnScroll
    // later change its click listener and height through this reference.
    target.titleHeader = view;
    view = finder.findRequiredView(source, 2131558528, "field 'mRateAndReview'");
    target.rateAndReviewView = view;
    view = finder.findRequiredView(source, 2131558550, "field 'mCommunityRating'");
    target.communityRatingView = finder.castView(view, 2131558550, "field 'mCommunityRating'");
    view = finder.findRequiredView(source, 2131558551, "field 'mRatingsCount'");
    target.ratingsCountView = finder.castView(view, 2131558551, "field 'mRatingsCount'");
    view = finder.findRequiredView(source, 2131558525, "field 'mUserReview'");
    target.userReviewView = view;
    view = finder.findRequiredView(source, 2131558524, "field 'mUserReviewEmpty'");
    target.userReviewEmptyView = finder.castView(view, 2131558524, "field 'mUserReviewEmpty'");
    view = finder.findRequiredView(source, 2131558522, "field 'mUserReviewSection'");
    target.userReviewSection = view;
    view = finder.findRequiredView(source, 2131558519, "field 'tvBusinessName'");
    target.nameView = finder.castView(view, 2131558519, "field 'tvBusinessName'");
    view = finder.findRequiredView(source, 2131558520, "field 'mCheckinCount'");
    target.checkinCountView = finder.castView(view, 2131558520, "field 'mCheckinCount'");
    view = finder.findRequiredView(source, 2131558545, "field 'mCallButton'");
    target.callButton = view;
    view = finder.findRequiredView(source, 2131558546, "field 'mFavouriteButton'");
    target.favouriteButton = view;
    view = finder.findRequiredView(source, 2131558547, "field 'mCheckinButton'");
    target.checkinButton = view;
    view = finder.findRequiredView(source, 2131558548, "field 'mBeenhereButton'");
    target.beenHereButton = view;
    view = finder.findRequiredView(source, 2131558549, "field 'mRateButton'");
    target.rateButton = view;
  }

  @Override public void reset(T target) {
    super.reset(target);

    // Every field assigned in inject is cleared here, one for one; a field added to inject needs
    // its matching null here too.
    target.descriptionView = null;
    target.amenitiesView = null;
    target.cuisinesView = null;
    target.operatingStateView = null;
    target.operatingHoursView = null;
    target.priceRangeView = null;
    target.addressView = null;
    target.mapView = null;
    target.headerImage = null;
    target.titleHeader = null;
    target.rateAndReviewView = null;
    target.communityRatingView = null;
    target.ratingsCountView = null;
    target.userReviewView = null;
    target.userReviewEmptyView = null;
    target.userReviewSection = null;
    target.nameView = null;
    target.checkinCountView = null;
    target.callButton = null;
    target.favouriteButton = null;
    target.checkinButton = null;
    target.beenHereButton = null;
    target.rateButton = null;
  }
}
