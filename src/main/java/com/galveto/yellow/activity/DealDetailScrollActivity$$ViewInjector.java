/*
 * Binds the views of the deal detail layout to the fields of DealDetailScrollActivity after the
 * parent injector binds the base activity's fields, and clears them again on reset. inject looks
 * up each id in the source through the finder and casts it where the field has a narrower type.
 * reset nulls each field that inject set.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class DealDetailScrollActivity$$ViewInjector<T extends DealDetailScrollActivity>
    extends FillGapBaseActivity$$ViewInjector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // The parent injector runs first, so fields declared in the base activity are bound before
    // this class's own fields.
    super.inject(finder, target, source);

    View view;
    // findRequiredView throws when the id is absent from the layout, and the description names the
    // field in that failure.
    view = finder.findRequiredView(source, R.id.image, "field 'mHeaderImage'");
    target.mHeaderImage = finder.castView(view, R.id.image, "field 'mHeaderImage'");
    view = finder.findRequiredView(source, R.id.title_header, "field 'mTitleHeader'");
    // mTitleHeader is declared as a plain View, so the found view is assigned without a cast.
    target.mTitleHeader = view;
    view = finder.findRequiredView(source, R.id.wv_deals_description, "field 'dealDescription'");
    target.dealDescription = finder.castView(view, R.id.wv_deals_description, "field 'dealDescription'");
    view = finder.findRequiredView(source, R.id.wv_deals_features, "field 'dealFeatures'");
    target.dealFeatures = finder.castView(view, R.id.wv_deals_features, "field 'dealFeatures'");
    // ibPhone is looked up as optional, so a layout without that id gives null here instead of
    // failing.
    view = finder.findOptionalView(source, R.id.ibPhone, null);
    target.ibPhone = finder.castView(view, R.id.ibPhone, "field 'ibPhone'");
    view = finder.findRequiredView(source, R.id.ibCalendar, "field 'ibCalendar'");
    target.ibCalendar = finder.castView(view, R.id.ibCalendar, "field 'ibCalendar'");
    view = finder.findRequiredView(source, R.id.btn_more_deals_from_this_business, "field 'btnMoreDealsFromThisBusiness'");
    target.btnMoreDealsFromThisBusiness = finder.castView(view, R.id.btn_more_deals_from_this_business, "field 'btnMoreDealsFromThisBusiness'");
    view = finder.findRequiredView(source, R.id.btn_get_deal_coupon, "field 'btnGetDealCoupon'");
    target.btnGetDealCoupon = finder.castView(view, R.id.btn_get_deal_coupon, "field 'btnGetDealCoupon'");
    view = finder.findRequiredView(source, R.id.tv_deals_name, "field 'tvDealsName'");
    target.tvDealsName = finder.castView(view, R.id.tv_deals_name, "field 'tvDealsName'");
    view = finder.findRequiredView(source, R.id.tv_business_name, "field 'tvBusinessName'");
    target.tvBusinessName = finder.castView(view, R.id.tv_business_name, "field 'tvBusinessName'");
    view = finder.findRequiredView(source, R.id.tv_deal_coupon, "field 'tvDealCoupon'");
    target.tvDealCoupon = finder.castView(view, R.id.tv_deal_coupon, "field 'tvDealCoupon'");
    view = finder.findRequiredView(source, R.id.tv_deal_expiration, "field 'tvDealExpiration'");
    target.tvDealExpiration = finder.castView(view, R.id.tv_deal_expiration, "field 'tvDealExpiration'");
  }

  @Override
  public void reset(T target) {
    // Base fields are cleared through super, then the same twelve fields that inject assigned are
    // released here.
    super.reset(target);

    target.mHeaderImage = null;
    target.mTitleHeader = null;
    target.dealDescription = null;
    target.dealFeatures = null;
    target.ibPhone = null;
    target.ibCalendar = null;
    target.btnMoreDealsFromThisBusiness = null;
    target.btnGetDealCoupon = null;
    target.tvDealsName = null;
    target.tvBusinessName = null;
    target.tvDealCoupon = null;
    target.tvDealExpiration = null;
  }
}
