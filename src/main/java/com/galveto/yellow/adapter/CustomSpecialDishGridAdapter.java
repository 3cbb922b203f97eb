/*
 * Shows special dishes in a grid using the special_dishes_item_grid_one layout, each cell holding
 * a name and an image loaded from the base URL plus the dish's image path, or hidden when there is
 * no path. Items come from the adapter's own list, and ids are positions. Each cell is animated as
 * it is bound, with the direction chosen by comparing its position with the one bound before, held
 * in lastPosition.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class CustomSpecialDishGridAdapter extends ArrayAdapter {

	private Context context;

	private List<SpecialDishDTO> dishes;

	ArrayList<LatLng> latLngs;
	private double currentLng, currentLat;
	/**
	 * Starts at -1, so the first cell bound, at position 0, counts as scrolling down.
	 */
	private int lastPosition = -1;
	/**
	 * Image loader
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public CustomSpecialDishGridAdapter(Context context, int textViewResourceId,
	                           List dishes) {
		super(context, textViewResourceId, dishes);
		this.context = context;
		this.dishes = dishes;
	}

	public SpecialDishDTO getDish(int position) {
		return this.dishes.get(position);
	}

	@Override
	public int getCount() {
		return this.dishes.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getDish(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		this.latLngs = new ArrayList<LatLng>();
		currentLng = SharedPreferencesHelper.getDouble("users_current_lon",
				85.31188);
		currentLat = SharedPreferencesHelper.getDouble("users_current_lon",
				85.31188);
		this.latLngs.add(new LatLng(currentLng, currentLat));

		SpecialDishDTO dish = this.dishes.get(position);
		SpecialDishHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.special_dishes_item_grid_one,
					null);
			holder = new SpecialDishHolder();

			holder.nameView = (TextView) convertView.findViewById(R.id.tv_dish_name);

			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_spec_dish_img);

			convertView.setTag(holder);
		} else {
			holder = (SpecialDishHolder) convertView.getTag();
		}

		if (dish != null) {
			holder.nameView.setText(dish.getName());

			// A blank or whitespace-only path hides the image instead of loading it.
			if(dish.getImagePath() != null && !dish.getImagePath().trim().equalsIgnoreCase("")){
				AppLog.log("SPECIAL DISH list adapter: "+ dish.getName() + " logo is not null:: "+ dish.getImagePath());
				// Read on every bind that has a path, so a changed base URL applies to the next
				// cells bound.
				String baseUrl = SharedPreferencesHelper.getString("base_url", "http://backend.example");
				String fullUrl = baseUrl+dish.getImagePath();
				AppLog.log("CUSTOM SPECIAL DISH ADAPTER baseUrl :: "+ baseUrl +" FULL URL: "+fullUrl);
				holder.imageView.setVisibility(View.VISIBLE);
				this.imageLoader.displayImage(fullUrl, holder.imageView);
			}else{
				AppLog.log("Business list adapter: "+ dish.getName() + " logo is null:: ");
				// GONE takes the image out of the layout; the other branch sets VISIBLE again, so
				// a recycled cell gets it back.
				holder.imageView.setVisibility(View.GONE);
			}
		}

		// animate from below when scrolling down, from above when scrolling up
		Animation animation = AnimationUtils.loadAnimation(getContext(), (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
		// Binding position 4 after 3 uses up_from_bottom, and going back to 2 uses down_from_top;
		// rebinding the same position also uses down_from_top, because the comparison is strict.
		convertView.startAnimation(animation);

		// Updated after every bind, whichever direction was used.
		lastPosition = position;

		return convertView;
	}

	static class SpecialDishHolder {

		TextView nameView;

		ImageView imageView;

	}
}
