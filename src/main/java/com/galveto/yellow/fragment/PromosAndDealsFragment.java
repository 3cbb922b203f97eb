/*
 * Shows deals in a list loaded a page at a time by a PaginatedAsyncLoader, which is built in
 * onCreateLoader and limited to one business when the BUSINESS_ID argument is set. onViewCreated
 * attaches the footer, shows the loading state, installs an empty adapter and a
 * DealItemClickListener, then starts the loader. Each result passes through DealsFetchListener,
 * which sets fromNetwork, and onLoadFinished then hands it to showDeals. That flag and the
 * SwipeRefreshLayout state decide whether rows replace or extend the adapter, and which empty text
 * the LoadStatusView shows. The location read in onAttach and the views found in onCreateView are
 * in place before this runs, following the fragment lifecycle order.
 */
package com.galveto.yellow.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.YellowApplication.TrackerName;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.adapter.DealsItemAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.helperclasses.FadingActionBarHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.net.request.RequestDeal;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing a paginated list of deals, optionally limited to one business.
 */
public class PromosAndDealsFragment extends ListFragment implements
        LoaderCallbacks<List<DealDTO>>,
        OnRefreshListener
{
    private static int pageNumber = 1;

    private DealsItemAdapter dealsAdapter;
    private ListView listView;
    private Activity activity;
    private FadingActionBarHelper fadingHelper;
    private View footerView;
    private LoadStatusView statusView;
    private String emptyTextOnline;
    private String emptyTextOffline;
    /**
     * Package-private so DealsFetchListener can set it: true when the last result came from the
     * network, false when it was read from the local table while offline.
     */
    boolean fromNetwork;
    /**
     * Static like userLat, so every instance shares the location last read in onAttach;
     * initAdapter builds the adapter's LatLng from the pair.
     */
    private static double userLat;
    private static double userLon;

    /**
     * Not assigned anywhere in this class, so reloadDeals restarts the loader with id 0.
     */
    private int loaderId;

    private static ArrayList<LatLng> userLocations;
    /**
     * Passed into every loader this fragment creates, so each rebuilt loader receives the same
     * counter instance.
     */
    private AtomicInteger pageCounter = new AtomicInteger(0);
    private SwipeRefreshLayout swipeRefresh;
    private boolean discountsOnly;
    private boolean dealsOnly;
    private boolean promosOnly;

    /**
     * Opens NoticeDisplayerActivity with the no-connection notice string as its noticeType extra;
     * RefreshClickListener calls it instead of refreshing when the device is offline.
     */
    void showNotice() {
        Intent intent = new Intent();
        final String noticeType = getResources().getString(R.string.notice_no_network_connection);
        intent.putExtra("noticeType", noticeType);
        intent.setClass(getActivity(), NoticeDisplayerActivity.class);
        startActivity(intent);
    }


    private void initAdapter() {
        // Uses the static coordinates read in onAttach; the adapter starts empty and showDeals
        // fills it.
        LatLng userLocation = new LatLng(userLat, userLon);

        ArrayList<DealDTO> dealsList = new ArrayList<DealDTO>();
        dealsAdapter = new DealsItemAdapter(activity, R.layout.item_deals_list, dealsList, userLocation);
        setListAdapter(dealsAdapter);
    }

    /**
     * Called by the swipe gesture and by the status view's refresh button. It passes the fragment
     * arguments, so a BUSINESS_ID argument keeps limiting the list to that business.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        statusView.showLoading();
        // Passing this as the callbacks sends the new result through onCreateLoader, with a fresh
        // DealsFetchListener, and then through onLoadFinished again.
        getLoaderManager().restartLoader(1338, getArguments(), this);
    }

    /**
     * Fills the list, or when nothing came back picks the empty text from fromNetwork: online
     * gives the no-deals text with showError(false), offline gives the reconnect text with
     * showError(true).
     */
    public void showDeals(Loader<List<DealDTO>> loader, List<DealDTO> deals) {
        if(deals != null && deals.size() > 0) {
            // Offline data and pull-to-refresh replace the list; further network pages are appended
            if(!fromNetwork || swipeRefresh.isRefreshing()) {
                dealsAdapter.clear();
            }
            dealsAdapter.addAll(deals);
        } else {
            if(fromNetwork) {
                statusView.setEmptyText(emptyTextOnline);
                statusView.showError(false);
            } else {
                statusView.setEmptyText(emptyTextOffline);
                statusView.showError(true);
            }
        }
        // Cleared on both paths so the spinner stops whether or not rows arrived, and only after
        // the isRefreshing check above, which needs the flag still set.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Uses the activity's support LoaderManager and the fragment's arguments; restartLoader drops
     * any loader with that id and builds a new one through onCreateLoader.
     */
    public Loader reloadDeals() {
        return getActivity().getSupportLoaderManager().restartLoader(loaderId, getArguments(), PromosAndDealsFragment.this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Default title when no filter flag is set; promosOnly wins over discountsOnly, which wins
        // over dealsOnly.
        String title = "DEALS & DISCOUNTS";
        if(promosOnly) {
            title = getResources().getString(R.string.promotions);
        } else if (discountsOnly) {
            title = getResources().getString(R.string.discounts);
        } else if(dealsOnly) {
            title = getResources().getString(R.string.deals);
        }
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        activity = _activity;
        // Falls back to fixed coordinates when no location has been stored; the values land in
        // static fields shared by all instances.
        userLat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
        userLon = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);

        userLocations = new ArrayList<LatLng>();
        userLocations.add(new LatLng(userLat, userLon));
        AppLog.log("LOCATION: BusinessListingFragment:: lat: " + userLat + " lon:: " + userLon);
    }

    @Override
    public Loader<List<DealDTO>> onCreateLoader(int id, Bundle arguments) {
        // A business id is carried in the request's sort key, while the city id is set on every
        // request.
        RequestDeal requestDeal = new RequestDeal();
        String businessId = null;
        if(arguments != null) {
            businessId = arguments.getString("BUSINESS_ID");
        }
        AppLog.log("For paginated list, got businessId: " + businessId);
        if(businessId != null) {
            requestDeal.setSortKey(businessId);
        }
        requestDeal.setCityId(SharedPreferencesManager.getCityId());
        // The loader receives the array class for DealDTO and the fragment's shared pageCounter.
        PaginatedAsyncLoader<DealDTO> loader = new PaginatedAsyncLoader<DealDTO>(getActivity(), requestDeal, pageCounter, DealDTO[].class);

        // The listener gets the application context rather than the activity, so the datasource
        // and content resolver it uses do not hold on to the activity.
        Context context = getActivity().getApplicationContext();
        PaginatedAsyncLoader.OnListFetchedListener<DealDTO> listener = new DealsFetchListener(this, context, businessId);
        loader.setOnListFetchedListener(listener);
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        emptyTextOnline = getString(R.string.no_deals_in_your_area);
        emptyTextOffline = getString(R.string.reconnect_to_network);
        View rootView = inflater.inflate(R.layout.fragment_fading_actionbar_list, null, false);
        View headerView = rootView.findViewById(R.id.fading_placeholder);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_list);
        swipeRefresh.setOnRefreshListener(this);

        // Item clicks are registered on this helper in onViewCreated rather than on the list
        // directly.
        fadingHelper = new FadingActionBarHelper((ActionBarActivity) getActivity(), listView, headerView, null);

        // Built here but added to the list in onViewCreated; it starts hidden.
        footerView = inflater.inflate(R.layout.footer_message, null, false);
        footerView.setVisibility(View.GONE);

        statusView = (LoadStatusView) rootView.findViewById(R.id.load_status_view);
        statusView.setOnRefreshClickListener(new RefreshClickListener(this));
        // As the list's empty view, statusView shows in place of the list while the adapter is
        // empty, which is how the empty texts set in showDeals become visible.
        listView.setEmptyView(statusView);

        YellowApplication application = (YellowApplication) getActivity().getApplication();

        Tracker t = application.getTracker(TrackerName.APP_TRACKER);
        // The screen name is set for this single view hit and then cleared, so later hits from the
        // shared tracker are not tagged with it.
        t.setScreenName("PromoAndDeals Fragment");

        t.send(new HitBuilders.AppViewBuilder().build());

        t.setScreenName(null);

        return rootView;
    }

    @Override
    public void onLoadFinished(Loader<List<DealDTO>> loader, List<DealDTO> deals) {
        showDeals(loader, deals);
    }

    @Override
    public void onLoaderReset(Loader<List<DealDTO>> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Both analytics blocks turn a JSONException into a RuntimeException, so an encoding
            // failure crashes the resume instead of skipping the event.
            JSONObject confirmedProperty = new JSONObject();
            confirmedProperty.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.analytics.registerSuperProperties(confirmedProperty);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }
        try {
            JSONObject hourOfTheDayProperty = new JSONObject();
            hourOfTheDayProperty.put("hour of the day", Utility.getCurrentHour());
            hourOfTheDayProperty.put("view", this.getClass().getSimpleName());
            YellowApplication.analytics.track("App Resumed", hourOfTheDayProperty);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }
        // Lets the analytics people API show any available survey or notification over the host
        // activity on each resume.
        YellowApplication.analytics.getPeople().showSurveyIfAvailable(getActivity());
        YellowApplication.analytics.getPeople().showNotificationIfAvailable(getActivity());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer is added before initAdapter calls setListAdapter, because older ListView
        // versions reject addFooterView once an adapter is set.
        getListView().addFooterView(footerView);
        statusView.showLoading();

        initAdapter();
        fadingHelper.setOnItemClickListener(new DealItemClickListener(this));
        // The first load starts only after the adapter and click listener exist, so the first
        // onLoadFinished has an adapter to fill.
        reloadDeals();
    }
}
