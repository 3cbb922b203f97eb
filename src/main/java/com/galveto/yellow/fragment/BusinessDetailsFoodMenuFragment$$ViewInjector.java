/*
 * ButterKnife uses this injector for BusinessDetailsFoodMenuFragment. inject looks up the title
 * view and the menu list in the given source and stores them in the fragment's fields; it can only
 * run once that view hierarchy exists. reset nulls both fields again.
 */
package com.galveto.yellow.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.galveto.yellow.R;

/**
 * Binds the fragment's menu title and the RecyclerView of menu images by view id.
 */
public class BusinessDetailsFoodMenuFragment$$ViewInjector<T extends com.galveto.yellow.fragment.BusinessDetailsFoodMenuFragment> implements ButterKnife.Injector<T> {
    /**
     * findRequiredView throws if either view is missing from the layout.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title_fixed_header, "field 'mTitle'");
        // mTitle is stored as a plain View, with no cast.
        target.mTitle = view;
        view = finder.findRequiredView(source, android.R.id.list, "field 'menuGridView'");
        // castView converts the view to the field's declared type. The description string names
        // the field in the error if the types do not match.
        target.menuGridView = finder.castView(view, android.R.id.list, "field 'menuGridView'");
    }

    /**
     * Clears both view references so the fragment does not keep views after they are released.
     */
    @Override public void reset(T target) {
        target.mTitle = null;
        target.menuGridView = null;
    }
}
