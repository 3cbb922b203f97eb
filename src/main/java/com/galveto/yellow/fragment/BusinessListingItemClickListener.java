/*
 * Handles taps on business list rows. It maps the row position to an adapter index, reports the
 * click to Google Analytics and to YellowApplication.analytics, and then opens
 * BusinessDetailScrollActivity with the business in the intent. It reads the fragment's
 * package-private showHeader and businessAdapter fields.
 */
package com.galveto.yellow.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.YellowApplication.TrackerName;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

class BusinessListingItemClickListener implements
		AdapterView.OnItemClickListener {

	final BusinessListingFragment fragment;

	BusinessListingItemClickListener(BusinessListingFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// skip the header row when it is shown
		int listItem = fragment.showHeader ? position - 1 : position;
		BusinessDTO item = (BusinessDTO) fragment.businessAdapter
				.getItem(listItem);
		AppLog.log("clicked item:: " + item.getName());
		Tracker tracker = ((YellowApplication) fragment.getActivity()
				.getApplication()).getTracker(TrackerName.APP_TRACKER);
		// The business id is appended to the action string and also used as the label.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action_business_list")
				.setAction("list_item_clicked" + item.getId())
				.setLabel(item.getId().toString()).build());
		YellowApplication.analytics.getPeople();

		// Track the item clicked
		try {
			JSONObject json = new JSONObject();
			json.put("business_id", item.getId());
			json.put("business_name", item.getName());
			// A JSON encoding failure is rethrown as an unchecked exception.
			YellowApplication.analytics.track("Business list item clicked", json);
		} catch (JSONException e) {
			throw new RuntimeException(
					"Cannot write business list item clicked as a super property");
		}
		Intent intent = new Intent(fragment.getActivity(),
				BusinessDetailScrollActivity.class);
		// This putExtra overload requires BusinessDTO to be Parcelable or Serializable.
		intent.putExtra("business", item);
		
		 
		fragment.startActivity(intent);
		AppLog.log("Opening detailed activity for: " + item);
		// The custom slide animation takes effect because it is set immediately after
		// startActivity.
		fragment.getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}
}
