/*
 * Binds FavouritesActivity's toolbar field to R.id.toolbar on inject, failing with the quoted
 * description when the layout lacks it, and nulls it on reset.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class FavouritesActivity$$ViewInjector<T extends FavouritesActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
  }
}
