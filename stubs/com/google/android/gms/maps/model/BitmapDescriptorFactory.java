// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptorFactory, written for this project: makes the BitmapDescriptors markers are given.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * @param resourceId a drawable resource id
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        // Needs no earlier MapsInitializer.initialize call here, unlike the real factory.
        return new BitmapDescriptor(resourceId, null);
    }

    /**
     * @param image the marker image
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(0, image);
    }
}
