/*
 * A list of events that loads page by page through a PaginatedAsyncLoader with id 1339, built in
 * onCreateLoader and first started from onViewCreated after createAdapter has bound an empty
 * adapter. When the loader's listener gets rows it syncs them into the events table; when it gets
 * none and the device is offline, it refills the list from the local datasource instead; either
 * way it then sorts the list in place by distance from the stored user position. onLoadFinished
 * passes the result to onEventsLoaded, which reads the fetchedOnline flag that the listener set to
 * decide whether to replace or append rows, or what error to show. Swipe-to-refresh and the retry
 * button both restart the same loader id with the fragment arguments, and every loader shares the
 * one pageCounter instance.
 */
package com.galveto.yellow.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.EventDetailScrollActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.adapter.EventsItemAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader.OnListFetchedListener;
import com.galveto.yellow.helperclasses.FadingActionBarHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.datasource.EventsDatasource;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.request.RequestEvent;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.AppUtility;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsListingsFragments extends ListFragment implements LoaderCallbacks,OnRefreshListener{

	
	private ListView listView;
	private EventsItemAdapter adapter;
	private View headerView;
	private FadingActionBarHelper fadingActionBarHelper;
	private boolean isFeatured, isPopular, isNearby;
	/**
	 * Static, so every instance of this fragment shares the position last read in onAttach.
	 */
	private static double currentLat,currentLon;
	static ArrayList<LatLng> userLocations;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LoadStatusView loadStatusView;
	/**
	 * The same AtomicInteger is handed to each loader created in onCreateLoader, so page state
	 * lives in this fragment rather than in any single loader.
	 */
	private AtomicInteger pageCounter = new AtomicInteger(0);
	/**
	 * Written by the loader listener and read in onEventsLoaded; true means the network answered
	 * with rows or the device was online when it answered with none.
	 */
	boolean fetchedOnline;
	
	/**
	 * Sets each event's distance from the stored user position and then sorts; a null or empty
	 * list returns at once.
	 */
	final void sortByDistance(List<EventDTO> list) {
		
		if(list == null || list.size() <= 0) {
			return;
		}
			// The given defaults apply only when no position has been stored under these keys.
			Double lat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
			Double lng = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
			float[] distance = new float[1];
		
			for (EventDTO eventDTO : list) {
				String latitude = eventDTO.getLatitude();
				String longitude = eventDTO.getLongitude();
				// Events with a null or empty coordinate keep their previous distance value, but
				// they still take part in the sort below.
				if((latitude != null && longitude != null)&&(!latitude.equalsIgnoreCase("")&&!longitude.equalsIgnoreCase(""))){
					// Double.valueOf throws NumberFormatException if a stored coordinate is not
					// numeric, which would abort the whole sort.
					Double eventLatitude = Double.valueOf(latitude);
					Double eventLongitude = Double.valueOf(longitude);
					// distanceBetween writes the result in metres into distance[0]; that value is
					// rounded to one decimal before it is stored.
					Location.distanceBetween(lat, lng, eventLatitude, eventLongitude, distance);
					eventDTO.setDistance(AppUtility.roundToOneDecimal(distance[0]));
					
				}
			}
			// The order comes from EventDTO's own compareTo, so what the sort actually compares is
			// defined there and not here.
			Collections.sort(list);
	
	}
	
	final void showNotice(){
		Intent noticeDisplayerIntent = new Intent();
        // Passes a string resource as the notice type, which NoticeDisplayerActivity reads from
        // the intent extras.
        noticeDisplayerIntent.putExtra("noticeType", getResources().getString(2131099784));
        noticeDisplayerIntent.setClass(getActivity(), NoticeDisplayerActivity.class);
        startActivity(noticeDisplayerIntent);
	}
	
	/**
	 * Refresh passes the fragment arguments, so a BUSINESS_ID filter given through them is kept.
	 * The adapter is cleared before the new load arrives.
	 */
	@Override
	public void onRefresh() {
		loadStatusView.showLoading();
		/**
		 * Start the progress bar animation
		 * And clean the adapter so that data fetched can be loaded
		 */
		swipeRefreshLayout.setRefreshing(true);
		adapter.clear();
		// Restarting with the same id 1339 replaces any load already running for that id in the
		// fragment's loader manager.
		getLoaderManager().restartLoader(1339, getArguments(), this);
	}
	
	/**
	 * For non-empty data from the offline path, the adapter is always replaced. For online data,
	 * it is cleared only when swipeRefreshLayout.isRefreshing() returns true; otherwise the rows are
	 * appended. For empty data, the error view is shown, with its retry flag set only when the
	 * load fell back offline.
	 */
	public void onEventsLoaded(Loader<List<EventDTO>> loader, List<EventDTO> data) {

		// Stops the spinner for every result, whether it holds rows or is empty.
		swipeRefreshLayout.setRefreshing(false);

		if (data != null && data.size() > 0) {
			if (fetchedOnline) {
				if (swipeRefreshLayout.isRefreshing()) {
					adapter.clear();
				}
			} else {
				adapter.clear();
			}

			// Runs after the optional clear, so a load that skipped the clear adds the new page
			// below the rows already shown.
			adapter.addAll(data);
		} else {

			// Empty data with fetchedOnline true means the server returned nothing; false means
			// the offline fallback also had nothing.
			if (fetchedOnline) {
				loadStatusView.setEmptyText(getString(R.string.message_no_list_items_found));
				loadStatusView.showError(false);
			} else {
				loadStatusView.setEmptyText(getString(R.string.error_msg_no_internet));
				loadStatusView.showError(true);
			}
		}
	}
	
	
	/**
	 * Uses the activity's loader manager, while onRefresh uses the fragment's own one; both use id
	 * 1339 and the fragment arguments.
	 */
	public Loader restartEventsLoader() {
		return getActivity().getSupportLoaderManager().restartLoader(1339,
				getArguments(), this);
	}
	

	/**
	 * Must run before any load finishes, because onRefresh and onEventsLoaded use adapter without
	 * a null check; onViewCreated calls it before starting the loader.
	 */
	public void createAdapter(){
		ArrayList<EventDTO> events = new ArrayList<EventDTO>();
		 adapter = new EventsItemAdapter(getActivity(), R.layout.events_list_itemview, events);
		 setListAdapter(adapter);
	}
	
	/**
	 * The flags are checked in the order featured, nearby, popular, and the first true one sets
	 * the title; if none is set, the title stays "EVENTS".
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String title = "EVENTS";
		if(isFeatured){
			title = getResources().getString(R.string.headline_featured_events);
		}else if(isNearby){
			title = getResources().getString(R.string.headline_nearby_events);
		}else if(isPopular){
			title = getResources().getString(R.string.headline_popular_events);
		}
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
	
		
	}
	
	
	
	/**
	 * Each attach reloads the shared position and replaces userLocations with a new one-element
	 * list holding it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		currentLat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
		currentLon = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
		userLocations = new ArrayList<LatLng>();
		userLocations.add(new LatLng(currentLat, currentLon));
		AppLog.log("LOCATION: BusinessListingFragment:: lat: "+currentLat+" lon:: "+currentLon);
	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle bundle) {		
		final RequestEvent requestEvent = new RequestEvent();
		final String businessId;
		// The bundle is null when the fragment has no arguments, and the request then goes out
		// unfiltered.
		if(bundle != null){
			// A BUSINESS_ID given as an argument narrows both the online request and the offline
			// fallback.
			businessId =  bundle.getString("BUSINESS_ID");
		} else {
			businessId = null;
		}
		
		AppLog.log("For paginated list, got businessId: " 
				+ businessId);
		
		if (businessId != null) {
			requestEvent.setSortKey(businessId);
		}
				
		// The request, the shared pageCounter and the EventDTO array type tell the loader what to
		// fetch and how to parse it.
		PaginatedAsyncLoader<EventDTO> loader = new PaginatedAsyncLoader<EventDTO>(getActivity(),
				requestEvent, pageCounter, EventDTO[].class);

		// The listener captures this application context and uses it for the datasource, the
		// content resolver and the network check.
		final Context context = getActivity().getApplicationContext();

		loader.setOnListFetchedListener(new OnListFetchedListener<EventDTO>() {

			@Override
			public void onListFetched(List<EventDTO> list) {

				EventsDatasource datasource = new EventsDatasource(context);
				// Set to true first and changed to false only when the result is empty and there
				// is no network.
				fetchedOnline = true;
				
				if (list != null && list.size() > 0) {

					ContentResolver resolver = context.getContentResolver();
					Uri tableUri = TableContract.eventsUri;
					
					// Writes the fetched rows into the events table through the content resolver,
					// so they can serve as the offline fallback later.
					SyncUtils.syncList(list, tableUri, datasource, resolver);

				} else {

					// An empty result while connected is left empty; only an empty result while
					// offline is refilled from the database.
					if (!Utility.isNetworkConnected(context)) {
						fetchedOnline = false;
						
						if(businessId != null) {
							// The BUSINESS_ID string must parse as a long here, or Long.valueOf
							// throws NumberFormatException.
							list.addAll(datasource.queryByBusinessId(Long.valueOf(businessId)));
						} else {
							list.addAll(datasource.queryAll());
						}
					}
				}
				
				// Sorts in place, so the loader goes on holding the same list object, now sorted.
				sortByDistance(list);
			}
		});
		return loader;
	}
	
	
	
	
	/**
	 * Builds the views that onViewCreated and the load callbacks use later; the
	 * FadingActionBarHelper needs both the list and its header view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.list_item_businesses, container,false);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		
		headerView = view.findViewById(R.id.frame_layout);	
		listView = (ListView) view.findViewById(android.R.id.list);
		fadingActionBarHelper = new FadingActionBarHelper((ActionBarActivity) getActivity(), listView, headerView, null);
		
		loadStatusView = (LoadStatusView) view.findViewById(R.id.empty);
		// The retry button refreshes only when a network is available; otherwise it opens the
		// notice screen.
		loadStatusView.setOnRefreshClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isConnected = Utility.isNetworkConnected(getActivity());
				if(isConnected) {
					onRefresh();
				} else {
					showNotice();
				}	
			}
		});
		
		// The list shows loadStatusView in its place whenever the adapter is empty.
		listView.setEmptyView(loadStatusView);
		Tracker tracker = ((YellowApplication) getActivity().getApplication())
				.getTracker(YellowApplication.TrackerName.APP_TRACKER);
		// The screen name is set only for the single screen-view hit below and then cleared, so
		// later hits from this tracker are not tagged with it.
		tracker.setScreenName("EventListing Fragment");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		tracker.setScreenName(null);
		
		return view;
	}
	
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The unchecked cast depends on onCreateLoader returning a loader of EventDTO lists.
		onEventsLoaded(loader, (List<EventDTO>) data);
		
	}

	@Override
	public void onLoaderReset(Loader loader) {
		AppLog.log("onLoaderReset called");
		loader.reset();
	}
	
	/**
	 * Each resume registers the hours since epoch as a super property and tracks an "App Resumed"
	 * event with the hour and this class name; a JSONException is rethrown unchecked.
	 */
	@Override
	public void onResume() {	
		super.onResume();
		
		try {			
			JSONObject superProperties = new JSONObject();
			superProperties.put("first viewed on", Utility.getHoursSinceEpoch());
			YellowApplication.analytics.registerSuperProperties(superProperties);
		} catch(JSONException e) {
			throw new RuntimeException("Could not encode hour first viewed as JSON");
		}
		
		try {			
			JSONObject eventData = new JSONObject();
			eventData.put("hour of the day", Utility.getCurrentHour());
			eventData.put("view", this.getClass().getSimpleName());
			YellowApplication.analytics.track("App Resumed", eventData);
		} catch(JSONException e) {
			throw new RuntimeException("Could not encode hour of the day in JSON");
		}

		YellowApplication.analytics.getPeople()
			.showSurveyIfAvailable(getActivity());
		YellowApplication.analytics.getPeople()
			.showNotificationIfAvailable(getActivity());
	
	}
	
	
	/**
	 * The click listener is set on fadingActionBarHelper, which onCreateView creates, so this must
	 * run after the view has been built.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		createAdapter();
		
		fadingActionBarHelper.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int selectedItemPosition, long id) {
				// The item is taken from the parent's adapter at the clicked position.
				EventDTO dto = (EventDTO) parent.getAdapter().getItem(selectedItemPosition);
				AppLog.log("clicked item:: " +dto.getName()+" id: "+dto.getId());
				
				/*
				 * GoogleAnalytics integration code
				 */
				
				Tracker tracker = ((YellowApplication) getActivity().getApplication())
						.getTracker(YellowApplication.TrackerName.APP_TRACKER);
				
				// The event id is appended to the action, so each event gets its own action string
				// as well as its id as the label.
				String actionCategory = "list_item_clicked" + dto.getId();
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action_events_list")
				.setAction(actionCategory)
				.setLabel(dto.getId().toString())
				.build());

				try {
					JSONObject eventData = new JSONObject();
					eventData.put("event_id", dto.getId());
					eventData.put("business_name", dto.getBusinessName());
					eventData.put("event_name", dto.getName());
					YellowApplication.analytics.track("Event list item clicked", eventData);
				} catch(JSONException e) {
					throw new RuntimeException("Cannot write events list item clicked as a super property");
				}
				
				
    			Intent eventDetailScrollIntent = new Intent(getActivity(),EventDetailScrollActivity.class);
    			// The whole DTO goes into the intent along with its raw coordinate strings, which
    			// may be null or empty.
    			eventDetailScrollIntent.putExtra("eventsDTO", dto);
    			eventDetailScrollIntent.putExtra("latitude", dto.getLatitude());
    			eventDetailScrollIntent.putExtra("longitude", dto.getLongitude());
    			startActivity(eventDetailScrollIntent);
    			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.empty_animation);
				
			}
		});
		// The first load starts only once the adapter and the click listener are in place.
		restartEventsLoader();
	}
	
}
