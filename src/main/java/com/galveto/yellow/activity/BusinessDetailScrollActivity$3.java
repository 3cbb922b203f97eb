package com.galveto.yellow.activity;

import android.view.View;

import com.galveto.yellow.fragment.ServiceRatingsDialogFragment;
import com.galveto.yellow.model.dto.RatingsDTO;

/**
 * Opens the rating dialog with the user id and rating that were captured when setRateListeners
 * ran.
 */
class BusinessDetailScrollActivity$3 implements View.OnClickListener {
    final BusinessDetailScrollActivity activity;
    final String userId;
    final RatingsDTO ratings;

    BusinessDetailScrollActivity$3(BusinessDetailScrollActivity businessdetailscrollactivity, String s, RatingsDTO ratingsdto) {
        activity = businessdetailscrollactivity;
        userId = s;
        ratings = ratingsdto;
    }

    @Override
    public void onClick(View view) {
        if (activity.isOnline()) {
            String fid = activity.getFacebookId();
            // Checking the "dialog" tag keeps a second tap from stacking another rating dialog.
            if (activity.getSupportFragmentManager().findFragmentByTag("dialog") == null) {
                ServiceRatingsDialogFragment dialog = ServiceRatingsDialogFragment.newInstance(userId, activity.business, fid, ratings);
                dialog.setRater(activity);
                dialog.show(activity.getSupportFragmentManager(), "dialog");
            }
        } else {
            NoticeDisplayerActivity.show(activity);
        }
    }
}
