/*
 * Binds views of ProfileEditorActivity's layout to its fields. inject first lets the
 * FillGapBaseActivity binder fill the inherited fields, then looks up each required id in the
 * source and casts it onto the matching field; reset clears the same four fields after the
 * parent's reset. The quoted field names only appear in the messages raised when a required view
 * is missing or has the wrong type.
 */
package com.galveto.yellow.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

public class ProfileEditorActivity$$ViewInjector<T extends ProfileEditorActivity> extends FillGapBaseActivity$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.castView(finder.findRequiredView(source, R.id.container, "field 'mContainer'"), R.id.container, "field 'mContainer'");
    target.mContainer = (ViewGroup) view;
    view = finder.castView(finder.findRequiredView(source, R.id.tvprofileName, "field 'tvprofileName'"), R.id.tvprofileName, "field 'tvprofileName'");
    target.tvprofileName = (TextView) view;
    view = finder.castView(finder.findRequiredView(source, R.id.tvprofileDescription, "field 'tvprofileDescription'"), R.id.tvprofileDescription, "field 'tvprofileDescription'");
    target.tvprofileDescription = (TextView) view;
    view = finder.castView(finder.findRequiredView(source, R.id.ivProfile, "field 'ivProfile'"), R.id.ivProfile, "field 'ivProfile'");
    target.ivProfile = (ImageView) view;
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.mContainer = null;
    target.tvprofileName = null;
    target.tvprofileDescription = null;
    target.ivProfile = null;
  }
}
