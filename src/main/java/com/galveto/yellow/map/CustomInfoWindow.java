/*
 * Builds the popup shown when a clustered map marker is tapped, and opens the matching business
 * when that popup is tapped. For each marker, getInfoContents finds the BusinessDTO in the cluster
 * point whose name equals the marker title, then inflates a fresh view with the name, the distance
 * from the device, the opening status and a logo, keeping both the marker and the business in
 * fields. The logo path is the marker snippet appended to a base URL kept in preferences. Once the
 * image loads asynchronously, refreshMarker hides and reshows the window so the map redraws it.
 * onInfoWindowClick uses the business found by the last getInfoContents call, so the two must run
 * in that order.
 */
package com.galveto.yellow.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.InfoWindowDownstreamAdapter;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.galveto.yellow.R;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.DateUtility;

import java.text.DecimalFormat;

/**
 * Class to present a custom info window, given the Marker and its corresponding
 * ClusterPoint details.
 * This class is used with the ClusterKraf library package for displaying the
 * info window upon click of a {@link com.google.android.gms.maps.model.Marker}
 */
public class CustomInfoWindow implements InfoWindowDownstreamAdapter, OnInfoWindowClickDownstreamListener {

    private final Context context;
    /**
     * Set only by getInfoContents and read by onInfoWindowClick, so it refers to the marker whose
     * window was built last.
     */
    private BusinessDTO business;
    private View infoView;
    private final String baseUrl;
    protected ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * The marker whose window was built last; refreshMarker reshows only this one.
     */
    private Marker marker;

    public CustomInfoWindow(Context context) {
        this.context = context;
        // The stored base URL is prefixed to each marker's snippet to form the logo address; the
        // literal is used when no value is stored.
        baseUrl = SharedPreferencesHelper.getString("base_url", "http://admin.directory.example");

        //create the image loader
        imageLoader = ImageLoader.getInstance();
        //setup the display options
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_100x100)
                .showImageOnFail(R.drawable.default_100x100)
                .showImageOnLoading(R.drawable.default_100x100)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)//to reduce memory usage
                .build();
    }

    /**
     * Loads the image from the passed in imageUrl and sets it
     * on the passed in imageView.
     *
     * @param imageUrlAlt the alt path of the image excluding
     *                    the baseUrl
     * @param imageUrl    the fully formed image URL.
     * @param imageView   the imageView into which the image is
     *                    to be set.
     */
    private void loadImage(String imageUrlAlt, String imageUrl, ImageView imageView) {
        // Invalid URLs and the user marker skip loading entirely, leaving the placeholder that the
        // caller set.
        boolean valid = isValidImageUrl(imageUrlAlt, imageUrl);
        // A logo already in the memory cache is set at once, while the window is being built, so
        // refreshing then would build the window again, and again.
        final boolean cached = !MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrl, imageLoader.getMemoryCache()).isEmpty();

        if (valid) {
            // The load is asynchronous, and the map draws an info window as a snapshot, so the
            // bitmap only appears after refreshMarker makes the map build the contents again.
            imageLoader.displayImage(imageUrl, imageView, displayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            AppLog.log("Image loaded successfully!");
                            AppLog.log(imageUri);
                            ImageView iv = (ImageView) view;
                            // The bitmap is set explicitly on the view passed back to the
                            // listener.
                            iv.setImageBitmap(loadedImage);
                            // On the rebuild the bitmap is already in the memory cache, so cached
                            // is true and no further refresh follows; a logo cached from the start
                            // never triggers one.
                            if (!cached) {
                                refreshMarker();
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // On failure the placeholder from showImageOnFail stays and the window
                            // is not refreshed.
                            super.onLoadingFailed(imageUri, view, failReason);
                            AppLog.log("Image loading failed!");
                            AppLog.log(imageUri);
                        }
                    }
            );

        }
    }

    private boolean isUserMarker() {
        // The user's own marker is told apart by a snippet equal to "UserMarker", the same field
        // that carries a business's logo path.
        String title = marker.getSnippet();
        boolean isUserMarker = title != null && title.equals("UserMarker");
        return isUserMarker;
    }

    /**
     * @param imageUrlAlt the alternative image URL( excluding the base URL)
     * @param imageUrl    the fully formed image URL.
     * @return {@code true} if both imageUrlAlt and imageUrl are valid image URLs and the
     * current marker is not a user marker.
     */
    private boolean isValidImageUrl(String imageUrlAlt, String imageUrl) {
        // Both strings must be non-null, non-empty and not the text "null". Because imageUrl is
        // baseUrl plus the snippet, a null snippet gives an imageUrl ending in "null" that passes
        // its own checks, so the imageUrlAlt checks are the ones that reject it.
        boolean isValid = imageUrlAlt != null
                && imageUrl != null
                && !imageUrlAlt.equalsIgnoreCase("")
                && !imageUrlAlt.equalsIgnoreCase("null")
                && !imageUrl.equalsIgnoreCase("null")
                && !imageUrl.equalsIgnoreCase("")
                && !isUserMarker();
        return isValid;
    }

    /**
     * Refreshes the marker by hiding and showing
     * its info window again.
     */
    final void refreshMarker() {
        // Only a window that is still open is refreshed; if the user closed it before the image
        // arrived, nothing is shown again.
        if (marker != null && marker.isInfoWindowShown()) {
            // Hiding and then showing makes the map ask for the contents again, which builds a new
            // view with the now cached image.
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Defines the default info window adapter.
     *
     * @param marker       the marker for which the info window is shown.
     * @param clusterPoint the cluster point for the marker.
     * @return always {@code null}.
     */
    @Override
    public View getInfoWindow(Marker marker, ClusterPoint clusterPoint) {
        // Returning null keeps the default window frame and has the map ask getInfoContents for
        // the inner content.
        return null;
    }

    /**
     * @return the distance of the location of the current business
     * to the last known location of the user's device in meters, or -1
     * if it can't be determined.
     */
    private float getDistanceToBusiness() {
        // -1 marks an unknown distance; getInfoContents hides the distance view on exactly this
        // value.
        float distance = -1;
        if (business != null) {
            // The tracker is created on first use, so an early window can show no distance until a
            // location arrives.
            FusedLocationTracker tracker = FusedLocationTracker.getInstance(context);
            Location location = tracker.getLocation();
            if (location != null) {
                AppLog.log("Got Location for InfoWindow " + location);
                float[] results = new float[1];
                // The business coordinates are stored as strings and parsed here; distanceBetween
                // writes the distance in metres into results[0].
                Location.distanceBetween(location.getLatitude(),
                        location.getLongitude(),
                        Double.parseDouble(business.getLat()),
                        Double.parseDouble(business.getLon()), results);
                AppLog.log("The distance between is " + results[0]);
                distance = results[0];
            } else {
                AppLog.log("Didn't get location!");
            }
        }
        return distance;
    }

    /**
     * Finds the business in the cluster point whose name matches the marker's title.
     *
     * @param marker       the marker to match
     * @param clusterPoint the cluster point holding the businesses
     * @return the matching business, or {@code null} if none matches.
     */
    private BusinessDTO findBusiness(Marker marker, ClusterPoint clusterPoint) {
        // A null cluster point counts as empty, so the method returns null.
        int size = clusterPoint != null ? clusterPoint.size() : 0;
        for (int i = 0; i < size; i++) {
            // Each point's tag holds a BusinessDTO; the first whose name equals the marker title
            // is returned, so two same-named businesses in one cluster resolve to the first.
            BusinessDTO business = (BusinessDTO) clusterPoint.getPointAtOffset(i).getTag();
            boolean sameTitle = marker.getTitle().equals(business.getName());
            if (sameTitle) {
                return business;
            }
        }
        return null;
    }

    /**
     * Builds the info window content showing the business name, distance,
     * opening status and image.
     *
     * @param marker       the marker for which the info window is shown.
     * @param clusterPoint the cluster point for the marker.
     * @return the view for the info window contents.
     */
    @Override
    public View getInfoContents(Marker marker, ClusterPoint clusterPoint) {
        // Stored first so that isUserMarker below, and refreshMarker later, work on this marker.
        this.marker = marker;
        business = findBusiness(marker, clusterPoint);

        LayoutInflater layoutInflater = LayoutInflater.from(context);//works through the xml to build the view
        // A new view is inflated on every call and replaces infoView.
        infoView = layoutInflater.inflate(R.layout.item_info_window, null);//use xml as a basis for displayed content

        TextView nameView = (TextView) infoView.findViewById(R.id.tv_title);
        nameView.setText(marker.getTitle());

        TextView statusView = (TextView) infoView.findViewById(R.id.open_status);
        ImageView ivBusinessImage = ((ImageView) infoView.findViewById(R.id.image_info_window));
        TextView distanceView = (TextView) infoView.findViewById(R.id.pop_distance);


// "show distance from user" in your info window
        float distance = getDistanceToBusiness();
        String distanceValue;
        // An exact comparison works here because -1 is only ever assigned as the marker value, and
        // a real distance is never negative.
        if (distance == -1) {
            distanceView.setVisibility(View.GONE);
        } else {
            DecimalFormat formatter;
            formatter = new DecimalFormat("#.#");
            // Metres become kilometres with at most one decimal, rounded half-even: 1234 m gives
            // "1.2 km" and 2000 m gives "2 km".
            distanceValue = formatter.format(distance / 1000) + " km";
            distanceView.setVisibility(View.VISIBLE);
            distanceView.setText(distanceValue);
        }

// Getting the LOGO image
        String imgAlt = marker.getSnippet();
        String imgUrl = baseUrl + imgAlt;

        if (isUserMarker()) {
            ivBusinessImage.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            // A zero minimum width lets the smaller user window shrink to fit its name and
            // distance.
            infoView.setMinimumWidth(0);
        } else {
            ivBusinessImage.setVisibility(View.VISIBLE);
            ivBusinessImage.setImageResource(R.drawable.default_100x100);
            // Status 1 shows green "OPEN" and 0 shows red "CLOSED"; for 2 the view is only made
            // visible with the text it already has, and any other value leaves it as inflated.
            int openingStatus = DateUtility.getOpeningStatus(business, context);
            if (openingStatus == 1) {// open
                statusView.setText("OPEN");
                statusView.setVisibility(View.VISIBLE);
                statusView.setTextColor(context.getResources().getColor(R.color.green_open));
                statusView.setText("OPEN");
            } else if (openingStatus == 0) {// closed
                statusView.setText("CLOSED");
                statusView.setVisibility(View.VISIBLE);
                statusView.setTextColor(context.getResources().getColor(R.color.red_closed));
                statusView.setText("CLOSED");
            } else if (openingStatus == 2) {
                statusView.setVisibility(View.VISIBLE);
            }
        }
        // The placeholder is set again for both branches before loadImage, which leaves it in
        // place for user markers and rejected URLs.
        ivBusinessImage.setImageResource(R.drawable.default_100x100);
        loadImage(imgAlt, imgUrl, ivBusinessImage);

        AppLog.log("MAP IMAGE URL: " + imgUrl + " base url: " + baseUrl);
        return infoView;
    }

    /**
     * Handles the event when the info window is clicked and opens
     * the detail screen of the business.
     *
     * @param marker       the clicked marker
     * @param clusterPoint the cluster point for the marker
     * @return {@code true} if a business was found and opened.
     */
    @Override
    public boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint) {
        AppLog.log("InfoWindow just clicked! " + marker.getTitle());
        boolean handled = false;
        // Uses the business from the last getInfoContents call, not the marker passed in; with no
        // match it returns false.
        if (business != null) {
            Intent intent = new Intent(context, BusinessDetailScrollActivity.class);
            // Passed as an extra, so BusinessDTO must be Serializable or Parcelable.
            intent.putExtra("business", business);
            context.startActivity(intent);
            handled = true;
        }
        return handled;
    }
}
