/*
 * Shows one user's favourite businesses, taking the user id from the "user_id" argument that
 * newInstance sets. Whenever the fragment resumes while online, it starts a GetFavouriteAsyncTask
 * that fetches the list through RequestFavourite in the background and, on the UI thread, fills
 * the adapter or shows loadStatusView with an empty or offline message; onPause cancels that task.
 * When the stored user id equals the argument, swiping a row removes it at once and sends an
 * unwish request on a separate AsyncTask. onCreateView must bind the views with the generated
 * injector before the adapter or any listener is set.
 */
package com.galveto.yellow.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.galveto.yellow.R;
import com.galveto.yellow.activity.BusinessDetailScrollActivity;
import com.galveto.yellow.activity.NoticeDisplayerActivity;
import com.galveto.yellow.adapter.BusinessItemAdapter;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.net.request.RequestFavourite;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.customwidgets.swipetodismiss.SwipeDismissListViewTouchListener;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FavouritesFragment extends Fragment {
    String userId;
    BusinessDatasource businessDatasource;
    BusinessItemAdapter adapter;
    ListView listView;
    LoadStatusView loadStatusView;
    /**
     * Both tasks are kept in fields; onPause passes the loading one to Utility.cancelTask, and a
     * removal request runs to its end.
     */
    private GetFavouriteAsyncTask favouriteTask;
    private AsyncTask<Void, Void, Void> refreshTask;

    public FavouritesFragment() {

    }

    /**
     * This is the only shown way to set "user_id"; onCreateView reads it from the arguments
     * without a null check.
     */
    public static FavouritesFragment newInstance(String userId) {
        FavouritesFragment fragment = new FavouritesFragment();
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    final void loadFavourites() {
        // Each call replaces the field, so onPause cancels only the most recent loading task.
        favouriteTask = new GetFavouriteAsyncTask(FavouritesFragment.this);
        Utility.executeTask(favouriteTask);
    }


    /**
     * Only sets the message text when the list is empty; showing loadStatusView is left to the
     * caller.
     */
    final void updateEmptyState() {
        if (adapter.getCount() == 0) {
            loadStatusView.setEmptyText(getString(R.string.message_no_favourites));
        }
    }

    /**
     * Called from doInBackground, so it runs off the UI thread; it returns null after printing a
     * JSON or IO failure, and the task treats null the same as an empty list.
     */
    public List<BusinessDTO> fetchFavourites() {
        AppLog.log("Getting wishList for user with id: " + userId);
        String authToken = SyncUtils.fetchAuthToken(getActivity());
        RequestFavourite requestFavourite = new RequestFavourite(authToken);
        requestFavourite.setUserId(userId);
        Context context = getActivity().getApplicationContext();

        try {
            return requestFavourite.fetchFavourites(context);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The request is fire-and-forget: failures are only printed and the caller has already removed
     * the row, so the screen and the server can disagree until the next reload.
     */
    public void updateFavourite(final String businessId, final boolean isWished) {
        refreshTask = new AsyncTask<Void, Void, Void>() {

            // Perform the network request in a background thread
            @Override
            protected Void doInBackground(Void... params) {

                String authToken = SyncUtils.fetchAuthToken(getActivity());
                RequestFavourite requestFavourite = new RequestFavourite(authToken);
                // The setters are chained, so each one returns the request itself.
                requestFavourite
                        .setBusinessId(businessId)
                        .setWished(isWished)
                        .setUserId(userId);

                try {
                    requestFavourite.submitFavourite();

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        refreshTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        businessDatasource = new BusinessDatasource(
                getActivity());
        userId = getArguments().getString("user_id");
        // Inflated with no parent, so the root's layout parameters from XML are not applied.
        View view = inflater.inflate(R.layout.dialog_customlist, null);
        // listView and loadStatusView are null until this injection runs, so the lines below
        // depend on it.
        ButterKnife.inject(FavouritesFragment.this, view);
        adapter = new BusinessItemAdapter(getActivity(),
                new ArrayList<BusinessDTO>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusinessDTO selectedItem = (BusinessDTO) parent.getItemAtPosition(position);
                Intent businessDetailScrollIntent = new Intent(getActivity(),
                        BusinessDetailScrollActivity.class);
                businessDetailScrollIntent.putExtra("business", selectedItem);
                startActivity(businessDetailScrollIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.empty_animation);
            }
        });
        new AlertDialog.Builder(getActivity()).setView(view);

        loadStatusView.setOnRefreshClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                loadFavourites();
            }
        });
        // Swipe-to-remove is turned on only when the stored user id equals the id of the list
        // being shown.
        boolean isMineFavList = SharedPreferencesManager.getUserId().equals(userId);
        if (isMineFavList) {
            // Configure list view dismiss handling as lis view is of onw users
            SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                    listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

                @Override
                public boolean canDismiss(int position) {
                    // Every row of the user's own list can be swiped away.
                    return true;
                }

                @Override
                public void onDismiss(ListView listView,
                              int[] reverseSortedPositions) {
                    ArrayAdapter adapter = (ArrayAdapter) listView
                            .getAdapter();

                    // adapter.remove shifts the rows after each removed item, so getItem(pos)
                    // still finds the right rows only if the positions come in descending order.
                    for (int pos : reverseSortedPositions) {
                        // Connectivity is checked for each row; offline, the row stays in the
                        // adapter and a notice is shown instead.
                        boolean isConnected = Utility.isNetworkConnected(getActivity());
                        if (isConnected) {
                            BusinessDTO businessDTO = (BusinessDTO) adapter.getItem(pos);
                            String businessId = String.valueOf(businessDTO.getId());
                            updateFavourite(businessId, false);
                            adapter.remove(businessDTO);
                            // After the last row goes, the no-favourites message is set.
                            updateEmptyState();
                        } else {
                            NoticeDisplayerActivity.show(getActivity());
                        }
                    }
                }
            });
            listView.setOnTouchListener(touchListener);
            listView.setOnScrollListener(touchListener.makeScrollListener());

        }

        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        Utility.cancelTask(favouriteTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline, no reload starts and the list keeps whatever it showed before.
        boolean isConnected = Utility.isNetworkConnected(getActivity());
        if (isConnected) {
            loadFavourites();
        }
    }

    /**
     * A static nested task that holds a strong reference to the fragment and reaches its fields
     * directly from the background and UI-thread callbacks.
     */
    static class GetFavouriteAsyncTask extends AsyncTask<Void, Void, List<BusinessDTO>> {
        final FavouritesFragment fragment;

        GetFavouriteAsyncTask(FavouritesFragment fragment) {
            this.fragment = fragment;
        }

        protected List<BusinessDTO> fetchInBackground(Void... urls) {
            return this.fragment.fetchFavourites();
        }

        protected void showFavourites(List<BusinessDTO> result) {
            // AsyncTask's own onPostExecute does nothing, so this call has no effect on the
            // result.
            super.onPostExecute(result);
            this.fragment.listView.setVisibility(ListView.VISIBLE);
            // For example, 3 favourites replace the list and hide loadStatusView, while null or 0
            // leave the cleared list empty and show the error view with retry.
            if (result != null && result.size() > 0) {
                this.fragment.adapter.clear();
                this.fragment.adapter.addAll(result);
                this.fragment.loadStatusView.hideAll();
            } else {
                if (Utility.isNetworkConnected(this.fragment.getActivity())) {
                    // The adapter was cleared in onPreExecute, so its count is 0 here and
                    // updateEmptyState sets the no-favourites text.
                    this.fragment.updateEmptyState();
                } else {
                    this.fragment.loadStatusView.setEmptyText(this.fragment.getString(R.string.error_msg_no_internet));
                }
                this.fragment.loadStatusView.showError(true);
            }
        }

        @Override
        protected List<BusinessDTO> doInBackground(Void... args) {
            return fetchInBackground(args);
        }

        @Override
        protected void onPostExecute(List<BusinessDTO> result) {
            showFavourites(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing before the fetch means the old rows disappear while loading, and a failed
            // fetch leaves the list empty.
            this.fragment.adapter.clear();
            this.fragment.loadStatusView.showLoading();
        }
    }
}
