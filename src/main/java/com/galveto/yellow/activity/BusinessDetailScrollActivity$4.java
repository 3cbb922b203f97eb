package com.galveto.yellow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galveto.yellow.YellowApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header tap: logs the click and opens the full-screen gallery.
 */
class BusinessDetailScrollActivity$4 implements View.OnClickListener {
    final BusinessDetailScrollActivity activity;

    BusinessDetailScrollActivity$4(BusinessDetailScrollActivity businessdetailscrollactivity) {
        activity = businessdetailscrollactivity;
    }

    @Override
    public void onClick(View v) {
        try {
            YellowApplication.analytics.getPeople();
            JSONObject properties = new JSONObject();
            properties.put("gallery_business_id", activity.business.getId());
            properties.put("gallery_business_name", activity.business.getName());
            YellowApplication.analytics.track("Business Gallery for business clicked", properties);
        } catch (JSONException e) {
            throw new RuntimeException("Cannot write Gallery Business clicked as a super property");
        }
        String imageUrls[] = activity.getImageUrls();
        // A business without images has no gallery to open.
        if (imageUrls == null || imageUrls.length == 0) {
            return;
        }
        String imageUrl = (new StringBuilder()).append(activity.baseUrl).append(imageUrls[activity.imageIndex]).toString();
        // Offline with the image not cached, the tap is still tracked but nothing opens.
        if (activity.isImageAvailable(imageUrl)) {
            Intent intent = new Intent(activity, ImagePagerFullScreenActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArray("com.nostra13.example.universalimageloader.IMAGES", imageUrls);
            // imageIndex is the one chosen in showHeaderImage, so the pager starts on the header
            // image.
            bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", activity.imageIndex);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }
}
