/*
 * Refresh-button handler that restarts loading when a network is available and otherwise opens the
 * no-connection notice screen.
 */
package com.galveto.yellow.fragment;

import android.view.View;

import com.galveto.yellow.util.Utility;

class BusinessListingRefreshClickListener implements View.OnClickListener {
    final BusinessListingFragment fragment;

    BusinessListingRefreshClickListener(BusinessListingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (Utility.isNetworkConnected(fragment.getActivity())) {
            fragment.onRefresh();
        } else {
            fragment.showNotice();
        }
    }
}
