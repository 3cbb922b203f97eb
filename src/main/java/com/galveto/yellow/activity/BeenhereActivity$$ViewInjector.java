package com.galveto.yellow.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class BeenhereActivity$$ViewInjector <T extends BeenhereActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.a(source, R.id.toolbar, "field 'mToolbar'");
    target.toolbar = finder.a(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.a(source, android.R.id.list, "field 'mList'");
    target.list = finder.a(view, android.R.id.list, "field 'mList'");
    view = finder.a(source, R.id.empty, "field 'mEmpty'");
    target.emptyView = finder.a(view, R.id.empty, "field 'mEmpty'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
    target.list = null;
    target.emptyView = null;
  }
}
