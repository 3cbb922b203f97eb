package com.galveto.yellow.activity;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.galveto.yellow.util.AppLog;

/**
 * Requests the static map sized from the measured view, then removes itself so the map is
 * requested only once.
 */
class BusinessDetailScrollActivity$6 implements ViewTreeObserver.OnGlobalLayoutListener {
    final BusinessDetailScrollActivity activity;
    final ImageView imageView;
    final String latitude;
    final String longitude;

    BusinessDetailScrollActivity$6(BusinessDetailScrollActivity businessdetailscrollactivity, ImageView imageview, String s, String s1) {
        activity = businessdetailscrollactivity;
        imageView = imageview;
        latitude = s;
        longitude = s1;
    }

    @Override
    public void onGlobalLayout() {
        // The width is scaled by 2.5 and scale=2 asks for a double-density image. A 400x200 view
        // requests size=1000x200.
        int width = (int) (imageView.getWidth() * 2.5D);
        int height = imageView.getHeight();
        String position = (new StringBuilder()).append(latitude).append(",").append(longitude).toString();
        String markerUrl = (new StringBuilder()).append("http://maps.google.com/maps/api/staticmap?center=").append(position).append("&zoom=15&size=").append(width).append("x").append(height).append("&scale=2&sensor=false&markers=&markers=icon:http://admin.listings.example/images/marker/map_marker.png%7C").append(position).toString();
        AppLog.log((new StringBuilder()).append("Map url : ").append(markerUrl).toString());
        ImageLoader.getInstance().displayImage(markerUrl, imageView, (new DisplayImageOptions.Builder()).showImageOnLoading(2130837881).showImageForEmptyUri(2130837881).showImageOnFail(2130837881).displayer(new FadeInBitmapDisplayer(64)).build());
        if (Build.VERSION.SDK_INT < 16) {
            activity.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            activity.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }
}
