package com.galveto.yellow.fragment;

import android.view.View;

import com.galveto.yellow.util.Utility;

/**
 * Click listener to handle clicks on refresh button in the {@link com.galveto.yellow.ui.widget.LoadStatusView}
 */
class RefreshClickListener implements View.OnClickListener {
    final PromosAndDealsFragment fragment;

    RefreshClickListener(PromosAndDealsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Reloads only when a network is connected. Otherwise it opens the no-connection notice
        // instead of starting a load.
        if (Utility.isNetworkConnected(fragment.getActivity())) {
            fragment.onRefresh();
        } else {
            fragment.showNotice();
        }
    }
}
