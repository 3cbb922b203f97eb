/*
 * Lists collections for the current city, using two loaders that share these callbacks: one reads
 * the local CollectionDatasource, the other fetches from the network through PaginatedAsyncLoader.
 * Network results are synced into the content provider, and an empty result while offline is
 * replaced with the local rows. Both loaders report to showCollections, which fills a single
 * CollectionItemAdapter and switches LoadStatusView between loading, empty and error. onResume
 * clears the adapter when the city changes, refreshes both loaders and records analytics. The city
 * id survives recreation through the saved instance state.
 */
package com.galveto.yellow.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.HomeFragmentContainerActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.adapter.CollectionItemAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader.OnListFetchedListener;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.datasource.CollectionDatasource;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.request.RequestCollection;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsShowcaseFragment extends ListFragment implements
		LoaderCallbacks, AdapterView.OnItemClickListener {

	private String cityId;
	private LoadStatusView statusView;
	private CollectionItemAdapter adapter;
	/**
	 * The same counter object is handed to every PaginatedAsyncLoader this fragment creates.
	 */
	private AtomicInteger pageCounter = new AtomicInteger(0);

	public static Fragment newInstance() {
		return new CollectionsShowcaseFragment();
	}

	/**
	 * Used by the refresh button when there is no connection, instead of refreshing.
	 */
	final void openNoticeScreen() {
		Intent intent = new Intent();
		intent.putExtra("noticeType", getResources().getString(2131099784));
		intent.setClass(getActivity(), NoticeDisplayerActivity.class);
		startActivity(intent);
	}

	/**
	 * initLoader keeps the local loader and its data if it already exists, while restartLoader
	 * discards the network loader and fetches again on every refresh.
	 */
	private void initLoaders() {
		getLoaderManager().initLoader(698163, null, this);
		getLoaderManager().restartLoader(93483722, null, this);
	}

	public void showCollections(Loader<List<YellowCollectionDTO>> loader, List<YellowCollectionDTO> collections) {
		// A null list and an empty list are handled alike.
		boolean isEmpty = collections == null || collections.size() == 0;

		if (!isEmpty) {
			statusView.setVisibility(View.GONE);

			// The first non-empty result creates the adapter over a copy, so the loader's list stays
			// its own. Later results replace its contents.
			if (adapter == null) {

				adapter = new CollectionItemAdapter(getActivity(),
						R.layout.item_collection, new ArrayList<YellowCollectionDTO>(collections));
				setListAdapter(adapter);
			} else {
				adapter.clear();
				adapter.addAll(collections);
				adapter.notifyDataSetChanged();
			}
		}

		// Also before any adapter exists, so an empty first launch ends its loading state.
		// The "empty" message is never shown for the local loader, so an empty cache does not
		// pre-empt the network result.
		if (isEmpty && (adapter == null || adapter.getCount() == 0)) {
			statusView.setVisibility(View.VISIBLE);
			if (!Utility.isNetworkConnected(getActivity())) {
				statusView
						.setEmptyText(getString(R.string.loadstatusview_noconnection_error));
				statusView.showError(true);
			} else if (loader.getId() != 698163) {
				statusView
						.setEmptyText(getString(R.string.hor_listview_empty_text_collections));
				statusView.showError(false);
			}
		}
	}

	/**
	 * The status view becomes visible only when nothing is listed, so existing items stay on
	 * screen during a refresh.
	 */
	public void refresh() {
		statusView.showLoading();
		AppLog.log("Refresh called.");
		if (adapter == null || adapter.getCount() == 0) {
			statusView.setVisibility(View.VISIBLE);
		}
		initLoaders();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		PaginatedAsyncLoader paginatedLoader;
		Loader loader = null;
		AppLog.log("onCreateLoader = " + id);
		// Any id other than the two loader ids returns null.
		switch (id) {
		case 698163:
			loader = new GetYellowCollectionAsyncTask(getActivity());
			break;

		case 93483722:
			// load paginated loader
			final Context applicationContext = getActivity()
					.getApplicationContext();
			RequestCollection loaderRequest = new RequestCollection();
			loader = paginatedLoader = new PaginatedAsyncLoader(getActivity(),
					loaderRequest, pageCounter, YellowCollectionDTO[].class);

			// A non-empty fetch is synced into the provider with the delete flag set. An empty
			// fetch while offline is filled in place from the local table, since the listener
			// returns nothing.
			paginatedLoader.setOnListFetchedListener(new OnListFetchedListener<YellowCollectionDTO>() {
				@Override
				public void onListFetched(List<YellowCollectionDTO> list) {
					AppLog.log("Handling the list again.");
					CollectionDatasource datasource = new CollectionDatasource(
							applicationContext);
					if (list.size() > 0) {
						ContentResolver resolver = applicationContext
								.getContentResolver();
						SyncUtils.syncListAndDelete(list,
								TableContract.yellowCollectionUri, datasource,
								resolver, true);
					} else if (!Utility
							.isNetworkConnected(applicationContext)) {
						list.clear();
						list.addAll(datasource.queryAll());
					}
				}
			});
			break;

		}
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_collections, container, false);
		statusView = (LoadStatusView) view
				.findViewById(R.id.loadstatusview_hor_listview_collections_loading);
		statusView.setOnRefreshClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (Utility.isNetworkConnected(getActivity()))
					refresh();
				else {
					openNoticeScreen();
				}
			}
		});
		statusView.setTextColor(Color.WHITE);
		statusView.showLoading();

		// Restoring the city id lets onResume after recreation tell an unchanged city from a new
		// one.
		if (savedInstanceState != null) {
			cityId = savedInstanceState.getString("CITY_ID");
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Flushes queued analytics when the fragment is destroyed.
		YellowApplication.analytics.flush();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// launch open collections
		YellowCollectionDTO collection = (YellowCollectionDTO) parent
				.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(),
				HomeFragmentContainerActivity.class);
		intent.putExtra("homeKey", "yellow_collection");
		intent.putExtra("collection", collection);
		startActivity(intent);

		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
		YellowApplication.analytics.getPeople();

		// A JSON failure is rethrown as an unchecked exception rather than skipped.
		JSONObject collectionItemClicked;
		try {
			collectionItemClicked = new JSONObject();
			collectionItemClicked.put("collection_id", collection.getId());
			collectionItemClicked.put("collection_name", collection.getName());
		} catch (JSONException e) {
			throw new RuntimeException(
					"Cannot write collection item clicked as a super property");
		}

		YellowApplication.analytics.track("collection list item clicked",
				collectionItemClicked);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Both loaders produce lists of YellowCollectionDTO, so the unchecked cast holds for
		// either id.
		showCollections(loader, (List<YellowCollectionDTO>) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		loader.getId();
	}

	@Override
	public void onResume() {
		super.onResume();
		String city = SharedPreferencesManager.getCityId();
		// getCityId must return a non-null value, since equals is called on it. On the first
		// resume cityId is null, so any city counts as a change.
		if (!city.equals(this.cityId)) {
			if (this.adapter != null) {
				this.adapter.clear();
				AppLog.log("Clearing adapter data.");
			}
			this.cityId = city;
		}
		refresh();

		try {
			JSONObject resumeJson = new JSONObject();
			// Registered again on every resume, with the current hours since the epoch.
			resumeJson.put("first viewed on", Utility.getHoursSinceEpoch());
			YellowApplication.analytics.registerSuperProperties(resumeJson);
		} catch (JSONException e1) {
			throw new RuntimeException("Could not encode hour first viewed as JSON");
		}
		
		try {
			JSONObject hourJson = new JSONObject();
			hourJson.put("hour of the day", Utility.getCurrentHour());
			hourJson.put("view", this.getClass().getSimpleName());
			YellowApplication.analytics.track("App Resumed", hourJson);
		} catch (JSONException e) {
			throw new RuntimeException("Could not encode hour of the day in JSON");
		}
		
		YellowApplication.analytics.getPeople()
				.showSurveyIfAvailable(getActivity());
		YellowApplication.analytics.getPeople().showNotificationIfAvailable(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("CITY_ID", cityId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView().setOnItemClickListener(this);
		FragmentManager fm = ((ActionBarActivity) getActivity())
				.getSupportFragmentManager();
		// Requires the hosting activity to hold a HomeFragment tagged "HOME"; this list view is
		// handed to it.
		HomeFragment f = (HomeFragment) fm.findFragmentByTag("HOME");
		f.attachListView(getListView());
	}

	/**
	 * Reads every stored collection in the background and restarts on every start.
	 */
	public static class GetYellowCollectionAsyncTask extends AsyncTaskLoader {
		CollectionDatasource datasource;
		private Context context;
		private ArrayList<YellowCollectionDTO> collections;
		
		public GetYellowCollectionAsyncTask(Context context){
			super(context);
			this.context = context;
		}
		

		@Override
		public Object loadInBackground() {
			return loadCollections();
		}

		public ArrayList<YellowCollectionDTO> loadCollections() {
			AppLog.log("collection async loaders  loadINBg");

			try{
				datasource = new CollectionDatasource(context);
				// Any failure, including a result that is not an ArrayList, is printed, and the
				// previous result is returned (null before any success).
				collections = (ArrayList<YellowCollectionDTO>) datasource.queryAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return collections;
			
		}


		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Forces a fresh query on each start instead of reusing a delivered result.
			forceLoad();
		}

	}
}
