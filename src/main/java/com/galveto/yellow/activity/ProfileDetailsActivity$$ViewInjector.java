/*
 * Binds ProfileDetailsActivity's view fields to views found by resource id in `inject`, and clears
 * them again in `reset`. Each step first lets the parent injector bind the base activity's views,
 * then handles this activity's own fields. Any view that ButterKnife's Finder cannot find, or
 * cannot cast to the field's type, stops the binding with an exception that names the field.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife.Finder;

import com.galveto.yellow.R;

public class ProfileDetailsActivity$$ViewInjector<T extends com.galveto.yellow.activity.ProfileDetailsActivity> extends FillGapBaseActivity$$ViewInjector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    // The parent's views are bound first, so base-class fields are already set when this
    // activity's fields are assigned.
    super.inject(finder, target, source);

    View view;
    // Each field takes two steps. `findRequiredView` looks the id up in `source`, then `castView`
    // converts the view to the declared field type; the quoted text is only used in the error
    // message.
    view = finder.findRequiredView(source, R.id.tvprofileName, "field 'tvprofileName'");
    target.nameText = finder.castView(view, R.id.tvprofileName, "field 'tvprofileName'");
    view = finder.findRequiredView(source, R.id.tvprofileDescription, "field 'tvprofileDescription'");
    target.descriptionText = finder.castView(view, R.id.tvprofileDescription, "field 'tvprofileDescription'");
    view = finder.findRequiredView(source, R.id.ivProfile, "field 'ivProfile'");
    target.profileImage = finder.castView(view, R.id.ivProfile, "field 'ivProfile'");
    // The container is found under the platform id `android.R.id.edit`. `onClick` in the activity
    // switches on that same id.
    view = finder.findRequiredView(source, android.R.id.edit, "field 'mFloatingButtonContainer'");
    target.floatingButtonContainer = finder.castView(view, android.R.id.edit, "field 'mFloatingButtonContainer'");
    view = finder.findRequiredView(source, R.id.btnLoginWithFacebook, "field 'btnLoginWithFacebook'");
    target.loginFacebookButton = finder.castView(view, R.id.btnLoginWithFacebook, "field 'btnLoginWithFacebook'");
    view = finder.findRequiredView(source, R.id.btnLoginWithYellow, "field 'btnLoginWithYellow'");
    target.loginYellowButton = finder.castView(view, R.id.btnLoginWithYellow, "field 'btnLoginWithYellow'");
    view = finder.findRequiredView(source, R.id.pbProfile, "field 'pbProfile'");
    target.progressBar = finder.castView(view, R.id.pbProfile, "field 'pbProfile'");
    view = finder.findRequiredView(source, R.id.mSubmenu, "field 'mSubmenu'");
    target.submenu = finder.castView(view, R.id.mSubmenu, "field 'mSubmenu'");
    view = finder.findRequiredView(source, R.id.llSubmenuFavourites, "field 'llSubmenuFavourites'");
    target.favouritesSubmenu = finder.castView(view, R.id.llSubmenuFavourites, "field 'llSubmenuFavourites'");
    view = finder.findRequiredView(source, R.id.llSubmenuBeenhere, "field 'llSubmenuBeenhere'");
    target.beenhereSubmenu = finder.castView(view, R.id.llSubmenuBeenhere, "field 'llSubmenuBeenhere'");
    view = finder.findRequiredView(source, R.id.llSubmenuReviews, "field 'llSubmenuReviews'");
    target.reviewsSubmenu = finder.castView(view, R.id.llSubmenuReviews, "field 'llSubmenuReviews'");
    view = finder.findRequiredView(source, R.id.btnUserWishlist, "field 'btnUserWishlist'");
    target.wishlistText = finder.castView(view, R.id.btnUserWishlist, "field 'btnUserWishlist'");
    view = finder.findRequiredView(source, R.id.mBeenhere, "field 'mBeenhere'");
    target.beenhereCountText = finder.castView(view, R.id.mBeenhere, "field 'mBeenhere'");
    view = finder.findRequiredView(source, R.id.mFavourite, "field 'mFavourite'");
    target.favouriteCountText = finder.castView(view, R.id.mFavourite, "field 'mFavourite'");
    view = finder.findRequiredView(source, R.id.mReview, "field 'mReview'");
    target.reviewCountText = finder.castView(view, R.id.mReview, "field 'mReview'");
    view = finder.findRequiredView(source, R.id.mEmptyView, "field 'mEmptyView'");
    target.emptyView = finder.castView(view, R.id.mEmptyView, "field 'mEmptyView'");
    // `foodJourneyView` is declared as a plain View, so no cast step is needed.
    target.foodJourneyView = finder.findRequiredView(source, R.id.mFoodJourney, "field 'mFoodJourney'");
    view = finder.findRequiredView(source, R.id.mFoodJourneyText, "field 'mFoodJourneyText'");
    target.foodJourneyText = finder.castView(view, R.id.mFoodJourneyText, "field 'mFoodJourneyText'");
  }

  @Override public void reset(T target) {
    // The parent's fields are cleared first, then every field that `inject` set here is set back
    // to null. After that, the activity's null checks in its setters turn late updates into
    // no-ops.
    super.reset(target);

    target.nameText = null;
    target.descriptionText = null;
    target.profileImage = null;
    target.floatingButtonContainer = null;
    target.loginFacebookButton = null;
    target.loginYellowButton = null;
    target.progressBar = null;
    target.submenu = null;
    target.favouritesSubmenu = null;
    target.beenhereSubmenu = null;
    target.reviewsSubmenu = null;
    target.wishlistText = null;
    target.beenhereCountText = null;
    target.favouriteCountText = null;
    target.reviewCountText = null;
    target.emptyView = null;
    target.foodJourneyView = null;
    target.foodJourneyText = null;
  }
}
