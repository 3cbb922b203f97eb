/*
 * Shows businesses as clustered markers on a Google map, plus a marker at the user's last saved
 * location. createCustomClusterMap checks Play services and then runs setupMap, which obtains the
 * map, moves the camera, places the user marker and builds the Clusterkraf instance over the
 * shared inputPoints list. addBusinesses parses each business's text coordinates into that list.
 * Once Clusterkraf exists, addBusinesses hands it the whole list; before that, the points wait for
 * setup. Clusterkraf reports back through onClusteringStarted and onClusteringFinished, which show
 * a progress indicator only when clustering runs longer than 200 ms.
 */
package com.galveto.yellow.map.cluster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.Options;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.map.CustomInfoWindow;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view that shows businesses as clustered markers together with a marker
 * for the user's current location.
 */
public class MapClusterView extends MapView implements Clusterkraf.ProcessingListener {

	private int markerIconRes;
	/**
	 * Read once in the constructor; setupMap centres the camera and places the user marker here.
	 */
	private double userLat, userLon;
	private BitmapDescriptor userMarkerIcon;
	private Marker userMarker;
	private Clusterkraf clusterkraf;
	private Options clusterOptions;
	/**
	 * Non-null only while a delayed show is pending, between onClusteringStarted and
	 * onClusteringFinished.
	 */
	private DelayedIndeterminateProgressBarRunnable progressBarRunnable;
	/**
	 * Points accumulate across addBusinesses calls until clearBusinesses, so a business passed
	 * twice is added twice.
	 */
	private ArrayList<InputPoint> inputPoints = new ArrayList<InputPoint>();
	/**
	 * Stays null until setupMap obtains it; nothing is drawn on the map before that.
	 */
	private GoogleMap map;
	private final Handler handler = new Handler();
	/**
	 * Cast to Activity in several places, so the view must be inflated from an Activity context or
	 * those casts throw ClassCastException.
	 */
	private Context context;

	public MapClusterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		markerIconRes = R.drawable.map_pin_castly_orange;

		// Uses the fixed fallback coordinates when nothing is stored; later changes to the stored
		// values are not seen by this instance.
		userLat = SharedPreferencesHelper
				.getDouble("users_current_lat", Double.valueOf(27.700514));
		userLon = SharedPreferencesHelper
				.getDouble("users_current_lon", Double.valueOf(85.31188));
	}

	private void showUserMarker(double lat, double lon) {
		LatLng userLocation = new LatLng(lat, lon);
		userMarkerIcon = BitmapDescriptorFactory.fromResource(markerIconRes);
		userMarker = map.addMarker(new MarkerOptions().title("You're here")
				.snippet("UserMarker").icon(userMarkerIcon).position(userLocation));
	}

	private boolean hasValidCoordinates(BusinessDTO businessDTO) {

		// Only rejects null or empty strings; text such as "abc" passes here and is dropped by the
		// NumberFormatException handler in addBusinesses.
		return businessDTO.getLat() != null && businessDTO.getLon() != null
				&& !businessDTO.getLat().equalsIgnoreCase("")
				&& !businessDTO.getLon().equalsIgnoreCase("");
	}

	/**
	 * Must run after map is set, since Clusterkraf is built on it, which is why setupMap calls it
	 * last.
	 */
	private void setupClusterkraf() {
		// options
		clusterOptions = new Options();
		clusterOptions.setTransitionInterpolator(new AccelerateDecelerateInterpolator());

		clusterOptions.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(context));
		clusterOptions.setOnMarkerClickDownstreamListener(new ToastedOnMarkerClickDownstreamListener(context));

		// info windows
		CustomInfoWindow infoWindow = new CustomInfoWindow(context);
		clusterOptions.setInfoWindowDownstreamAdapter(infoWindow);
		clusterOptions.setOnInfoWindowClickDownstreamListener(infoWindow);

		// processing listener
		clusterOptions.setProcessingListener(this);

		// input points
		clusterkraf = new Clusterkraf(map, clusterOptions, inputPoints);
		Log.d("WTF Map", "Done initializing Clusterkraf");
	}

	private void setupMap() {
		if (map == null) {
			// getMap can still return null; then nothing below runs, clusterkraf stays null, and
			// addBusinesses only collects points.
			MapsInitializer.initialize((Activity) getContext());
			map = getMap();
		}

		if (map != null) {
			Log.d("WTF Map", "Have the map, trying to set it up.");
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.getUiSettings().setScrollGesturesEnabled(true);
			map.setMyLocationEnabled(true);

			// The camera aims at the stored user location with zoom 16, tilt 45 and bearing 13,
			// and the move is animated over 1000 ms.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(userLat, userLon)).zoom(16).tilt(45).bearing(13).build();

			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newCameraPosition(cameraPosition);
			map.animateCamera(cameraUpdate, 1000, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
				}

				@Override
				public void onCancel() {
				}
			});

			AppLog.log("Setting the user marker at: " + userLon + " " + userLat);
			// Removing the old marker first keeps a repeated setupMap from leaving two user
			// markers.
			if (userMarker != null) {
				userMarker.remove();
			}

			showUserMarker(userLat, userLon);

			setupClusterkraf();

		}

	}

	/*
	 * Shows the progress indicator if clustering takes longer than 200 ms.
	 */
	@Override
	public void onClusteringStarted() {
		// The null check keeps a second runnable from being posted while one is pending.
		// onClusteringFinished clears the field again.
		if (this.progressBarRunnable == null) {
			this.progressBarRunnable = new DelayedIndeterminateProgressBarRunnable(
					(Activity) this.context);
			handler.postDelayed(progressBarRunnable, 200);
		}
	}

	/**
	 * Adds the businesses that have valid coordinates as input points.
	 *
	 * @param businesses
	 */
	public void addBusinesses(List<BusinessDTO> businesses) {
		// On every valid business this is either set by the parse or reset to null in the catch,
		// so a failed row never reuses the previous coordinates.
		LatLng latLng = null;
		for (BusinessDTO dto : businesses) {
			if (hasValidCoordinates(dto)) {
				AppLog.log("Setting input point for " + dto.getName() + "at "
						+ dto.getLat() + "/" + dto.getLon());
				try {
					// Double.valueOf trims surrounding whitespace, so " 27.7 " parses, while empty
					// or non-numeric text throws and the business is skipped.
					double lat = Double.valueOf(dto.getLat());
					double lng = Double.valueOf(dto.getLon());
					latLng = new LatLng(lat, lng);

				} catch (NumberFormatException e) {
					e.printStackTrace();
					latLng = null;
				}
				if (latLng != null) {
					InputPoint point = new InputPoint(latLng, dto);
					inputPoints.add(point);
				}
			}
		}
		if (clusterkraf != null){
			// The whole accumulated list is passed each time, not just the new points.
			clusterkraf.replace(inputPoints);
		}
	}

	/**
	 * Forgets the points, for a list that is replaced; the next addBusinesses shows its own.
	 */
	public void clearBusinesses() {
		// Clusterkraf is not told here; the map keeps its markers until the next addBusinesses
		// calls replace.
		inputPoints.clear();
	}

	/*
	 * Cancels the pending progress indicator and hides it.
	 */
	@Override
	public void onClusteringFinished() {
		// If clustering ends within 200 ms, the pending runnable is removed and the indicator
		// never appears. Hiding the indicator afterwards covers the case where the runnable
		// already ran.
		if (progressBarRunnable != null) {
			handler.removeCallbacks(progressBarRunnable);
			progressBarRunnable = null;

		}
		((Activity)context).setProgressBarIndeterminateVisibility(false);
	}

	protected boolean checkPlayServices() {
		int availabilityCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context.getApplicationContext());
		// Any other code returns false, whether or not a dialog was shown, so
		// createCustomClusterMap then skips setupMap.
		if (availabilityCode == ConnectionResult.SUCCESS)
			return true;

		if (GooglePlayServicesUtil.isUserRecoverableError(availabilityCode)) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(availabilityCode,
					(Activity) context,
					10);
			errorDialog.show();
		}

		return false;
	}

	public void createCustomClusterMap() {
		Log.d("WTF Map", "Creating the custom cluster map.");
		if (checkPlayServices())
			setupMap();

	}

}
