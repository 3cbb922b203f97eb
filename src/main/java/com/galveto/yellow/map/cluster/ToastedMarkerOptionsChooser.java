/*
 * Builds marker options for Clusterkraf. A group of more than one point gets a cluster icon with
 * its count drawn on it and a plural title. A single point gets the fixed marker icon, with its
 * business name as the title and its logo text as the snippet. The three text paints are prepared
 * once in the constructor and picked by cluster size in createClusterIcon.
 */
package com.galveto.yellow.map.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;
import com.galveto.yellow.R;
import com.galveto.yellow.model.dto.BusinessDTO;

import java.lang.ref.WeakReference;

/**
 * Chooses the icon and texts of the markers: clusters get an icon with their
 * size drawn on it, single points show their business.
 */
public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {

	private final Paint smallTextPaint;
	private final Paint mediumTextPaint;
	private final Paint largeTextPaint;
	/**
	 * Held weakly; once the context is gone, choose leaves the marker options untouched.
	 */
	private final WeakReference<Context> contextRef;

	public ToastedMarkerOptionsChooser(Context context) {
		contextRef = new WeakReference<Context>(context);

		Resources res = context.getResources();
		mediumTextPaint = new Paint();
		mediumTextPaint.setColor(Color.BLACK);
		mediumTextPaint.setAlpha(255);
		mediumTextPaint.setTextSize(5);
		mediumTextPaint.setTextAlign(Paint.Align.CENTER);
		mediumTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,
				Typeface.NORMAL));
		// Replaces the size 5 set above. The large and small paints copy this one and change only
		// the size, so they share its colour, alignment and typeface.
		mediumTextPaint.setTextSize(res
				.getDimension(R.dimen.cluster_text_size_medium));

		largeTextPaint = new Paint(mediumTextPaint);
		largeTextPaint.setTextSize(res
				.getDimension(R.dimen.cluster_text_size_large));

		smallTextPaint = new Paint(mediumTextPaint);
		smallTextPaint.setTextSize(res
				.getDimension(R.dimen.cluster_text_size_small));
	}

	@SuppressLint("NewApi")
	private Bitmap createClusterIcon(Resources res, int resource, int pointCount) {
		// use mutable bitmap if making edits to an existing bitmap (such as
		// drawing the number onto it)
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Before Honeycomb the decoded bitmap is immutable, so it is copied below to a mutable
		// ARGB_8888 bitmap, because a Canvas can only draw on a mutable one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			options.inMutable = true;
		Bitmap bm = BitmapFactory.decodeResource(res, resource, options);
		// draw the count on the bitmap and return it
		Bitmap clusterIcon = !bm.isMutable() ? bm.copy(
				Bitmap.Config.ARGB_8888, true) : bm;
		Canvas canvas = new Canvas(clusterIcon);

		Paint paint;
		float ty;
		// The text y value is a baseline measured from the icon's top. Example: on a 100 px tall
		// icon, 42 points use the small paint at y = 64, 250 points use the medium paint at 60,
		// and 1500 use the large paint at 56.
		if (pointCount < 100) {
			paint = smallTextPaint;
			ty = bm.getHeight() * 0.64f;
		} else if (pointCount < 1000) {
			paint = mediumTextPaint;
			ty = bm.getHeight() * 0.6f;
		} else {
			paint = largeTextPaint;
			ty = bm.getHeight() * 0.56f;
		}
		// With centre alignment, x marks the middle of the text, so half the bitmap width centres
		// it.
		canvas.drawText(String.valueOf(pointCount), bm.getWidth() * 0.5f, ty,
				paint);
		return clusterIcon;
	}

	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		Context context = contextRef.get();
		if (context != null) {
			Resources res = context.getResources();

			BitmapDescriptor icon = null;
			String title = null;
			String url = null;

			if (clusterPoint.size() > 1) {
				res.getQuantityString(
						R.plurals.google_cluster_marker_size_text,
						clusterPoint.size(), clusterPoint.size());
				final int clusterSize = clusterPoint.size();
				icon = BitmapDescriptorFactory.fromBitmap(createClusterIcon(res,
						R.drawable.google_cluster_marker, clusterSize));
				title = res.getQuantityString(
						R.plurals.google_cluster_marker_size_text, clusterSize,
						clusterSize);

			} else {
				// Assumes every point's tag is a BusinessDTO, as MapClusterView.addBusinesses sets
				// it; any other tag throws ClassCastException.
				BusinessDTO business = (BusinessDTO) clusterPoint.getPointAtOffset(0).getTag();

				icon = BitmapDescriptorFactory
						.fromResource(R.drawable.google_marker);

				title = business.getName();
				url = business.getLogo();
			}
			markerOptions.icon(icon);
			markerOptions.title(title);
			// The bottom centre of the icon sits on the position, and the info window opens at the
			// icon's top centre.
			markerOptions.anchor(0.5f, 1.0f);
			markerOptions.infoWindowAnchor(0.5f, 0.0f);
			// Null for clusters, so only single businesses carry their logo text in the snippet.
			markerOptions.snippet(url);
		}
	}

}
