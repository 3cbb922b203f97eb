/*
 * Binds business records to rows inflated from the business_tile layout, keeping a BusinessHolder
 * in each row's tag so its views are looked up only on first inflation. getView sets name and
 * address, loads the logo through the shared image loader from a base URL read from preferences,
 * or else shows one of two placeholder drawables. It also shows the distance divided by 1000 with
 * a "km" suffix. Row ids come from each business's own id.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.util.AppLog;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class BusinessItemAdapter extends ArrayAdapter<BusinessDTO> {

	/**
	 * Picks which of the two placeholders a row without a logo shows.
	 */
	private final Random random;
	private Drawable[] placeholders;
	
	public BusinessItemAdapter(Context context, List<BusinessDTO> values) {
		super(context, R.layout.business_tile, values);
		
		this.placeholders = new Drawable[] {
			context.getResources().getDrawable(R.drawable.bg_misc_9),
			context.getResources().getDrawable(R.drawable.bg_misc_10)
		};
		
		this.random = new Random();
	}
	
	/**
	 * The "0.0" pattern keeps one decimal and a leading zero, so 1.234 gives "1.2" and 0.04 gives
	 * "0.0".
	 */
	private String formatDistance(float distance){
		DecimalFormat df = new DecimalFormat("0.0");
		
		return df.format(distance);
	}
	
	/**
	 * Image loader
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Read once, when the adapter is built, so later changes to the stored base URL don't reach
	 * this adapter.
	 */
	String baseUrl = SharedPreferencesHelper.getString("base_url", "http://backend.example");
	
	@Override
	public boolean isEmpty(){
		return false;
	}

	@Override
	public long getItemId(int position) 
	{
		AppLog.log("id is: "+(getItem(position).getId()));
	    // Uses the business's own id rather than its position, so the id follows the item when the
	    // list is reordered.
	    return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		BusinessDTO business = getItem(position);
		BusinessHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.business_tile, null);
			
			holder = new BusinessHolder();
			
			holder.nameView = (TextView) convertView.findViewById(R.id.text_businessName);
			
			holder.addressView = (TextView) convertView.findViewById(R.id.text_address);
			
			holder.distanceView = (TextView) convertView.findViewById(R.id.date_view);
			holder.logoView =  (ImageView) convertView.findViewById(R.id.image_tile);
			// Set only on first inflation and never updated when the row is recycled for another
			// position.
			holder.position = position;
			convertView.setTag(holder);
		} else {
			holder = (BusinessHolder) convertView.getTag();
		}

		if (business != null) {
			holder.nameView.setText(business.getName());
			holder.addressView.setText(business.getAddress1());
			
			String logoUrl = business.getLogo();
			if(logoUrl != null && !logoUrl.isEmpty()){
				// The logo path is appended to the base URL as it stands, with no separator added.
				String fullUrl = baseUrl + logoUrl;
				this.imageLoader.displayImage(fullUrl, holder.logoView);
			}else{
				// A new random pick on every bind, so a recycled row may show the other
				// placeholder. A logo still loading for the row's earlier business is cancelled.
				this.imageLoader.cancelDisplayTask(holder.logoView);
				holder.logoView.setImageDrawable(placeholders[random.nextInt(2)]);
			}
			
			if(holder.distanceView != null){
				// The distance is divided by 1000 before formatting, so 1234 gives "1.2 km".
				holder.distanceView.setText(formatDistance(business.getDistance() / 1000.0F) + " km");
			}else{
				holder.distanceView.setText("N/A");
			}
		}
		return convertView;
	}

	static class BusinessHolder{
		
		TextView nameView;
		
		TextView addressView;
		
		TextView distanceView;
		
		ImageView logoView;
		
		int position;
	}
}
