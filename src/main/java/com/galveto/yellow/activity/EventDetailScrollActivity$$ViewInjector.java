/*
 * Binds the event detail layout's views to EventDetailScrollActivity's fields, after the base
 * injector has bound the shared header views, and clears them again in reset. Each
 * findRequiredView call fails with the quoted field description when its id is missing from the
 * layout. castView converts the found View to the type the field declares, so a layout view of the
 * wrong type also fails here instead of later in the activity.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class EventDetailScrollActivity$$ViewInjector<T extends EventDetailScrollActivity> extends FillGapBaseActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    // The superclass binding runs first, so header, headerBar, toolbar and the other shared views
    // are set before this class adds the event-specific fields.
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.shop_head, "field 'mHeaderImage'");
    target.headerImage = finder.castView(view, R.id.shop_head, "field 'mHeaderImage'");
    // titleHeader is declared as a plain View, so it needs no castView step.
    target.titleHeader = finder.findRequiredView(source, R.id.title_header, "field 'mTitleHeader'");
    view = finder.findRequiredView(source, R.id.tvEventName, "field 'tvEventName'");
    target.eventName = finder.castView(view, R.id.tvEventName, "field 'tvEventName'");
    view = finder.findRequiredView(source, R.id.tvBusinessName, "field 'tvBusinessName'");
    target.businessName = finder.castView(view, R.id.tvBusinessName, "field 'tvBusinessName'");
    view = finder.findRequiredView(source, R.id.tvEventsDescriptions, "field 'tvEventsDescriptions'");
    target.eventDescription = finder.castView(view, R.id.tvEventsDescriptions, "field 'tvEventsDescriptions'");
    view = finder.findRequiredView(source, R.id.tvEventsFeatures, "field 'tvEventsFeatures'");
    target.eventFeatures = finder.castView(view, R.id.tvEventsFeatures, "field 'tvEventsFeatures'");
    view = finder.findRequiredView(source, R.id.tvEventExpiration, "field 'tvEventExpiration'");
    target.eventExpiration = finder.castView(view, R.id.tvEventExpiration, "field 'tvEventExpiration'");
    view = finder.findRequiredView(source, R.id.btnMoreEventsFromThisBusiness, "field 'btnMoreEventsFromThisBusiness'");
    target.moreEventsButton = finder.castView(view, R.id.btnMoreEventsFromThisBusiness, "field 'btnMoreEventsFromThisBusiness'");
    view = finder.findRequiredView(source, R.id.ibPhone, "field 'ibPhone'");
    target.phoneButton = finder.castView(view, R.id.ibPhone, "field 'ibPhone'");
    view = finder.findRequiredView(source, R.id.ibCalendar, "field 'ibCalendar'");
    target.calendarButton = finder.castView(view, R.id.ibCalendar, "field 'ibCalendar'");
  }

  @Override public void reset(T target) {
    // Mirrors inject: super clears the base fields, then each field set above is nulled, so the
    // activity keeps no view references after reset.
    super.reset(target);

    target.headerImage = null;
    target.titleHeader = null;
    target.eventName = null;
    target.businessName = null;
    target.eventDescription = null;
    target.eventFeatures = null;
    target.eventExpiration = null;
    target.moreEventsButton = null;
    target.phoneButton = null;
    target.calendarButton = null;
  }
}
