package com.galveto.yellow.activity;

import android.view.View;

import com.galveto.yellow.YellowApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map tap: logs the click first, then openMap decides whether a location exists.
 */
class BusinessDetailScrollActivity$7 implements View.OnClickListener {
    final BusinessDetailScrollActivity activity;

    BusinessDetailScrollActivity$7(BusinessDetailScrollActivity businessdetailscrollactivity) {
        activity = businessdetailscrollactivity;
    }

    @Override
    public void onClick(View view) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("business_id", activity.business.getId());
            properties.put("business_name", activity.business.getName());
            YellowApplication.analytics.track("Restaurant Map clicked", properties);
        } catch (JSONException e) {
            throw new RuntimeException("Cannot write Map click as a super property");
        }
        activity.openMap();
    }
}
