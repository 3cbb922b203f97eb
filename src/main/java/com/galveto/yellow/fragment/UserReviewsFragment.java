/*
 * Shows the reviews written by one user, whose id comes from the arguments written by newInstance.
 * onViewCreated injects the views, attaches an empty adapter and starts the load. The background
 * task fetches an auth token and the user's reviews, then either fills the adapter or shows an
 * error text on the status view. onPause cancels a running load and onResume starts a new one only
 * when the last task was cancelled.
 */
package com.galveto.yellow.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.galveto.yellow.R;
import com.galveto.yellow.adapter.UsersBusinessReviewsAdapter;
import com.galveto.yellow.net.request.RequestReviews;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class UserReviewsFragment extends Fragment {

    // Set by UserReviewsFragment$$ViewInjector through ButterKnife.inject()
    ListView reviewsList;
    LoadStatusView loadStatusView;

    UsersBusinessReviewsAdapter adapter;
    /**
     * Assigned by loadReviews from onViewCreated, which runs before onResume reads it.
     */
    private AsyncTask loadTask;

    public static UserReviewsFragment newInstance(String userId) {
        UserReviewsFragment fragment = new UserReviewsFragment();
        Bundle args = new Bundle();
        args.putString("User ID", userId);
        fragment.setArguments(args);
        return fragment;
    }


    private void loadReviews() {
        loadTask = new AsyncTask<Object, Object, List>() {

            @Override
            protected List doInBackground(Object... params) {
                // Runs off the main thread, and reads the arguments through the fragment for each
                // load.
                final String authToken = SyncUtils.fetchAuthToken(getActivity());
                Bundle args = getArguments();
                String userId = args.getString("User ID");
                RequestReviews requestReviews = new RequestReviews(userId);
                requestReviews.setAuthToken(authToken);
                return requestReviews.fetchUserReviews();
            }

            @Override
            protected void onPostExecute(List result) {
                super.onPostExecute(result);
                // A null result and an empty list both lead to the error state. Its text depends
                // on connectivity at the moment the task finishes: an offline message or the
                // empty-reviews message.
                if(result != null && result.size() > 0) {
                    // The list is cleared before adding, so a reload replaces the old rows rather
                    // than adding to them.
                    adapter.clear();
                    adapter.addAll(result);
                    loadStatusView.hideAll();
                } else {
                    if(!Utility.isNetworkConnected(getActivity())) {
                        loadStatusView.setEmptyText(getResources().getString(R.string.no_network_available));
                    } else {
                        loadStatusView.setEmptyText(getResources().getString(R.string.empty_reviews));
                    }
                    loadStatusView.showError(true);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadStatusView.showLoading();
            }
        };

        Utility.executeTaskWithoutArgs(loadTask);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_reviews, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load still running is cancelled on pause, and onResume starts it again.
        Utility.cancelTask(loadTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A task that finished normally is not started again, so resuming after a completed load
        // keeps the current list.
        if (loadTask.isCancelled()) {
            loadReviews();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.inject(this, view);

        // The adapter starts with an empty list and gets its rows only from the load task.
        adapter = new UsersBusinessReviewsAdapter(getActivity(), R.layout.business_review_list_item, new ArrayList<>());

        reviewsList.setAdapter(adapter);

        loadReviews();

    }
}
