/*
 * Shows deals as tiles from the deal_tile layout, reading items from the adapter's own list and
 * taking each id from its deal. getView sets a cover image from the base URL plus the deal's cover
 * path, or a placeholder. It also sets the business name, the deal name rendered as HTML (or
 * "Deals" when blank), and the day and month of the deal's end date. remove is routed to
 * removeDeal on the same list.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.DateUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DealsItemAdapter extends ArrayAdapter {

	/**
	 * Loaded once and shared by all tiles whose deal has no cover image.
	 */
	final private Drawable placeholder;

	private Context context;

	private List<DealDTO> deals;
	/**
	 * Copied from the LatLng given to the constructor, which therefore must not be null.
	 */
	private double lat, lng;

	ArrayList<LatLng> latLngs;

	private int lastPosition = -1;
	/**
	 * Image loader
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public DealsItemAdapter(Context context, int textViewResourceId,
	                        List<DealDTO> deals, LatLng latLng) {
		super(context, textViewResourceId, deals);
		this.context = context;
		this.deals = deals;
		this.lat = latLng.latitude;
		this.lng = latLng.longitude;
		this.placeholder = context.getResources().getDrawable(R.drawable.bg_misc_7);
	}

	public DealDTO getDeal(int position) {
		return this.deals.get(position);
	}

	/**
	 * When set, this business's name is shown on every tile instead of each deal's own business
	 * name.
	 */
	private BusinessDTO business = null;
	public void removeDeal(DealDTO deal) {

		// Removes from the backing list only; the adapter isn't notified here, so callers must
		// call notifyDataSetChanged to refresh the tiles.
		this.deals.remove(deal);
	}

	@Override
	public int getCount() {
		return this.deals.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getDeal(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the deal itself, so they stay with the item when the list is reordered.
		return this.deals.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.latLngs = new ArrayList<LatLng>();
		this.latLngs.add(new LatLng(this.lat, this.lng));

		DealDTO dto = this.deals.get(position);
		DealViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.deal_tile, null, false);
			holder = new DealViewHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.tv_deals_title);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_deal);
			holder.container = (LinearLayout) convertView.findViewById(R.id.ll_date_container);
			holder.dayView = (TextView) convertView.findViewById(R.id.day);
			holder.monthView = (TextView) convertView.findViewById(R.id.month);
			holder.businessView = (TextView) convertView.findViewById(R.id.tv_tile_business);
			// Set only on first inflation and never updated when the tile is recycled.
			holder.position = position;

			convertView.setTag(holder);
		} else {
			holder = (DealViewHolder) convertView.getTag();
		}

		if (dto != null) {

			String dealsName = dto.getDealsName();
			AppLog.log("DEALS: adapter: setting imageview " + dealsName);
			if (holder.imageView != null) {

				String coverImg = dto.getCoverImage();
				// Only a null or empty path falls back to the placeholder; a whitespace-only path
				// is appended to the base URL as it stands.
				if (coverImg != null && !coverImg.equalsIgnoreCase("")) {

					String baseUrl = SharedPreferencesHelper.getString("base_url", "http://backend.example");
					String fullUrl = baseUrl + coverImg;
					this.imageLoader.displayImage(fullUrl, holder.imageView);
					AppLog.log("DEALS: adapter: all perfect: deal: "
							+ dealsName + " full CoverImage url: " + fullUrl);
				} else {
					holder.imageView.setImageDrawable(this.placeholder);
					AppLog.log("DEALS: adapter: cover image is null " + dealsName);
				}

			} else {
				AppLog.log("DEALS: adapter: ivDeals is null " + dealsName);
			}

			String businessName = null;
			if (this.business == null) {
				businessName = dto.getBusinessName();
				// A null business name leaves the view's current text unchanged.
				if (businessName != null) {
					holder.businessView.setText(businessName);
				}
			} else if (this.business != null) {
				holder.businessView.setText(this.business.getName());
			}

			if (holder.titleView != null) {
				if (dealsName != null && !dealsName.equalsIgnoreCase("")) {
					// Html.fromHtml renders markup in the name as styled text and decodes
					// entities, so "&amp;" shows as "&".
					holder.titleView.setText(Html.fromHtml(dealsName));
				} else {
					holder.titleView.setText("Deals");
				}
			}

			// show day and month of the deal's end date
			if (holder.container != null) {

				String validTo = dto.getValidTo();
				if (validTo != null && !validTo.equalsIgnoreCase("")) {

					try {
						// The end date is parsed to milliseconds and read back through a Calendar
						// in the device's default time zone. An end date on the 14th shows "14",
						// and the zero-based month index (January is 0) goes to
						// DateUtility.getMonthName.
						long time = DateUtility.parseDateTime(validTo);
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(time);

						holder.dayView.setText(cal.get(Calendar.DAY_OF_MONTH)
								+ "");
						holder.monthView.setText(DateUtility.getMonthName(cal
								.get(Calendar.MONTH))
								+ "");

					} catch (ParseException e) {

						// On a parse failure the stack trace is printed, and the day and month
						// views keep whatever text they had.
						e.printStackTrace();
					}

				}
			}

		}

		return convertView;
	}

	public void remove(Object anObject) {
		// The argument must be a DealDTO, or the cast throws ClassCastException.
		removeDeal((DealDTO) anObject);
	}

	static class DealViewHolder {
		ImageView imageView;

		TextView titleView;

		LinearLayout container;

		TextView dayView;

		TextView monthView;

		TextView businessView;

		int position;

	}

}
