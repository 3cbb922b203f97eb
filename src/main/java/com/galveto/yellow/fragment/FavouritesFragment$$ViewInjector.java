/*
 * Binds FavouritesFragment's listView and loadStatusView from a view hierarchy by resource id
 * through ButterKnife's Finder; if either view is missing, findRequiredView fails and names the
 * field in its message.
 */
package com.galveto.yellow.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife.Finder;

import com.galveto.yellow.ui.widget.LoadStatusView;

public class FavouritesFragment$$ViewInjector<T extends FavouritesFragment> implements butterknife.ButterKnife.Injector<T> {
  @Override
  public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, 16908298, "field 'mList'");
    target.listView = (ListView) finder.castView(view, 16908298, "field 'mList'");
    view = (View) finder.findRequiredView(source, 2131558512, "field 'mEmpty'");
    target.loadStatusView = (LoadStatusView) finder.castView(view, 2131558512, "field 'mEmpty'");
  }

  /**
   * Clears both bound fields so the fragment no longer holds the views after they go away.
   */
  public void reset(T target) {
    target.listView = null;
    target.loadStatusView = null;
  }
}
