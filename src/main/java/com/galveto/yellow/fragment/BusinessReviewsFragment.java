/*
 * Shows a business's reviews in one of two layouts: a full ListView that pages in more reviews as
 * the user scrolls, or a mini mode that fills a plain vertical LinearLayout with one view per
 * review plus a "Read all" link to ReviewsActivity. onCreateView reads the mode, business and page
 * from the arguments set by newInstance and builds the views, which onActivityCreated then wires
 * to the adapter. onStart registers with RatingsListener and starts a GetReviewsAsyncTask; its
 * background step builds one shared RequestReviews that later pages advance, and its result is fed
 * into the adapter. onPause cancels the running task and onStop unregisters.
 */
package com.galveto.yellow.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.activity.ProfileDetailsActivity;
import com.galveto.yellow.activity.ReviewsActivity;
import com.galveto.yellow.adapter.BusinessReviewsAdapter;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.CommunityRatingsDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.model.dto.ReviewDTO;
import com.galveto.yellow.net.RatingsListener;
import com.galveto.yellow.net.RatingsListener.OnRatingsHandledListener;
import com.galveto.yellow.net.request.RequestReviews;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.fonts.RobotoBoldTextView;
import com.galveto.yellow.ui.fonts.RobotoLightTextView;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BusinessReviewsFragment extends Fragment implements
		OnRatingsHandledListener {

	/**
	 * Argument keys for newInstance; BUSINESS and PAGE are also the extra keys written by
	 * openReviewsActivity.
	 */
	private static final String BUSINESS = "BUSINESS";
	private static final String PAGE = "PAGE";
	private static final String MINIMODE = "MINIMODE";

	BusinessDTO business;
	/**
	 * Zero-based page index; loadNextPage increments it in step with reviewsRequest.nextPage().
	 */
	int page;
	/**
	 * Created on the first background fetch and reused afterwards, so it carries the paging
	 * position; loadNextPage does nothing while it is still null.
	 */
	RequestReviews reviewsRequest;

	boolean miniMode;
	private ListView listView;
	ImageLoader imageLoader;
	View footerView;
	View emptyView;
	ViewGroup listContainer;
	BusinessReviewsAdapter adapter;
	RobotoLightTextView emptyText;
	RobotoBoldTextView readAllButton;

	/**
	 * Total review count reported by the request after each successful fetch; the scroll listener
	 * derives the page count from it.
	 */
	int totalReviews;
	private GetReviewsAsyncTask loadTask;

	/**
	 * Creates a new BusinessReviewsFragment.
	 * 
	 * @param business
	 *            The parent business for these reviews.
	 * @param page
	 *            Allows to load a specific page of results.
	 */
	public static Fragment newInstance(BusinessDTO business, int page,
			boolean minimode) {
		Fragment reviewsFragment = new BusinessReviewsFragment();
		Bundle args = new Bundle();
		args.putParcelable(BUSINESS, business);
		args.putInt(PAGE, page);
		args.putBoolean(MINIMODE, minimode);
		reviewsFragment.setArguments(args);
		return reviewsFragment;
	}

	/**
	 * Starts from the first page, index 0.
	 */
	public static Fragment newInstance(BusinessDTO business, boolean minimode) {
		return BusinessReviewsFragment.newInstance(business, 0, minimode);
	}

	/**
	 * Builds the content view: a plain vertical container in mini mode,
	 * otherwise a ListView with a loading footer.
	 */
	private View createContentView(LayoutInflater inflater) {
		// The text is chosen once, from connectivity at view creation; mini mode shows it only
		// when a fetch returns null.
		emptyText = new RobotoLightTextView(getActivity());
		if (Utility.isNetworkConnected(getActivity()))
			emptyText.setText("No reviews found, be the first!");
		else
			emptyText.setText("Please connect to the internet for reviews.");

		if (miniMode) {
			// Hidden until showReviews learns there are more than 3 reviews in total.
			readAllButton = new RobotoBoldTextView(getActivity());
			readAllButton.setText("Read all reviews");
			readAllButton.setVisibility(View.GONE);
			readAllButton.setGravity(Gravity.CENTER);
			readAllButton.setTextColor(getActivity().getResources().getColor(
					R.color.blue_listbuttons));
			readAllButton.setTextSize(14);
			readAllButton.setPadding(32, 16, 32, 16);

			listContainer = new LinearLayout(getActivity());
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			listContainer.setLayoutParams(layoutParams);
			// A tap anywhere in the mini container opens the full reviews screen at the current
			// page.
			listContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openReviewsActivity(getActivity(), business, page);
				}
			});
			((LinearLayout) listContainer).setOrientation(LinearLayout.VERTICAL);

			// In mini mode this loading row is not in any layout; onPreExecute adds it to the
			// container for each load.
			emptyView = inflater.inflate(R.layout.item_loading, null, false);
			emptyView.setId(android.R.id.empty);
			emptyView.setVisibility(View.GONE);

		} else {
			// The layout must provide android.R.id.list and android.R.id.empty, and showReviews
			// casts the empty view to LoadStatusView.
			listContainer = (ViewGroup) inflater.inflate(
					R.layout.fragment_list, null, false);
			listView = (ListView) listContainer.findViewById(android.R.id.list);
			listView.setOnScrollListener(createScrollListener());
			listView.setFooterDividersEnabled(false);
			listView.setDivider(null);
			listView.setDividerHeight(0);

			emptyView = listContainer.findViewById(android.R.id.empty);
			listView.setEmptyView(emptyView);

			// The footer shows while a further page loads and is hidden again by showReviews.
			footerView = inflater.inflate(R.layout.item_loading, null, false);
			listView.addFooterView(footerView);
		}

		return listContainer;
	}

	/**
	 * Opens an activity showing all reviews for a particular business.
	 */
	public static void openReviewsActivity(Context context,
			BusinessDTO business, int page) {
		Intent intent = new Intent();
		intent.setClass(context, ReviewsActivity.class);
		intent.putExtra(BUSINESS, business);
		intent.putExtra(PAGE, page);
		intent.putExtra("Mode", 1);
		context.startActivity(intent);
	}

	public static void openReviewerProfile(Context context, ReviewDTO review) {

		String id = review.getUserId();
		AppLog.log("User ID for review: " + id);
		Intent openProfile = ProfileDetailsActivity.createIntent(context, id,
				review.getName(), null, review.getFbId());
		context.startActivity(openProfile);
	}

	final void startLoadingReviews() {
		// A new task starts only when none exists yet or the last one was cancelled or has
		// finished, so at most one load runs at a time.
		if (loadTask == null || loadTask.isCancelled() || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = new GetReviewsAsyncTask(getActivity());
			Utility.executeTaskWithoutArgs(loadTask);
		}
	}

	final String getSyncToken() {
		return SyncUtils.fetchAuthToken(getActivity());
	}

	/**
	 * The page counter and the request advance before the load starts; startLoadingReviews starts
	 * nothing if a load is still running.
	 */
	public void loadNextPage() {
		if (reviewsRequest != null) {
			footerView.setVisibility(View.VISIBLE);
			page++;
			reviewsRequest.nextPage();
			startLoadingReviews();
		}
	}

	@Override
	public void onRatings(RatingsDTO currentRating) {
		// Reloads only while visible, and posts to the UI thread because an AsyncTask must be
		// executed from the main thread.
		if (isVisible()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startLoadingReviews();
				}
			});
		}
	}

	public OnScrollListener createScrollListener() {
		return new OnScrollListener() {
			private int scrollState;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// onScrollStateChanged uses imageLoader, so it relies on this lazy set-up having
				// run in an earlier onScroll.
				if (null == imageLoader) {
					imageLoader = ImageLoader.getInstance();
				}
				// Paging is checked only while the list is being scrolled or flung.
				if (OnScrollListener.SCROLL_STATE_IDLE != scrollState) {
					// With 25 reviews, totalPages is 3: on page 0 the limit is 0, so any scroll
					// loads page 1; on page 1 a lastItem of 12 reaches the limit of 10 and loads
					// page 2; on page 2 the check 2 < 2 fails, so no more pages load.
					int lastItem = firstVisibleItem + visibleItemCount;
					int limit = page * 10;
					int totalPages = (int) Math.ceil(totalReviews / 10.0);
					AppLog.log("Review lastItem : " + lastItem + " count : "
							+ totalReviews + " totalPages : " + totalPages);
					if (lastItem >= limit && page < totalPages - 1) {
						loadNextPage();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.scrollState = scrollState;
				// Image loading pauses during a fling and resumes in any other state.
				if (OnScrollListener.SCROLL_STATE_FLING == scrollState) {
					imageLoader.pause();
				} else {
					imageLoader.resume();
				}
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts empty; showReviews fills it after each fetch.
		adapter = new BusinessReviewsAdapter(getActivity(),
				R.layout.item_business_reviews, new ArrayList<ReviewDTO>());
		if (miniMode) {
			// Mini mode has no ListView, so on each change this observer appends a fresh view for
			// every adapter row to the container; showReviews clears the container first, so rows
			// are not doubled.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					int adapterReviewsCount = adapter.getCount();
					AppLog.log("ReviewsAdapter size: "
							+ adapterReviewsCount);
					for (int i = 0; i < adapterReviewsCount; i++) {
						View rootView = adapter.getView(i, null, listContainer);
						listContainer.addView(rootView);
					}
				}

				@Override
				public void onInvalidated() {
					// Drops both the child views and the data, so the container and adapter stay
					// in step.
					listContainer.removeAllViews();
					adapter.clear();
				}
			});

		} else {
			listView.setAdapter(adapter);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must run before createContentView, which branches on miniMode.
		Bundle args = getArguments();
		this.business = args.getParcelable(BUSINESS);
		this.page = args.getInt(PAGE);
		this.miniMode = args.getBoolean(MINIMODE);
		return createContentView(inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here lets the next onStart start a new task, since startLoadingReviews treats
		// a cancelled task as free.
		Utility.cancelTask(loadTask);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so onRatings can reach this fragment only in
		// that window.
		RatingsListener.getInstance().addListener(this);
		startLoadingReviews();
	}

	@Override
	public void onCommunityRatings(CommunityRatingsDTO communityRatings) {
	}

	@Override
	public void onRatingsUpdated(RatingsDTO currentRating) {
	}

	@Override
	public void onStop() {
		// Resumes the loader in case a fling left it paused.
		if (imageLoader != null) {
			imageLoader.resume();
		}
		RatingsListener.getInstance().removeListener(this);
		super.onStop();
	}

	private class GetReviewsAsyncTask extends AsyncTask<Void, Void, List<ReviewDTO>> {

		private final WeakReference<Context> contextRef;
		private View loadingView;
		private View progressView;

		public GetReviewsAsyncTask(Context context) {
			super();
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		protected List<ReviewDTO> doInBackground(Void... params) {
			return fetchReviews(params);
		}

		/**
		 * Runs on the background thread and reads the fragment's business, page and miniMode; the
		 * request is built once, from the page at that moment.
		 */
		protected List<ReviewDTO> fetchReviews(Void... params) {
			AppLog.log("req biz id is: " + String.valueOf(business));
			String syncToken = getSyncToken();
			if (reviewsRequest == null) {
				String bizId = String.valueOf(business.getId());
				reviewsRequest = new RequestReviews(bizId, page, miniMode);
			}
			// The token is set on every fetch, including when the request is reused.
			reviewsRequest.setAuthToken(syncToken);
			return reviewsRequest.fetchBusinessReviews();
		}

		@Override
		protected void onPostExecute(List<ReviewDTO> result) {
			showReviews(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Mini mode replaces everything with the loading row, showing its loading bar and
			// hiding the regular one. Full mode only shows the empty view, which the ListView
			// manages after that through setEmptyView.
			if (miniMode) {
				listContainer.removeAllViews();
				adapter.clear();

				listContainer.addView(emptyView);
				emptyView.setVisibility(View.VISIBLE);
				loadingView = emptyView
						.findViewById(R.id.loadstatusview_loading_progressbar);
				progressView = emptyView
						.findViewById(R.id.loadstatusview_regular_progressbar);
				loadingView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}

		}

		protected void showReviews(List<ReviewDTO> reviews) {
			// The AsyncTask's own post-execute step is called from here, because onPostExecute
			// delegates to this method.
			super.onPostExecute(reviews);
			// Mini mode clears the loading row and old rows, so each result replaces the list;
			// full mode appends, so pages accumulate.
			if (miniMode) {
				listContainer.removeAllViews();
				adapter.clear();
			} else {
				footerView.setVisibility(View.GONE);
			}
			if (reviews != null) {
				AppLog.log("Number of reviews received: " + reviews.size());
				totalReviews = reviewsRequest.getReviewCount();
				if (miniMode && readAllButton != null) {
					readAllButton.setText("Read all " + totalReviews
							+ " reviews");
				}
				// In mini mode, addAll fires the observer that adds the rows, so the button added
				// below lands after them. With 5 reviews in total it reads "Read all 5 reviews"
				// and is shown; with 3 it stays out.
				adapter.addAll(reviews);
				if (miniMode && reviewsRequest.getReviewCount() > 3) {
					listContainer.addView(readAllButton);
					readAllButton.setVisibility(View.VISIBLE);
				}
			} else {
				// A null result is treated as a failed fetch; full mode picks the message from the
				// current connectivity.
				if (miniMode) {
					listContainer.addView(emptyText);
					emptyText.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
					if (!Utility.isNetworkConnected(getActivity())) {
						((LoadStatusView) emptyView)
								.setEmptyText("No internet connection.");
					} else
						((LoadStatusView) emptyView)
								.setEmptyText("Unable to fetch reviews.");
				}
			}
		}
	}

}
