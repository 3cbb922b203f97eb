/*
 * Handles a tap on a deal in the list: it reads the tapped DealDTO from the adapter, reports the
 * tap to two analytics services, then opens DealDetailScrollActivity with the deal and its key
 * fields as extras. The owning fragment supplies the activity used for the tracker, the intent and
 * the transition, so the listener relies on that fragment being attached when a tap arrives.
 */
package com.galveto.yellow.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.DealDetailScrollActivity;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click listener to handle clicks on an item of the promos and deals list.
 */
class DealItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Owning fragment; it gives the host activity and starts the detail screen, so the launch goes
     * through the fragment.
     */
    final PromosAndDealsFragment fragment;

    DealItemClickListener(PromosAndDealsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent;

        // The adapter item is cast directly, so every row the adapter returns must be a DealDTO.
        DealDTO item = (DealDTO) adapterView.getAdapter().getItem(position);
        AppLog.log("clicked item:: " + item.getDealsName());
        Tracker t = ((YellowApplication) fragment.getActivity().getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);

        // The action joins the text and the id with no separator, so id 42 gives
        // "list_item_clicked42", while the label carries the id alone.
        t.send(new HitBuilders.EventBuilder().setCategory("ui_action_deals_list")
                .setAction("list_item_clicked" + item.getId())
                .setLabel(item.getId().toString())
                .build());

        // A JSONException is turned into an unchecked RuntimeException, so a failure while
        // building these properties ends the click handling before the detail screen opens.
        JSONObject dealListItemClickedProperty;
        try {
            dealListItemClickedProperty = new JSONObject();
            dealListItemClickedProperty.put("deal_id", item.getId());
            dealListItemClickedProperty.put("business_name", item.getBusinessName());
            dealListItemClickedProperty.put("deal_name", item.getDealsName());
        } catch (JSONException ex) {
            throw new RuntimeException("Cannot write deals list item clicked as a super property");
        }
        YellowApplication.analytics.track("Deal list item clicked", dealListItemClickedProperty);

        // The whole DTO goes in as one extra alongside its id, name, description and business name
        // as separate extras, so a reader can take either form.
        intent = new Intent(fragment.getActivity(), DealDetailScrollActivity.class);
        intent.putExtra("dealsDTO", item);
        intent.putExtra("dealsId", item.getId());
        intent.putExtra("dealsName", item.getDealsName());
        intent.putExtra("dealsDescriptions", item.getDealsDescription());
        intent.putExtra("businessName", item.getBusinessName());
        fragment.startActivity(intent);
        // Runs right after startActivity, because overridePendingTransition applies to the
        // transition just started.
        fragment.getActivity().overridePendingTransition(R.anim.slide_right_to_inner, R.anim.hold);


    }
}
