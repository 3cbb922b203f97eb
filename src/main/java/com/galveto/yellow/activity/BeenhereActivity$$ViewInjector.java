/*
 * Binds the three views BeenhereActivity needs, by resource id, through Butter Knife's Finder.
 * inject looks up each view in the source and casts it into the target's toolbar, list and
 * emptyView fields, and reset sets those same fields back to null.
 */
package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class BeenhereActivity$$ViewInjector <T extends BeenhereActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This is a required lookup, so the source must contain all three ids before injection; a
    // missing view fails with the quoted description.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'mList'");
    target.list = finder.castView(view, android.R.id.list, "field 'mList'");
    view = finder.findRequiredView(source, R.id.empty, "field 'mEmpty'");
    target.emptyView = finder.castView(view, R.id.empty, "field 'mEmpty'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
    target.list = null;
    target.emptyView = null;
  }
}
