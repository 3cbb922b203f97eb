package com.galveto.yellow.fragment;

import android.widget.AbsListView;

/**
 * OnScrollListener for the SearchableFragment which controls image loading depending on the
 * state of the scrolling. It pauses image loading while the list is flinging or the fragment
 * is not visible to the user, and resumes it otherwise.
 */
class SearchableScrollListener implements AbsListView.OnScrollListener {

    final SearchableFragment fragment;

    SearchableScrollListener(SearchableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Do nothing in onScroll
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Pauses while flinging or while the fragment is hidden from the user. Idle and touch
        // scrolling resume loading.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || !fragment.getUserVisibleHint()) {
            fragment.imageLoader.pause();
        } else {
            fragment.imageLoader.resume();
        }
    }
}
