/*
 * A list screen of businesses whose contents depend on an integer listing type taken from the
 * arguments: 1337 for recommended, 4321 for popular, 7 for a collection, and 1234 for category.
 * onCreateView builds the header, swipe-to-refresh, the load status view and an empty adapter.
 * onActivityCreated then calls initLoaderFromArguments, which reads the type, fills the collection
 * header and starts a loader whose id is the type. onCreateLoader builds a PaginatedAsyncLoader
 * with a BusinessListingLoadListener. onLoadFinished passes the result to showBusinessList, which
 * either fills the adapter or shows an empty state. A swipe or a tap on the status view's refresh
 * button restarts the loader through onRefresh.
 */
package com.galveto.yellow.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.YellowApplication.TrackerName;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.adapter.BusinessItemAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.helperclasses.FadingActionBarHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.galveto.yellow.net.request.RequestCollection;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoaderCallbacks is implemented as a raw type, so onCreateLoader and onLoadFinished work with
 * untyped Loader and Object and cast the results themselves.
 */
@SuppressWarnings("deprecation")
public class BusinessListingFragment extends ListFragment implements
        LoaderCallbacks, OnRefreshListener {

    /**
     * Package-private so BusinessListingItemClickListener can look up clicked items.
     */
    BusinessItemAdapter businessAdapter;// adapter backing the business list

    private ListView listView;

    /**
     * Stays -1 until initLoaderFromArguments reads "type"; it is also used as the loader id.
     */
    private int listingType = -1;
    /**
     * Read from preferences in onCreateView and used as the prefix for collection image URLs.
     */
    private String baseUrl = null;

    private static ArrayList<LatLng> currentLatLngs;
    /**
     * Static, so every instance shares the coordinates last read in onAttach.
     */
    private static double currentLat;
    private static double currentLon;

    private SwipeRefreshLayout swipeRefreshLayout; // swipe layout for swipe to
                                                   // refresh
    private LoadStatusView loadStatusView;

    protected ImageLoader imageLoader = ImageLoader.getInstance(); // Image
                                                                   // Loader Class
                                                                   // instance
    private View headerView;
    private ImageView collectionImage;
    // boolean value to show or hide header in the table lisiting
    boolean showHeader = true;
    private String collectionName; 
    
    
    // helper that fades the action bar over the header view
    private FadingActionBarHelper fadingActionBarHelper;

    /**
     * The same counter object is passed to every loader created in onCreateLoader, so restarting
     * the loader does not replace it.
     */
    private AtomicInteger pageIndex = new AtomicInteger(0);

    /**
     * Only "type" is stored; type 7 also needs a "collection" Parcelable in the arguments, which
     * initLoaderFromArguments dereferences.
     */
    public static BusinessListingFragment newInstance(int type) {
        BusinessListingFragment f = new BusinessListingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        f.setArguments(bundle);
        return f;
    }

    // shows the network connectivity error
    final void showNotice() {
        Intent noticeIntent = new Intent();
        noticeIntent.putExtra("noticeType", getResources().getString(R.string.noInternetNoticeType));
        noticeIntent.setClass(getActivity(), NoticeDisplayerActivity.class);
        startActivity(noticeIntent);
    }

    /**
     * Updates the action bar title
     */
    private void updateActionBarTitle() {
        // Any other type, including -1 and 1234, keeps the empty title.
        String title = "";
        // On first creation onCreateView calls this before listingType is read, so the title
        // starts empty and is set properly by the call in onResume.
        if (listingType == 1337) {
            // Title if it's recommended businesses.
            title = getResources().getString(R.string.recommendedPlacesTitle);
        } else if (listingType == 4321) {
            // Title if it's only popular businesses.
            title = getResources().getString(R.string.mostPopularPlacesTitle);
        } else if (listingType == 7) {
            // Title for collection
            title = collectionName;
        }
        // The host activity must be an ActionBarActivity, or this cast throws.
        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        ab.setTitle(title);
    }
    
    @Override
    public void onRefresh() {
        // Restarting with the same id drops the current loader and calls onCreateLoader again with
        // a fresh request.
        getActivity().getSupportLoaderManager().restartLoader(listingType,
                getArguments(), this);
        loadStatusView.showLoading();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the preferences hold no stored location, fixed default coordinates are used
        // instead.
        currentLat = SharedPreferencesHelper.getDouble(
                "users_current_lat",
                Double.valueOf(27.700514));
        currentLon = SharedPreferencesHelper.getDouble(
                "users_current_lon",
                Double.valueOf(85.31188));

        currentLatLngs = new ArrayList<LatLng>();
        currentLatLngs.add(new LatLng(currentLat, currentLon));
        AppLog.log("LOCATION: BusinessListingFragment:: lat: " + currentLat
                + " lon:: " + currentLon);

    }

    /*
     * Utility Method to show Business List after every paginated loading
     */

    public void showBusinessList(Loader<List<BusinessDTO>> loader,
            List<BusinessDTO> data) {
        LatLng currentLatLng = new LatLng(currentLat,currentLon);
        if (data != null && data.size() > 0) {

            // Recommended listings keep only their first five items; with 8 items, index 5 is
            // removed three times, leaving 5. This changes the loader's list in place.
            if (listingType == 1337) {
                AppLog.log("Removing extra items..");
                int maxItems = 5;
                while (maxItems < data.size())
                    data.remove(maxItems);
            }
            // The adapter is cleared only during a swipe refresh; in every other case new pages
            // are appended to the items already shown.
            if (swipeRefreshLayout.isRefreshing()) {
                businessAdapter.clear();
            }

            businessAdapter.addAll(data);
            loadStatusView.setVisibility(View.GONE);
            AppLog.log("size:: " + data.size());
            // The click listener is installed again on each non-empty load.
            fadingActionBarHelper
                    .setOnItemClickListener(new BusinessListingItemClickListener(this));

        } else {
            AppLog.log("empty size::");
            loadStatusView.setVisibility(View.VISIBLE);
            // The empty state tells "no connection" apart from "no results", and showEmpty is
            // passed true only in the offline case.
            if (!Utility.isNetworkConnected(getActivity())) {
                loadStatusView.setEmptyText(getString(R.string.noInternetText));
                loadStatusView.showEmpty(true);
                
            } else {
                loadStatusView.setEmptyText(getString(R.string.noListingPlacesText));
                loadStatusView.showEmpty(false);
            }
        }
        // Stops the swipe spinner in both the data and the empty branch.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Must run after onCreateView, because the collection branch uses fadingActionBarHelper,
     * headerView and collectionImage, which are created there.
     */
    public void initLoaderFromArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            listingType = bundle.getInt("type");

            if (listingType == 1234
                    && bundle.containsKey("CATEGORY")) {
                AppLog.log("ONSTART() BUNDLE CATEGORY ID NOT NULL "
                        + bundle.getInt("CATEGORY"));
                int categoryPosition = 0;
                AppLog.log("menu drawer item position:: " + categoryPosition);
            } else if (listingType == 7) {
                // setup collection
                YellowCollectionDTO collection = bundle.getParcelable("collection");
                String collectionId = String.valueOf(collection.getId());
                collectionName = collection.getName();
                String collectionImageUrl = collection.getImageUrl();
                
                Integer.parseInt(collectionId);
                // show header if it's true
                if (showHeader) {
                	// The collection name is upper-cased for the header title, so a null name
                	// throws here.
                	fadingActionBarHelper.setTitles(collectionName.toUpperCase(), "Collection list");
                    // The image URL is the base URL from preferences joined directly to the
                    // collection's relative image path.
                    String imageUrl = baseUrl + collectionImageUrl;
                    
                    // The header's current background serves as the placeholder both while the
                    // image loads and if it fails.
                    Drawable placeHolderDrawable = headerView.getBackground();
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnFail(placeHolderDrawable)
                            .showImageOnLoading(placeHolderDrawable)
                            .build();
                    imageLoader.displayImage(imageUrl, collectionImage, options);
                }
            } else if (listingType == 1337
                    ^ listingType == 4321) {
                // these listing types need no extra setup
            } else {
                AppLog.log("ONSTART() BUDLE WITH NO KEYS.");
            }

            // initLoader reuses an existing loader with this id when there is one and creates a
            // new one through onCreateLoader otherwise.
            getActivity().getSupportLoaderManager().initLoader(listingType,
                    bundle,
                    this);
        } else {
            // With no arguments no loader is started, so showBusinessList never runs and the
            // status view keeps showing loading.
            AppLog.log("ONSTART() BUNDLE NULL");
            AppLog.log("bundle is null.");
        }
    }

    // check google play service is available on device or not.
    public void checkGooglePlayServices() {
        // Called from both onCreateView and onResume, so the check and its toast run on creation
        // and again on every resume.
        int errorCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());
        if (errorCode != ConnectionResult.SUCCESS) {
            Toast.makeText(getActivity(),
                    "Google Play Service Error " + errorCode, Toast.LENGTH_LONG)
                    .show();
            // Recoverable errors show the Play Services dialog; any other error finishes the host
            // activity.
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode,
                        getActivity(), 9000).show();
            } else {
                AppLog.log("This device is not supported.");
                getActivity().finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLoaderFromArguments();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The listener is given the application context rather than the activity.
        Context context = getActivity().getApplicationContext();
        RequestCollection request = new RequestCollection();
        // "collection" is read from the fragment arguments for every listing type, and the args
        // parameter is not used. Only the collection listing carries one.
        YellowCollectionDTO collection = getArguments().getParcelable("collection");
        if (collection != null)
            request.setCollectionId(String.valueOf(collection.getId()));
        // The shared pageIndex and BusinessDTO[].class are passed to the loader, along with a
        // request that carries a collection id only when a collection is present.
        PaginatedAsyncLoader loader = new PaginatedAsyncLoader<BusinessDTO>(
                getActivity(), request, pageIndex, BusinessDTO[].class);
        loader.setOnListFetchedListener(new BusinessListingLoadListener(this,context,collection));
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_business_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_businesses_list, container, false);
        // Falls back to a fixed URL when no "base_url" preference has been stored.
        baseUrl = SharedPreferencesHelper.getString(
                "base_url", "http://admin.example");
        listView = (ListView) rootView.findViewById(android.R.id.list);
        if (showHeader) {
            headerView = rootView.findViewById(R.id.main_layout_collection_header_and_content);
            collectionImage = (ImageView) headerView.findViewById(R.id.collection_header_image);
        } else {
        	
        	headerView.setVisibility(View.GONE);
        }

        // The helper receives the list and header and is later used for the collection titles and
        // the item click listener.
        fadingActionBarHelper = new FadingActionBarHelper(
                ((ActionBarActivity) getActivity()), listView, headerView, null);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        loadStatusView = (LoadStatusView) rootView
                .findViewById(R.id.load_status_view);
        // The status view's refresh button goes through a listener that checks connectivity before
        // calling onRefresh.
        loadStatusView
                .setOnRefreshClickListener(new BusinessListingRefreshClickListener(this));
        // Loading stays visible until showBusinessList hides the status view or switches it to an
        // empty state.
        loadStatusView.showLoading();

        // check google play service on first load of activity.
        checkGooglePlayServices();

        Tracker tracker = ((YellowApplication) getActivity().getApplication())
                .getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName("BusinessListing Fragment");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.setScreenName(null);

    
        /*
         * Initialize listview adapter and bind to UI listview
         */
        // empty adapter on first creation
        AppLog.log("At the BUSINESSLISTING FRAGMENT");
        // The list gets an empty adapter first, so showBusinessList always has an adapter to add
        // to.
        ArrayList<BusinessDTO> emptyBusinessArray = new ArrayList<BusinessDTO>();
        businessAdapter = new BusinessItemAdapter(getActivity(),
                emptyBusinessArray);
        listView.setAdapter(businessAdapter);

        updateActionBarTitle();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log("HomeActivity: onDestroy()");
    }

    @Override
    public void onLoaderReset(Loader loader) {
        AppLog.log("onLoaderReset called");
        loader.reset();

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader created in onCreateLoader delivers a List of BusinessDTO, which makes this
        // unchecked cast hold.
        List<BusinessDTO> businessList = (List<BusinessDTO>) data;
        showBusinessList((Loader<List<BusinessDTO>>) loader, businessList);

    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("HomeActivity: onPause()");
    }

    @Override
    public void onResume() {
       
        super.onResume();
       
        checkGooglePlayServices();
        AppLog.log("HomeActivity: onResume()");
        updateActionBarTitle();
        
        // Record the hour in which the first view happens.
        try {
            JSONObject json = new JSONObject();
            // This is registered again on every resume with the current value of
            // getHoursSinceEpoch.
            json.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.analytics.registerSuperProperties(json);
        } catch (JSONException e) {
            // A JSON encoding failure is rethrown as an unchecked exception, which ends the resume
            // with a crash.
            throw new RuntimeException(
                    "Could not encode hour first viewed as JSON");
        }

        // Track the app resumed event
        try {
            JSONObject props = new JSONObject();
            // Each resume sends an event tagged with the current hour and this class's simple
            // name.
            props.put("hour of the day", Utility.getCurrentHour());
            props.put("view", this.getClass().getSimpleName());
            YellowApplication.analytics.track("App Resumed", props);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }

        // Any survey or notification that is pending is shown over the host activity.
        YellowApplication.analytics.getPeople().showSurveyIfAvailable(getActivity());
        YellowApplication.analytics.getPeople().showNotificationIfAvailable(getActivity());

    }

}
