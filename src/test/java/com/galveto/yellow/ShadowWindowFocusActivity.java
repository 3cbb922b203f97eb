/*
 * Makes Activity.getCurrentFocus fall back to the window's focused view, so code that reads the
 * focus sees what the view hierarchy actually focused.
 */
package com.galveto.yellow;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that Robolectric 4.18.1 leaves out: Activity.getCurrentFocus answers only a view
 * a test named with setCurrentFocus. A phone answers the view focused in the activity's window, as
 * here (a view a test names still wins). Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowWindowFocusActivity extends ShadowActivity {

    /**
     * The activity this shadow stands behind, injected by Robolectric.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        View named = super.getCurrentFocus();
        // A view the test named is returned first. An activity with no window answers that same
        // null instead of asking a window.
        if (named != null || activity.getWindow() == null) {
            return named;
        }
        return activity.getWindow().getCurrentFocus();
    }
}
