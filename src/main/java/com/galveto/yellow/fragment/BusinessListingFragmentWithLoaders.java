/*
 * Shows businesses as a paged list and as a clustered map, switching between them from an
 * options-menu item, with pull-to-refresh and a status view for empty results. All loading goes
 * through one loader id. onCreateLoader builds a PaginatedAsyncLoader that is given the shared
 * pageCount. Its fetch callback either syncs non-empty results to the database or, when the fetch
 * is empty and the device is offline, swaps in stored rows; it then sorts by distance.
 * onLoadFinished passes the result to showBusinesses, which replaces or appends list and map
 * contents. The flags loadedOnce and pageLoading, together with swipeRefreshLayout's refreshing
 * state, decide replace versus append and when scrolling may ask for another page.
 */
package com.galveto.yellow.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.adapter.BusinessItemAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.helperclasses.FadingActionBarHelper;
import com.galveto.yellow.map.cluster.MapClusterView;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.request.RequestBusiness;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessListingFragmentWithLoaders extends ListFragment implements LoaderCallbacks,
    OnRefreshListener {

  /**
   * The only id passed to initLoader, restartLoader and getLoader; onCreateLoader returns null for
   * any other id.
   */
  private static final int LOADER_ID_BUSINESS = 1;

  private ViewGroup listContainer;
  private ListView listView;
  private MapClusterView mapView;

  private SwipeRefreshLayout swipeRefreshLayout;
  private LoadStatusView loadStatusView;

  private View loadingFooter;

  BusinessItemAdapter adapter;

  private ViewSwitcher viewSwitcher;

  /**
   * Holds the latest value from onScrollStateChanged; onScroll considers paging only while this is
   * not SCROLL_STATE_IDLE.
   */
  int scrollState;

  FadingActionBarHelper fadingActionBarHelper;
  /**
   * While true, every onScroll call forces the action bar visible; switching back to the list
   * clears it.
   */
  boolean actionBarScrollable = false;

  /**
   * Given to every loader built in onCreateLoader and read by onScroll as a count of 20-row pages
   * to find the paging threshold.
   */
  final AtomicInteger pageCount = new AtomicInteger(0);
  /**
   * Written only by the fetch callback: set true on each fetch, then reset to false when an empty
   * offline fetch falls back to stored rows. showBusinesses reads it to pick the empty message and
   * to decide whether to clear the list first.
   */
  boolean loadedOnce = false;
  /**
   * True from loadNextPage until that page is shown, so scrolling asks for one page at a time.
   */
  boolean pageLoading = false;

  ImageLoader imageLoader = ImageLoader.getInstance();

  /**
   * GONE rather than INVISIBLE, so the hidden list container takes no layout space while the map
   * is shown.
   */
  private void setContainerHidden(boolean hidden) {
    int visibility = hidden ? View.GONE : View.VISIBLE;
    this.listContainer.setVisibility(visibility);
  }

  /**
   * Opened from the status view's refresh button when there is no network, so no reload is
   * attempted offline.
   */
  final void showNotice() {
    Intent intent = new Intent();
    intent.putExtra("noticeType", getResources().getString(R.string.notice_location_off));
    intent.setClass(getActivity(), NoticeDisplayerActivity.class);
    startActivity(intent);
  }

  /**
   * Fetch the next page of data
   */
  final void loadNextPage() {
    // Reuses the running loader so it keeps its state; one is created only if none exists yet.
    Loader businessLoaderNextPage = getLoaderManager().getLoader(LOADER_ID_BUSINESS);
    if (businessLoaderNextPage == null) {
      businessLoaderNextPage =
          getLoaderManager().initLoader(LOADER_ID_BUSINESS, null, BusinessListingFragmentWithLoaders.this);
    }
    // onContentChanged marks the data stale and forceLoad starts the fetch at once. pageLoading is
    // set afterwards, and onScroll will not call here again until showBusinesses or onStop clears
    // it.
    businessLoaderNextPage.onContentChanged();
    businessLoaderNextPage.forceLoad();
    pageLoading = true;
    showFooterMessage();
  }

  /**
   * True only when the list is the visible view, which the display-mode toggle uses to choose its
   * direction.
   */
  private boolean isStatusAndMapHidden() {
    return mapView.getVisibility() == View.GONE && loadStatusView.getVisibility() == View.GONE;
  }

  /**
   * Shows the spinner when online and the text when offline; each branch hides the other child.
   */
  private void showFooterMessage() {
    loadingFooter.setVisibility(View.VISIBLE);
    if (Utility.isNetworkConnected(getActivity())) {
      loadingFooter.findViewById(R.id.footer_loading_progressbar).setVisibility(View.VISIBLE);
      loadingFooter.findViewById(R.id.footer_loading_text).setVisibility(View.GONE);
    } else {
      loadingFooter.findViewById(R.id.footer_loading_text)
          .setVisibility(View.VISIBLE);
      loadingFooter.findViewById(R.id.footer_loading_progressbar).setVisibility(View.GONE);
    }
  }

  /**
   * Unlike showFooterMessage, each branch changes only one child and leaves the other as it was.
   */
  private void showFooterLoading() {
    loadingFooter.setVisibility(View.VISIBLE);
    if (Utility.isNetworkConnected(getActivity())) {
      loadingFooter.findViewById(R.id.footer_loading_progressbar).setVisibility(View.GONE);
    } else {
      loadingFooter.findViewById(R.id.footer_loading_text)
          .setVisibility(View.VISIBLE);
    }
  }

  private void hideFooter() {
    loadingFooter.setVisibility(View.GONE);
  }

  /**
   * restartLoader drops the current loader and builds a new one through onCreateLoader. Setting
   * the refreshing flag here tells showBusinesses to replace the list rather than append.
   */
  @Override
  public void onRefresh() {
    /**
     * Immediately show the loadstatus view when list is empty.
     */
    if (adapter.getCount() == 0) {
      loadStatusView.setVisibility(View.VISIBLE);
    }
    loadStatusView.showLoading();
    swipeRefreshLayout.setRefreshing(true);

    showFooterLoading();

    getLoaderManager().restartLoader(LOADER_ID_BUSINESS, null, this);
  }

  /**
   * Uses hook to show BusinessList Fragment and Update {@link LoadStatusView}
   */
  @SuppressWarnings("unchecked")
  public void showBusinesses(Loader<List<BusinessDTO>> businessListLoader,
      List<BusinessDTO> businessList) {
    // An empty or null result leaves the adapter untouched, so pages already shown stay visible
    // behind the status message.
    if (businessList == null || businessList.isEmpty()) {

      // Example: online with no rows, loadedOnce is true and the server-empty text shows. Offline
      // with an empty store, the callback reset it to false, so the not-attempted text shows with
      // showError(true).
      if (loadedOnce)
      {
        loadStatusView.setEmptyText(getResources().getString(R.string.noticeEmptyServerList));
        loadStatusView.showError(false);
      } else {
        loadStatusView.setEmptyText(getString(R.string.loadStatus_notAttemptedYet));
        loadStatusView.showError(true);
      }

    } else {
      loadStatusView.setVisibility(View.GONE);

      // The first result, or a result from a pull-to-refresh, replaces the list and the map's
      // points. Later pages are appended. Cached rows loaded after an empty offline fetch also
      // replace, because loadedOnce is false then.
      if (!loadedOnce || swipeRefreshLayout.isRefreshing()) {
        adapter.clear();
        mapView.clearBusinesses();
      }

      adapter.addAll(businessList);
      mapView.addBusinesses(businessList);
    }

    // The footer stays attached while there are rows, so the next-page indicator remains at the
    // list end; an empty list hides it.
    if (adapter.getCount() > 0) {
      showFooterLoading();
    } else {
      hideFooter();
    }

    // Both flags are cleared for empty and non-empty results alike; otherwise scrolling could
    // never request another page.
    swipeRefreshLayout.setRefreshing(false);
    pageLoading = false;
  }

  /**
   * initLoader reuses any loader already registered for this id, and forceLoad starts a fetch even
   * if that loader holds data.
   */
  void initialLoad() {
    getLoaderManager().initLoader(LOADER_ID_BUSINESS, null, BusinessListingFragmentWithLoaders.this)
        .forceLoad();
  }

  /**
   * The value 9000 is the request code for the error dialog's result. An error the user cannot
   * recover from finishes the host activity. Called from onCreateView and again on every onResume.
   */
  void checkPlayServices() {
    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    if (status != ConnectionResult.SUCCESS) {
      Toast.makeText(getActivity(), "Google Play Service Error " + status,
          Toast.LENGTH_LONG)
          .show();
      if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(),
            9000);
        errorDialog.show();
      } else {
        AppLog.log("This device is not supported.");
        getActivity().finish();
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /** Important call to show custom options menu **/
    setHasOptionsMenu(true);
  }

  @Override
  public Loader<List<BusinessDTO>> onCreateLoader(int id, Bundle args) {
    PaginatedAsyncLoader listTaskLoader;
    switch (id) {
      case LOADER_ID_BUSINESS:
        RequestBusiness request = new RequestBusiness();
        // Each new loader gets a fresh RequestBusiness but the same pageCount object.
        listTaskLoader = new PaginatedAsyncLoader<BusinessDTO>(
            getActivity(), request, pageCount, BusinessDTO[].class);
        // The callback below uses the application context for database and network checks, not the
        // fragment's activity.
        final Context appContext = getActivity().getApplicationContext();
        listTaskLoader
            .setOnListFetchedListener(new PaginatedAsyncLoader.OnListFetchedListener<BusinessDTO>() {
              @Override
              public void onListFetched(List<BusinessDTO> list) {
                /** sync fetched list to database **/
                BusinessDatasource datasource = new BusinessDatasource(appContext);

                loadedOnce = true;
                // A non-empty fetch is written to the businessUri table before it reaches the
                // list.
                if (list.size() > 0) {
                  ContentResolver contentResolver = appContext.getContentResolver();
                  SyncUtils.syncList(list, TableContract.businessUri, datasource,
                      contentResolver);
                }
                else if (!Utility.isNetworkConnected(appContext)) {
                  loadedOnce = false;
                  list.clear();
                  list.addAll(datasource.queryAll());
                }

                /** sort by distance **/
                Utility.sortByDistance(list);
              }
            });

        break;

      default:
        listTaskLoader = null;
        break;
    }
    return listTaskLoader;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    /**
     * A custom menu xml can also be implemented by inflating custom menu xml in the Activity
     */
    inflater.inflate(R.menu.menu_collection_business, menu);
  }

  /**
   * Initializes the list, the MapClusterView and the action bar helper.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    /**
     * Using fragment_main.xml layout which contains MapView and ListView
     */
    View v = inflater.inflate(R.layout.fragment_main,
        container, false);

    listContainer = (ViewGroup) v.findViewById(R.id.collectionListContainer);

    listView = (ListView) v.findViewById(android.R.id.list);

    // Inflated with listView as parent only for layout params and not attached; onViewCreated adds
    // it as a non-selectable footer.
    loadingFooter = inflater.inflate(R.layout.footer_loading, listView, false);
    loadingFooter.setVisibility(View.GONE);
    loadingFooter.setEnabled(false);

    mapView = (MapClusterView) v.findViewById(R.id.mapclusterview);

    // The map view needs lifecycle forwarding: onCreate here, then onResume, onPause, onLowMemory,
    // onSaveInstanceState and onDestroyView each forward to it.
    mapView.onCreate(savedInstanceState);
    mapView.setVisibility(View.GONE);

    mapView.createCustomClusterMap();

    viewSwitcher = (ViewSwitcher) v.findViewById(R.id.collectionViewSwitcher);
    Animation in = AnimationUtils.loadAnimation(getActivity(),
        android.R.anim.slide_in_left);
    Animation out = AnimationUtils.loadAnimation(getActivity(),
        android.R.anim.slide_out_right);
    // Both slide animations are shortened to 200 ms for the list/map switch.
    in.setDuration(200);
    out.setDuration(200);
    viewSwitcher.setInAnimation(in);
    viewSwitcher.setOutAnimation(out);

    /** Initialize FadingActionBarHelper lib which implements fading actionbar **/
    fadingActionBarHelper = new FadingActionBarHelper((ActionBarActivity) getActivity(),
        listView, listContainer, loadingFooter);

    OnScrollListener listener = new AbsListView.OnScrollListener() {

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
          int visibleItemCount, int totalItemCount) {

        /**
         * Fetch next page when-
         * - network is available and
         * - scrolled position has reached end of current list and
         * - no page fetch is still running
         */
        if (scrollState != SCROLL_STATE_IDLE) {
          int numPages = pageCount.get();
          if (!pageLoading && Utility.isNetworkConnected(getActivity())
              && (firstVisibleItem + visibleItemCount >= numPages * 20)) {
            loadNextPage();
          }
        }

        if (actionBarScrollable)
          fadingActionBarHelper.setActionBarVisible(true);
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scroll) {

        scrollState = scroll;

        // Image loading pauses during a fling and resumes for any other scroll state, which keeps
        // fast scrolling smooth.
        if (adapter != null) {
          boolean flinging = (scroll == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
          if (flinging) {
            imageLoader.pause();
          } else {
            imageLoader.resume();
          }
        }
      }
    };

    // The scroll listener is installed through the action bar helper rather than set on the list
    // directly.
    fadingActionBarHelper.setListener(listener);
    fadingActionBarHelper.setTitles("Places to eat", "recommended list");
    fadingActionBarHelper.setFadingEnabled(false);
    fadingActionBarHelper.setEnabled(true);

    View mockView = inflater.inflate(R.layout.listitem_business, listView, false);
    double mockViewHeight = listContainer.getHeight();
    mockView.setLayoutParams(new AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, (int) mockViewHeight));

    swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
    swipeRefreshLayout.setOnRefreshListener(this);
    loadStatusView = (LoadStatusView) v.findViewById(R.id.loadStatusView);
    loadStatusView.setEmptyText(getResources().getString(R.string.loadStatus_empty_business_home));
    // When online, retrying behaves like a pull-to-refresh; when offline, the notice screen opens
    // instead.
    loadStatusView.setOnRefreshClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Utility.isNetworkConnected(getActivity()))
          onRefresh();
        else
          showNotice();
      }
    });

    // The Play Services check runs before the first load is started.
    checkPlayServices();
    initialLoad();

    // analytics.
    Tracker t = ((YellowApplication) getActivity().getApplication()).getTracker(
        YellowApplication.TrackerName.APP_TRACKER);
    // Set screen name.
    t.setScreenName("BusinessListing Fragment");
    // Send a screen view.
    t.send(new HitBuilders.AppViewBuilder().build());
    t.setScreenName(null);

    return v;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    AppLog.log("HomeActivity: onDestroy()");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The map view is torn down with the fragment's view, not in onDestroy, matching its onCreate
    // in onCreateView.
    mapView.onDestroy();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onLoadFinished(Loader loader, Object data) {
    /**
     * display loaded result
     */
    showBusinesses(loader, (List<BusinessDTO>) data);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    AppLog.log("onLoaderReset called");
    // Resets the loader passed in when the manager reports it reset.
    loader.reset();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menuItem_display_mode:
        // From the list: hide its container, stop any fling with a zero scroll, show the map and
        // force the action bar visible. Otherwise: restore the container, switch back and stop
        // forcing the action bar.
        if (isStatusAndMapHidden()) {
          setContainerHidden(true);
          listView.smoothScrollBy(0, 0);
          viewSwitcher.showNext();
          fadingActionBarHelper.setActionBarVisible(true);
        } else {
          if (listContainer.getVisibility() == View.GONE)
            setContainerHidden(false);
          viewSwitcher.showPrevious();
          actionBarScrollable = false;
        }

        // The icon and title name the view the next tap will show: list while the map is visible,
        // map otherwise.
        if ((mapView != null) && (mapView.getVisibility() == View.VISIBLE)) {
          item.setIcon(R.drawable.ic_action_map);
          item.setTitle("View list");
        } else {
          item.setIcon(R.drawable.ic_action_list);
          item.setTitle("View map");
        }
        break;

      default:
        break;
    }

    // Returns false for every item, including the one handled above.
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();

    mapView.onPause();
    fadingActionBarHelper.stop();

    AppLog.log("HomeActivity: onPause()");
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
    checkPlayServices();

    JSONObject firstViewedProperty;
    try {
      firstViewedProperty = new JSONObject();
      // Registered as a super property on every resume, so each later event carries the current
      // hour count. A JSONException is rethrown unchecked.
      firstViewedProperty.put("first viewed on", Utility.getHoursSinceEpoch());
      YellowApplication.mixpanel.registerSuperProperties(firstViewedProperty);
    } catch (JSONException e) {
      throw new RuntimeException("Could not encode hour first viewed as JSON");
    }

    try {
      JSONObject hourOfDay = new JSONObject();
      hourOfDay.put("hour of the day", Utility.getCurrentHour());
      hourOfDay.put("view", getClass().getSimpleName());
      YellowApplication.mixpanel.track("App Resumed", hourOfDay);
    } catch (JSONException e) {
      throw new RuntimeException("Could not encode hour of the day in JSON");
    }

    YellowApplication.mixpanel.getPeople().showSurveyIfAvailable(getActivity());
    YellowApplication.mixpanel.getPeople().showNotificationIfAvailable(getActivity());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Resumes image loading in case the fragment stopped while a fling had paused it.
    ImageLoader.getInstance().resume();
    // Stopping cancels the loader's running load, so the next scroll may ask again.
    pageLoading = false;

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    /**
     * implement {@link AdapterView.OnItemClickListener} to handle logic when item is clicked
     */
    OnItemClickListener itemClickListener = new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        AppLog.log("PaginatedList item id: " + position);
        // Reads the item through the parent's adapter, which covers both this list and the
        // helper's listener.
        BusinessDTO currentItem = (BusinessDTO) parent.getAdapter().getItem(position);

        // Initialize analytics tracker.
        Tracker t = ((YellowApplication) getActivity().getApplication()).getTracker(
            YellowApplication.TrackerName.APP_TRACKER);
        // Event with Category: "ui_action_business_list", Action: "list_item_clicked" and
        // Label: clicked list-item Business Id.
        t.send(new HitBuilders.EventBuilder()
            .setCategory("ui_action_business_list")
            .setAction("list_item_clicked" + currentItem.getId())
            .setLabel(currentItem.getId().toString())
            .build());

        YellowApplication.mixpanel.getPeople();
        JSONObject props;
        try {
          props = new JSONObject();
          props.put("business_id", currentItem.getId());
          props.put("business_name", currentItem.getName());
        } catch (JSONException e) {
          throw new RuntimeException("Cannot write business list item clicked as a super property");
        }
        YellowApplication.mixpanel.track("collection list item clicked", props);

        Intent intent = new Intent(getActivity(), BusinessDetailScrollActivity.class);
        // putExtra only accepts Serializable or Parcelable objects, so BusinessDTO must be one of
        // these.
        intent.putExtra("business", currentItem);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
      }
    };

    ListView lv = getListView();
    lv.setOnItemClickListener(itemClickListener);

    ArrayList<BusinessDTO> emptyBusinessData = new ArrayList<BusinessDTO>();
    adapter = new BusinessItemAdapter(getActivity(), emptyBusinessData);
    // addFooterView is called before setListAdapter, which older Android versions require for
    // footers.
    lv.addFooterView(loadingFooter, null, false);
    setListAdapter(adapter);

    /** Attach listener to currently listView **/
    fadingActionBarHelper.setOnItemClickListener(itemClickListener);

    /** Setup LayoutTransition to enable animated visibility change of child views **/
    ViewGroup transitionsContainer = (ViewGroup) getView().findViewById(R.id.collectionContainer);
    LayoutTransition layoutTransition = transitionsContainer.getLayoutTransition();
    // Visibility changes inside the container, such as the status view or list container showing
    // and hiding, animate over 100 ms.
    layoutTransition.setDuration(100);
    transitionsContainer.setLayoutTransition(layoutTransition);
  }

}
