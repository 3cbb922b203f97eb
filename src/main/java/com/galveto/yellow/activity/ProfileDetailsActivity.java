/*
 * Shows a user's profile: a header with name, email, Facebook picture and been-here, favourite and
 * review counts, above a paginated timeline list. onCreate wires the views, adds an edit button
 * when the profile belongs to the signed-in user, and starts loader 82347. The loader is a
 * PaginatedAsyncLoader that shares `pageCounter` with this activity. Finished pages reach
 * onTimelineLoaded, which appends them and re-arms `hasMorePages`; scrolling to the end calls
 * loadNextPage, which disarms the flag before loading. populateProfileHeader runs on every
 * onStart, after an edit returns RESULT_OK, and on refresh. It fetches the counts in an AsyncTask,
 * which onPause cancels, and fills the text from the launching intent's extras.
 */
package com.galveto.yellow.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.android.gms.maps.model.LatLng;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.adapter.UserLogAdapter;
import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.model.dto.TimelineDTO;
import com.galveto.yellow.model.dto.UserDTO;
import com.galveto.yellow.net.FacebookRegistrationOps;
import com.galveto.yellow.net.GcmOps;
import com.galveto.yellow.net.request.RequestTimeline;
import com.galveto.yellow.net.request.RequestUserDetails;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.social.facebook.LoginDialog;
import com.galveto.yellow.social.facebook.SimpleLoginListener;
import com.galveto.yellow.ui.widget.FloatingActionButton;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.ui.widget.materialdesign.ProgressBarCircularIndeterminate;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class ProfileDetailsActivity extends FillGapBaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, FacebookRegistrationOps.YellowFbLoginListener {

	/**
	 * This field and the view fields below it up to `foodJourneyText` are assigned by the view
	 * injector and set to null by its reset.
	 */
	TextView nameText;

	TextView descriptionText;

	ImageView profileImage;

    RelativeLayout floatingButtonContainer;

	Button loginFacebookButton;

	Button loginYellowButton;

	ProgressBarCircularIndeterminate progressBar;

	ViewGroup submenu;

	LinearLayout favouritesSubmenu;

	LinearLayout beenhereSubmenu;

	LinearLayout reviewsSubmenu;

	TextView wishlistText;

	TextView beenhereCountText;

	TextView favouriteCountText;

	TextView reviewCountText;

	LoadStatusView emptyView;

	View foodJourneyView;

	TextView foodJourneyText;

	private ObservableListView listView;
	private View footerView;
	/**
	 * A blank list header that acts as a spacer. initScrollable's layout listener gives it the
	 * combined height of the header, submenu and food-journey views.
	 */
	View headerView;
	UserLogAdapter timelineAdapter;
	/**
	 * Set only in the profile task's onPostExecute, and then passed to the editor in
	 * openEditProfile.
	 */
	UserDTO user;
	/**
	 * Starts false and becomes true only after a non-empty page arrives. loadNextPage clears it
	 * before requesting, so repeated scroll callbacks start at most one load until the next page
	 * lands.
	 */
	private boolean hasMorePages;

	private AsyncTask profileLoadTask;
	private FloatingActionButton editFab;
	private LoginDialog loginDialog;
	private SimpleLoginListener loginListener;
	private SessionManager session;
	/**
	 * A one-element array holding the GCM registration id, which is passed to the Facebook sign-in
	 * listener.
	 */
	private String[] registrationIds;
	ImageLoader imageLoader;
	private SimpleFacebook facebook;
	/**
	 * Read from the "UserID" extra in onCreate. It is put into the intents that the been-here,
	 * favourites and reviews screens receive.
	 */
	private String userId;

	/**
	 * Builds the intent this activity expects. populateProfileHeader, onCreate and onCreateLoader
	 * all read these four extras back with `getIntent().getExtras()`, so the activity should be
	 * launched with extras set.
	 */
	public static Intent createIntent(Context context, String userId, String fullName, String userEmail, String facebookId) {
		Intent intent = new Intent(context, ProfileDetailsActivity.class);
		intent.putExtra("UserID", userId);
		intent.putExtra("FullName", fullName);
		intent.putExtra("email", userEmail);
		intent.putExtra("FacebookID", facebookId);
		return intent;
	}

	/**
	 * The same AtomicInteger instance is handed to every PaginatedAsyncLoader that onCreateLoader
	 * creates, so the page position is held by this activity rather than by any single loader.
	 */
	final AtomicInteger pageCounter = new AtomicInteger(0);

	/**
	 * Refreshes the header, then restarts the timeline. `restartLoader` replaces loader 82347 with
	 * a new one from onCreateLoader, and `forceLoad` starts it at once.
	 */
	final void refreshProfile() {
		populateProfileHeader();
		emptyView.showLoading();
		getSupportLoaderManager().restartLoader(82347, null, this).forceLoad();
	}

	final void loadNextPage() {
		if (hasMorePages) {
			hasMorePages = false;
			// If loader 82347 is not registered yet, it is created with `initLoader`. Either way,
			// `onContentChanged` followed by `forceLoad` starts the next page on the existing
			// loader.
			Loader loader = getSupportLoaderManager().getLoader(82347);
			if (loader == null) {
				loader = getSupportLoaderManager().initLoader(82347, null, this);
			}
			loader.onContentChanged();
			loader.forceLoad();

			// While the page loads, the footer shows a spinner when online and the failure message
			// when offline.
			showFooterButtons();
		}
	}

	private SimpleLoginListener createLoginListener() {
		// The stored coordinates fall back to the given default values when none are saved. They
		// become the LatLng sent with the Facebook sign-in.
		double lat = SharedPreferencesHelper.getDouble("users_current_lat", 27.700514);
		double lon = SharedPreferencesHelper.getDouble("users_current_lon", 85.31188);
		LatLng loc = new LatLng(lat, lon);
		// The GCM registration id goes with the Facebook sign-in, as on the sign-in screen.
		registrationIds = new String[] {new GcmOps(this).getRegistrationId()};

		return new SimpleLoginListener(this, this, loc, registrationIds[0]) {

			@Override
			public void onLogin() {
				// Each override first runs the parent's handling. The Facebook button is then
				// hidden after a login and shown again after a refusal, a failure or an exception,
				// so the user can retry.
				super.onLogin();
				setFacebookButtonVisible(false);
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type permissionType) {
				super.onNotAcceptingPermissions(permissionType);
				setFacebookButtonVisible(true);
			}

			@Override
			public void onFail(String accessToken) {
				super.onFail(accessToken);
				setFacebookButtonVisible(true);
			}

			@Override
			public void onException(Throwable error) {
				super.onException(error);
				setFacebookButtonVisible(true);
			}

		};
	}

	/**
	 * Gets the profile picture to show in the header from facebook.
	 */
	private void loadProfilePicture() {
		// Builds a Graph API picture URL for an 800 by 800 image from the "FacebookID" extra. The
		// shared ImageLoader loads it into the header ImageView.
		String userFacebookId = getIntent().getExtras().getString("FacebookID");
		String profileImageRequestUrl = "https://graph.facebook.com/v2.3/" + userFacebookId + "/picture?width=800&height=800";

		ImageLoader.getInstance().displayImage(profileImageRequestUrl, profileImage);
	}

	/**
	 * Shows that no internet connection is active.
	 */
	private void showNoInternetNotice() {
		// Opens NoticeDisplayerActivity with the "noticeType" extra set to the no-internet string;
		// every offline branch in this class uses this.
		Intent noNetwork = new Intent();
		noNetwork.putExtra("noticeType", getResources().getString(R.string.notice_no_internet_type));
		noNetwork.setClass(this, NoticeDisplayerActivity.class);
		this.startActivity(noNetwork);
	}

	final void openEditProfile() {
		// Offline, only the no-internet notice is shown. Online, the editor is started with
		// `user`, which is null until the profile task has completed.
		if (Utility.isNetworkConnected(this)) {
			Intent i = new Intent(ProfileDetailsActivity.this, ProfileEditorActivity.class);
			i.putExtra("User", user);

			JSONObject properties;
			try {
				properties = new JSONObject();
				properties.put("user_id", SharedPreferencesManager.getUserId());
				properties.put("name", SharedPreferencesManager.getFullName());
			} catch (JSONException e) {
				// A JSONException here is rethrown unchecked, so it ends the click instead of
				// being swallowed.
				throw new RuntimeException("Cannot write EDIT PROFILE as a super property");
			}
			YellowApplication.analytics.track("EDIT PROFILE button clicked", properties);

			// Request code 30948 is the one onActivityResult checks before refreshing the header.
			startActivityForResult(i, 30948);
		} else {
			showNoInternetNotice();
		}
	}

	private void showFooterButtons() {
		// The footer is shown in both cases. When online the spinner is visible and the failure
		// text hidden; when offline the two are swapped.
		footerView.setVisibility(View.VISIBLE);
		if (Utility.isNetworkConnected(this)) {
			footerView.findViewById(R.id.pbTimeline).setVisibility(View.VISIBLE);
			footerView.findViewById(R.id.load_failure_message).setVisibility(View.GONE);
		} else {
			footerView.findViewById(R.id.load_failure_message).setVisibility(View.VISIBLE);
			footerView.findViewById(R.id.pbTimeline).setVisibility(View.GONE);
		}
	}

	private void showFooterMessage() {
		// Called when a load returned nothing but the list already has rows. Online it hides the
		// spinner; offline it shows the failure text.
		footerView.setVisibility(View.VISIBLE);
		if (Utility.isNetworkConnected(this)) {
			footerView.findViewById(R.id.pbTimeline).setVisibility(View.GONE);
		} else {
			footerView.findViewById(R.id.load_failure_message).setVisibility(View.VISIBLE);
		}
	}

	private void hideFooter() {
		footerView.setVisibility(View.GONE);
	}

	@Override
	protected float calculateHeaderTranslation(int scrollY) {
		// Not clamped: any translation is allowed.
		return ScrollUtils.getFloat(-scrollY + headerHeight - headerBar.getHeight(), -Float.MAX_VALUE, Float.MAX_VALUE);
	}

    @Override
    protected void updateHeaderOnScroll(int scrollY, boolean animated) {
        super.updateHeaderOnScroll(scrollY, animated);
        // `Math.min(-scrollY, 0)` lets the button container move up but never down. For example,
        // scrollY 50 gives -50, while scrollY -10 gives 0.
        ViewHelper.setTranslationY(floatingButtonContainer, Math.min(-scrollY, 0));
        // Keeps the content placeholder directly under the header's bottom edge: the header's
        // current translation plus its height.
        ViewHelper.setTranslationY(contentPlaceholder, ViewHelper.getTranslationY(header) + header.getHeight());
    }

	public void onTimelineLoaded(Loader<List<TimelineDTO>> loader, List<TimelineDTO> responseList) {
		// A null or empty result shows the empty view only when the list has no rows. The
		// empty-timeline text is used when online and the load-failure text when offline, and both
		// cases hide the food-journey banner. `hasMorePages` stays false, so no further page is
		// requested.
		if (responseList == null || responseList.isEmpty()) {
			if (timelineAdapter.getCount() == 0) {
				if (Utility.isNetworkConnected(this)) {
					emptyView.setEmptyText(getString(R.string.empty_user_timeline));
					emptyView.showError(true);
					foodJourneyView.setVisibility(View.INVISIBLE);
				} else {
					emptyView.setEmptyText(getString(R.string.load_failure_timeline));
					emptyView.showError(true);
					foodJourneyView.setVisibility(View.INVISIBLE);
				}
			}
			// Existing rows keep a footer with the end-of-list state; with no rows the footer is
			// hidden.
			if (timelineAdapter.getCount() > 0) {
				showFooterMessage();
			} else {
				hideFooter();
			}
		} else {
			foodJourneyView.setVisibility(View.VISIBLE);
			// A non-empty page re-arms paging before its rows are appended, so the next scroll to
			// the end can ask for another page.
			hasMorePages = true;
			timelineAdapter.addAll(responseList);
		}

	}

	public void setBeenhereCount(String beenhereCount) {
		// This setter and the other two count setters ignore the call once the injector's reset
		// has set the field to null.
		if (beenhereCountText != null) {
			beenhereCountText.setText(beenhereCount);
		}
	}

	@Override
	public void onLoginStatus(boolean loggedin) {
		// Only a successful login refreshes the header; a false status leaves it unchanged.
		if (loggedin) {
			populateProfileHeader();
		}
	}

	@Override
	public void onEmailConfirmationRequired() {
		// do nothing.
	}

	public void setFavouriteCount(String favouriteCount) {
		if (favouriteCountText != null) {
			favouriteCountText.setText(favouriteCount);
		}
	}

	public void setFacebookButtonVisible(boolean visible) {
		if (visible)
			loginFacebookButton.setVisibility(View.VISIBLE);
		else {
			loginFacebookButton.setVisibility(View.GONE);
		}
	}

	public void setReviewCount(String reviewCount) {
		if (reviewCountText != null) {
			reviewCountText.setText(reviewCount);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_profile;
	}

	public void populateProfileHeader() {
		// The network request for the counts runs only when the user is signed in by session or by
		// Facebook, and only when a connection exists. The task object is still assigned to
		// `profileLoadTask` when offline, which is the field onPause cancels.
		if (session.isLoggedIn() || facebook.isLogin()) {
			AppLog.log("User is logged in.");
			profileLoadTask = new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					// Runs on the background thread and uses the "UserID" extra and the synced
					// auth token. An IOException or JSONException is printed and turns into a null
					// result.
					String userId = getIntent().getExtras().getString("UserID");
					RequestUserDetails userRequest = new RequestUserDetails(userId);
					userRequest.setRequestCode(1231231);
					String authTokenString = SyncUtils.fetchAuthToken(ProfileDetailsActivity.this);
					try {
						userRequest.setAuthToken(authTokenString);
						return userRequest.get();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object response) {
					super.onPostExecute(response);
					// A null response or a missing "data" object leaves both the counts and `user`
					// unchanged.
					if (response != null) {
						AppLog.log("The response is: " + response.toString());
						JSONObject res = (JSONObject) response;
						JSONObject loginData = res.optJSONObject("data");
						if (loginData != null) {
							// Each count defaults to "0" when its key is missing, and is shown as
							// text without being parsed.
							String beenhereCount = loginData.optString("beenhere_count", "0");
							String favoritesCount = loginData.optString("favourite_count", "0");
							String userReviewsCount = loginData.optString("ratings_count", "0");

							setBeenhereCount(beenhereCount);
							setFavouriteCount(favoritesCount);
							setReviewCount(userReviewsCount);

							String username = loginData.optString("username");
							String email = loginData.optString("email");
							String firstName = loginData.optString("firstname");
							String lastName = loginData.optString("lastname");
							String userPhone = loginData.optString("phone");
							String gender = loginData.optString("gender");
							String description = loginData.optString("description");

							user = new UserDTO();
							user.setUserName(username);
							user.setEmail(email);
							user.setFirstName(firstName);
							user.setLastName(lastName);
							user.setPhone(userPhone);
							user.setGender(gender);
							user.setAbout(description);
							// The profile is saved with the city the user browses (city_id).
							user.setCity(new CityDTO(SharedPreferencesManager.getCityId(), SharedPreferencesManager.getCityName(),
									SharedPreferencesManager.getCityLatitude(), SharedPreferencesManager.getCityLongitude()));
						}
					}
				}
			};
			if (Utility.isNetworkConnected(this)) {
				Utility.executeTaskWithoutArgs(profileLoadTask);
			}
		}

		// Facebook login takes priority over the session login. Both branches fill the header the
		// same way from the intent extras. The name is changed only when "FullName" is non-empty,
		// the description line shows the "email" extra or is blanked, and the picture loads only
		// when "FacebookID" is non-empty.
		if (facebook.isLogin()) {
			AppLog.logTagged("Profile Activity", "Logged in via Facebook.");
			String profileName = getIntent().getExtras().getString("FullName");
			String profileDescription = getIntent().getExtras().getString("email");
			String facebookId = getIntent().getExtras().getString("FacebookID");

			if (profileName != null && !profileName.isEmpty()) {
				AppLog.log("profile name:: " + profileName);
				nameText.setText(profileName);
			}

			if (profileDescription != null && !profileDescription.isEmpty()) {
				AppLog.log("facebook profile desc:: " + profileDescription);
				descriptionText.setText(profileDescription);
			} else {
				descriptionText.setText("");
			}

			if (facebookId != null && !facebookId.isEmpty()) {
				loadProfilePicture();
			}
		} else if (session.isLoggedIn()) {
			String profileName = getIntent().getExtras().getString("FullName");
			String profileDescription = getIntent().getExtras().getString("email");
			String facebookId = getIntent().getExtras().getString("FacebookID");

			if (profileName != null && !profileName.isEmpty()) {
				AppLog.log("profile name:: " + profileName);
				nameText.setText(profileName);
			}

			if (profileDescription != null && !profileDescription.isEmpty()) {
				AppLog.log("facebook profile desc:: " + profileDescription);
				descriptionText.setText(profileDescription);
			} else {
				descriptionText.setText("");
			}

			boolean hasFacebookId = (facebookId != null && !facebookId.isEmpty());
			if (hasFacebookId) {
				loadProfilePicture();
			}
		}

	}

	@Override
	protected Scrollable initScrollable() {
		// onCreate uses `listView` for the footer, the scroll listener and the adapter, and this
		// is the only place it is assigned.
		listView = (ObservableListView) findViewById(R.id.lvTimeline);
		listView.setScrollViewCallbacks(this);

		// The spacer's height can only be measured after layout. The listener sets it once to the
		// sum of the three heights and then removes itself. For example, a header of 500, a
		// submenu of 120 and a banner of 80 give a 700-pixel spacer.
		header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int totalHeight = header.getHeight() + submenu.getHeight() + foodJourneyView.getHeight();
				headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, totalHeight));
				headerView.setMinimumHeight(totalHeight);

				AppLog.log("Header height for the list is: " + totalHeight);
				header.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			}
		});

		return listView;
	}

	public void updateLoginState() {
		// The progress bar and the Yellow login button are hidden first. Both login buttons
		// reappear only when neither login is active, and a Facebook login hides the Facebook
		// button.
		loginYellowButton.setVisibility(View.GONE);

		AppLog.log("Fetching profile..");
		progressBar.setVisibility(View.GONE);

		if (!session.isLoggedIn() && !facebook.isLogin()) {
			loginYellowButton.setVisibility(View.VISIBLE);
			loginFacebookButton.setVisibility(View.VISIBLE);
		} else if (facebook.isLogin()) {
			setFacebookButtonVisible(false);
		} else if (session.isLoggedIn()) {
			loginYellowButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result goes to SimpleFacebook before anything else, so the result of the Facebook
		// login dialog reaches it whatever the request code.
		facebook.onActivityResult(this, requestCode, resultCode, intent);

		super.onActivityResult(requestCode, resultCode, intent);

		// Only a successful return from the editor, started with request code 30948, reloads the
		// header.
		if (requestCode == 30948) {
			if (resultCode == RESULT_OK) {
				populateProfileHeader();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every submenu entry and the Facebook login start their screen only when online, and show
		// the no-internet notice otherwise. Each submenu entry passes `userId` as "UserID" and
		// records an analytics event.
		int id = v.getId();
		switch (id) {
		case android.R.id.edit:
			openEditProfile();
			break;
		case R.id.llSubmenuBeenhere:
			if (Utility.isNetworkConnected(this)) {
				YellowApplication.analytics.track("Profile OWN BEEN HERE COUNT clicked", null);
				Intent beenhereIntent = new Intent(ProfileDetailsActivity.this, BeenhereActivity.class);
				beenhereIntent.putExtra("UserID", userId);
				startActivity(beenhereIntent);
			} else {
				showNoInternetNotice();
			}
			break;
		case R.id.llSubmenuFavourites:
			if (Utility.isNetworkConnected(this)) {
				YellowApplication.analytics.track("Profile OWN FAVORITES COUNT clicked", null);
				Intent favIntent = new Intent(ProfileDetailsActivity.this, FavouritesActivity.class);
				favIntent.putExtra("UserID", userId);
				startActivity(favIntent);
			} else {
				showNoInternetNotice();
			}
			break;
		case R.id.llSubmenuReviews:
			if (Utility.isNetworkConnected(this)) {
				YellowApplication.analytics.track("Profile OWN REVIEWS COUNT clicked", null);
				Intent userIntent = new Intent(ProfileDetailsActivity.this, ReviewsActivity.class);
				// Mode 0 is passed to ReviewsActivity together with the user id.
				userIntent.putExtra("Mode", 0);
				userIntent.putExtra("UserID", userId);
				startActivity(userIntent);
			} else {
				showNoInternetNotice();
			}
			break;
		case R.id.btnLoginWithFacebook:
			if (Utility.isNetworkConnected(this)) {
				// Each tap creates a fresh dialog and a fresh listener, which reads the location
				// and registration id at that moment.
				loginDialog = LoginDialog.newInstance();
				loginListener = createLoginListener();
				loginDialog.setLoginListener(loginListener);
				loginDialog.show(getSupportFragmentManager(), "fbLoginDialog");
			} else {
				showNoInternetNotice();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On KitKat and later, the status bar is made translucent so the header can draw beneath
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		imageLoader = ImageLoader.getInstance();

		userId = getIntent().getExtras().getString("UserID");
		AppLog.log("Got bundle extra user_id: " + userId);
		String loggedInUserId = SharedPreferencesManager.getUserId();
		// The edit button is built and shown only when the extra's user id equals the signed-in
		// user's id. Its click goes to openEditProfile.
		if (loggedInUserId.equals(userId)) {
			userId = loggedInUserId;
			foodJourneyText.setText("Your Food Journey");
			FloatingActionButton.Builder builder = new FloatingActionButton.Builder(this);
			Drawable editIcon = getResources().getDrawable(R.drawable.ic_mode_edit_white);
			builder.setDrawable(editIcon);
			editFab = builder.build();
            floatingButtonContainer.addView(editFab);
            floatingButtonContainer.setVisibility(View.VISIBLE);
			editFab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openEditProfile();
				}
			});
		}

		// These two objects must exist before updateLoginState below, which reads both.
		facebook = SimpleFacebook.getInstance(this);
		session = new SessionManager(this);

		// The footer is inflated with `listView` as parent only to get list layout params. Because
		// it is not attached, it is added later with addFooterView.
		footerView = LayoutInflater.from(this).inflate(R.layout.view_loading_footer, listView, false);
		footerView.setVisibility(View.GONE);
		footerView.setEnabled(false);

		updateLoginState();
		favouritesSubmenu.setOnClickListener(this);
		beenhereSubmenu.setOnClickListener(this);
		reviewsSubmenu.setOnClickListener(this);
		loginFacebookButton.setOnClickListener(this);
		loginYellowButton.setOnClickListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public int scrollState;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The end check runs only while the user is scrolling or flinging. It compares
				// `lastItem` with the adapter count, which excludes the header and footer. For
				// example, a first visible index of 3 with 5 rows visible gives 8, which is at
				// least an adapter count of 8, so the next page is requested when online.
				if (scrollState != SCROLL_STATE_IDLE) {
					int lastItem = firstVisibleItem + visibleItemCount;
					AppLog.log("Page end item: " + pageCounter.get() * 20);
					AppLog.log("Last item: " + lastItem);
					AppLog.log("Total item count: " + totalItemCount);
					AppLog.log("Total item count (adapter): " + timelineAdapter.getCount());

					if (Utility.isNetworkConnected(ProfileDetailsActivity.this)) {
						if (lastItem >= timelineAdapter.getCount()) { // we will fetch more items
							ProfileDetailsActivity.this.loadNextPage();
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.scrollState = scrollState;
				if (timelineAdapter != null) {
					// Image loading pauses during a fling and resumes in any other scroll state.
					if (scrollState == SCROLL_STATE_FLING) {
						imageLoader.pause();
					} else {
						imageLoader.resume();
					}
				}
			}
		});

        // Starts the first timeline page. `initLoader` reuses an existing loader 82347 if there is
        // one, and `forceLoad` makes it fetch now.
        getSupportLoaderManager().initLoader(82347, null, this).forceLoad();

		emptyView.showLoading();
		emptyView.setOnRefreshClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				refreshProfile();
			}
		});

		listView.setEmptyView(emptyView);

		// The header and footer are added before setAdapter, which older Android versions require.
		// Passing false as the last argument makes both rows non-selectable.
		listView.addFooterView(footerView, null, false);

		// A blank spacer keeps the first timeline row below the overlaid header; its height is set
		// in initScrollable.
		headerView = new View(this);
		listView.addHeaderView(headerView, null, false);
		timelineAdapter = new UserLogAdapter(this, new ArrayList<TimelineDTO>());

		listView.setAdapter(timelineAdapter);
	}

	/* || LOADER METHOD(S) || */
	@Override public Loader<List<TimelineDTO>> onCreateLoader(int loaderId, Bundle args) {
		Loader loader = null;
		// Only id 82347 produces a loader; any other id gets null.
		switch (loaderId) {
			case 82347:
				RequestTimeline request = new RequestTimeline();
				request.setUserId(getIntent().getExtras().getString("UserID"));
				request.setRequestCode(901);
				// The request carries the "UserID" extra and request code 901. The shared
				// `pageCounter` is passed with it, and the loader parses the response as
				// TimelineDTO[].
				loader = new PaginatedAsyncLoader(this, request, pageCounter, TimelineDTO[].class);
				break;
		}
		return loader;
	}

	@Override public void onLoadFinished(Loader loader, Object data) {
		// An unchecked cast: this activity expects the loader's data to be a List of TimelineDTO
		// or null.
		onTimelineLoaded(loader, (List<TimelineDTO>) data);
	}

	@Override public void onLoaderReset(Loader loader) {
		// A reset empties the list, shows the banner again and puts the empty view back into its
		// loading state.
		timelineAdapter.clear();
		foodJourneyView.setVisibility(View.VISIBLE);
		emptyView.showLoading();
	}
	/* || END LOADER METHOD(S) || */

	@Override
	protected void onPause() {
		super.onPause();

		// Cancels the header request when the activity leaves the foreground; onStart creates a
		// new one.
		Utility.cancelTask(profileLoadTask);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			JSONObject firstView = new JSONObject();
			// The hours value is registered as a super property, and the resume event carries the
			// current hour and this class's simple name. A JSONException in either step is
			// rethrown unchecked.
			firstView.put("first viewed on", Utility.getHoursSinceEpoch());
			YellowApplication.analytics.registerSuperProperties(firstView);
		} catch (JSONException e) {
			throw new RuntimeException("Could not encode hour first viewed as JSON");
		}

		try {
			JSONObject lastView = new JSONObject();
			lastView.put("hour of the day", Utility.getCurrentHour());
			lastView.put("view", ProfileDetailsActivity.this.getClass().getSimpleName());
			YellowApplication.analytics.track("App Resumed", lastView);
		} catch (JSONException e) {
			throw new RuntimeException("Could not encode hour of the day in JSON");
		}

		YellowApplication.analytics.getPeople().showSurveyIfAvailable(this);
		YellowApplication.analytics.getPeople().showNotificationIfAvailable(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so the header and counts are refreshed on
		// every return to this screen.
		populateProfileHeader();
	}
}
