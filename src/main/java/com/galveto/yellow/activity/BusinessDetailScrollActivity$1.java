package com.galveto.yellow.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;

import com.galveto.yellow.YellowApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dial listener for the number chooser. The tapped number is logged to analytics, then called.
 */
class BusinessDetailScrollActivity$1 implements DialogInterface.OnClickListener {
    final BusinessDetailScrollActivity activity;
    final ArrayAdapter adapter;

    BusinessDetailScrollActivity$1(BusinessDetailScrollActivity businessdetailscrollactivity, ArrayAdapter arrayadapter) {
        activity = businessdetailscrollactivity;
        adapter = arrayadapter;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        String phone = (String) adapter.getItem(i);
        // ACTION_CALL dials without user confirmation and needs the CALL_PHONE permission; without
        // it startActivity throws SecurityException.
        Intent intent = new Intent("android.intent.action.CALL");
        YellowApplication.analytics.getPeople();
        try {
            JSONObject properties = new JSONObject();
            properties.put("business_id", activity.business.getId());
            properties.put("number", phone);
            properties.put("business_name", activity.business.getName());
            YellowApplication.analytics.track("Call restaurant button clicked", properties);
        } catch (JSONException e) {
            throw new RuntimeException("Cannot write Called restaurant as a super property");
        }
        intent.setData(Uri.parse((new StringBuilder()).append("tel:").append(phone).toString()));
        activity.startActivity(intent);
    }
}
