/*
 * Ties the action bar's background alpha to how far a list has scrolled past a header view. The
 * constructor moves the header into the list if needed and installs the helper as the list's only
 * scroll listener. Each onScroll recomputes the alpha in updateActionBar and then forwards the
 * call to the caller's listener. The flags enabled, fadingEnabled and actionBarVisible are read on
 * every update, and each setter reapplies them at once. One ColorDrawable is reused for all
 * updates, so its alpha is the single piece of visible state; Builder sets the flags before build
 * runs the first update.
 */
package com.galveto.yellow.helperclasses;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galveto.yellow.R;

/**
 * Fades the action bar's background in as a list scrolls over its header: transparent while the
 * header is fully shown, opaque once the header has scrolled away. It owns the list's scroll
 * listener (forwarding each call to the one given by setListener) and, once setOnItemClickListener
 * is called, its item click listener.
 */
public class FadingActionBarHelper implements AbsListView.OnScrollListener {

    /**
     * The support action bar is looked up from this activity on every update and never stored, so
     * it may be null at some moments.
     */
    private final ActionBarActivity activity;
    private final ListView listView;
    private final View header;
    /**
     * Created once and reused for every update; later calls change only its alpha, never its
     * colour.
     */
    private final ColorDrawable background;

    /**
     * The caller's scroll listener; while it is null, scroll calls stop at the helper.
     */
    private AbsListView.OnScrollListener listener;
    private boolean fadingEnabled = true;
    private boolean actionBarVisible = false;
    /**
     * False makes updateActionBar return before it touches the action bar.
     */
    private boolean enabled = true;

    /**
     * A header that already holds the list stays where it is; any other header is taken out of
     * its layout and becomes the list's first (not clickable) row. The footer stays with the
     * caller, which adds it to the list itself.
     */
    public FadingActionBarHelper(ActionBarActivity activity, ListView listView, View header, View footer) {
        this.activity = activity;
        this.listView = listView;
        this.header = header;
        this.background = new ColorDrawable(activity.getResources().getColor(R.color.yellow_primary));
        // A null header means no fading, because updateActionBar then sees a height of 0 and keeps
        // the bar opaque. A header that contains the list is left in place, since moving it into
        // the list would detach the list itself.
        if (header != null && !isAncestorOfList(header)) {
            if (ViewCompat.isAttachedToWindow(header)) {
                // A header on screen may be in its parent's measure pass (a ViewPager makes its
                // pages while measuring), so it leaves that parent once the pass is over.
                header.post(new Runnable() {
                    @Override
                    public void run() {
                        moveHeaderIntoList();
                    }
                });
            } else {
                moveHeaderIntoList();
            }
        }
        // This replaces any scroll listener already on the list, so callers hand theirs over
        // through setListener instead.
        listView.setOnScrollListener(this);
    }

    private void moveHeaderIntoList() {
        // The header must leave its current parent first, because a view can have only one parent.
        ViewParent parent = header.getParent();
        // A ListView holds the header as a header view rather than as an ordinary child, so it has
        // to leave through removeHeaderView.
        if (parent instanceof ListView) {
            ((ListView) parent).removeHeaderView(header);
        } else if (parent != null) {
            ((ViewGroup) parent).removeView(header);
        }
        // A list row keeps list layout params, even one the list has not laid out yet.
        header.setLayoutParams(new AbsListView.LayoutParams(header.getLayoutParams()));
        // Added with no data object; the row counts in getHeaderViewsCount, which the click filter
        // in setOnItemClickListener relies on.
        listView.addHeaderView(header, null, false);
    }

    private boolean isAncestorOfList(View view) {
        // Walks from the list's parent up to the root and returns true when view is one of those
        // ancestors, for example a layout that wraps the list.
        for (ViewParent parent = listView.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item clicks on header rows are dropped; the listener gets the list's own position, so
     * header rows count (parent.getAdapter() is the list's header-aware adapter).
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener itemClickListener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with one header, position 0 is the header and is dropped, while
                // position 1 is the first adapter row and is passed on as 1, not 0.
                if (position >= listView.getHeaderViewsCount()) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    /** Gets every scroll call after the helper has used it. */
    public void setListener(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    public void setTitles(String title, String subtitle) {
        ActionBar actionBar = activity.getSupportActionBar();
        // Without a support action bar the titles are simply not set.
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    /** While true the action bar is shown and fully opaque, however far the list is scrolled. */
    public void setActionBarVisible(boolean visible) {
        actionBarVisible = visible;
        updateActionBar();
    }

    /** Without fading the action bar stays opaque. */
    public void setFadingEnabled(boolean fadingEnabled) {
        this.fadingEnabled = fadingEnabled;
        updateActionBar();
    }

    /** While disabled the helper leaves the action bar as it is. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateActionBar();
    }

    /** Leaves the action bar opaque, e.g. when the screen is paused; the next scroll fades it again. */
    public void stop() {
        // The flags are left as they are, so the next onScroll recomputes the alpha from the list
        // position.
        background.setAlpha(255);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener != null) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The update runs before the call is forwarded, so the caller's listener sees a bar that
        // already matches this scroll position.
        updateActionBar();
        if (listener != null) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Alpha = how far the list has scrolled past its top, over the header's height (opaque when
     * the header has no height or has scrolled away).
     */
    private void updateActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        // When disabled or without an action bar nothing changes, and the drawable keeps its last
        // alpha.
        if (!enabled || actionBar == null) {
            return;
        }
        // Stays opaque unless every fading condition below holds.
        int alpha = 255;
        int headerHeight = header == null ? 0 : header.getHeight();
        // Once the first visible position is past 0, the first row has scrolled away, so alpha
        // stays 255 without measuring anything.
        if (fadingEnabled && !actionBarVisible && headerHeight > 0 && listView.getFirstVisiblePosition() == 0) {
            View first = listView.getChildAt(0);
            // The first child's top turns negative as it scrolls up; with no child yet, the scroll
            // counts as 0.
            int scrolled = first == null ? 0 : -first.getTop();
            // Example: a header 400 px high with its first child's top at -100 gives scrolled 100
            // and alpha 100*255/400 = 63 after integer division. A top of -400 or beyond clamps to
            // 255.
            alpha = Math.min(255, Math.max(0, scrolled * 255 / headerHeight));
        }
        // Only show is ever called here, so clearing actionBarVisible leaves the bar shown and
        // merely lets it fade again.
        if (actionBarVisible) {
            actionBar.show();
        }
        background.setAlpha(alpha);
        // The drawable is set on every update, so the bar uses it even if its background was
        // replaced elsewhere in the meantime.
        actionBar.setBackgroundDrawable(background);
    }

    /**
     * Builds a helper over a list and a header, with the options set before build() applied.
     */
    public static class Builder {

        private final ActionBarActivity activity;
        private ListView listView;
        private View headerView;
        /**
         * These defaults match the helper's own, so options left unset behave the same as on a
         * helper built directly.
         */
        private boolean fadingEnabled = true;
        private boolean actionBarVisible = false;
        private boolean enabled = true;

        public Builder(ActionBarActivity activity) {
            this.activity = activity;
        }

        /** The three switches of the helper: fading, action bar held visible, and enabled. */
        public Builder setOptions(boolean fadingEnabled, boolean actionBarVisible, boolean enabled) {
            this.fadingEnabled = fadingEnabled;
            this.actionBarVisible = actionBarVisible;
            this.enabled = enabled;
            return this;
        }

        public Builder setHeaderView(View headerView) {
            this.headerView = headerView;
            return this;
        }

        /**
         * Must be called before build, because the constructor sets the scroll listener on this
         * list straight away.
         */
        public Builder setListView(ListView listView) {
            this.listView = listView;
            return this;
        }

        public FadingActionBarHelper build() {
            // No footer is passed. The two flags are written straight into the fields, and
            // setEnabled then runs the single update that applies all three.
            FadingActionBarHelper helper = new FadingActionBarHelper(activity, listView, headerView, null);
            helper.fadingEnabled = fadingEnabled;
            helper.actionBarVisible = actionBarVisible;
            helper.setEnabled(enabled);
            return helper;
        }
    }
}
