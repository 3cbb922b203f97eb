package com.galveto.yellow;

import android.view.View;
import android.view.ViewRootImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The host's part that Robolectric 4.18.1 leaves out: the window manager telling a shown window
 * that its app is visible (a phone's window session adds it with ADD_FLAG_APP_VISIBLE; the
 * host's does not), so every view reports its window GONE. Here a window is as visible as its
 * root view, as on a phone while the screen shows. Registered for every run in
 * robolectric.properties.
 */
@Implements(ViewRootImpl.class)
public class ShadowAppVisibleViewRootImpl extends ShadowViewRootImpl {

    @Implementation
    protected int getHostVisibility() {
        View view = realObject.getView();
        return view == null ? View.GONE : view.getVisibility();
    }
}
