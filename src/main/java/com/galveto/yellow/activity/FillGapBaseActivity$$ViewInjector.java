/*
 * Binds the scrolling-header views shared by FillGapBaseActivity subclasses. Required views fail
 * when missing. headerBackgroundView and contentPlaceholder are looked up as optional and stay
 * null when absent, which the base activity checks. EventDetailScrollActivity's injector calls
 * inject and reset here before its own.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class FillGapBaseActivity$$ViewInjector<T extends FillGapBaseActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    target.header = finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.headerBar = finder.findRequiredView(source, R.id.header_bar, "field 'mHeaderBar'");
    target.imageHolder = finder.findRequiredView(source, R.id.image_holder, "field 'mImageHolder'");
    target.headerBackground = finder.findRequiredView(source, R.id.header_background, "field 'mHeaderBackground'");
    // A null description is enough because an optional view that is missing is never reported as
    // an error.
    target.headerBackgroundView = finder.findOptionalView(source, R.id.headerBackgroundView, null);
    target.contentPlaceholder = finder.findOptionalView(source, R.id.contentPlaceholder, null);
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
  }

  @Override public void reset(T target) {
    target.header = null;
    target.headerBar = null;
    target.imageHolder = null;
    target.headerBackground = null;
    target.headerBackgroundView = null;
    target.contentPlaceholder = null;
    target.toolbar = null;
  }
}
