// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor, written for this project: names a marker image (a drawable resource or a bitmap); the stand-in map draws nothing, so it is only kept.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return bitmap != null ? "BitmapDescriptor[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]"
                : "BitmapDescriptor[resource 0x" + Integer.toHexString(resourceId) + "]";
    }
}
