/*
 * Lets the user pick a city from a list fetched from a cities endpoint and confirm it. A support
 * loader with id 0 downloads the list and parses it with Gson. When parsing fails it refreshes the
 * auth token and retries once, and swipe-to-refresh or the empty view's refresh button restarts
 * it. Tapping a row records selectedCity; confirming either posts a changed city to the server and
 * saves it locally on success, or goes straight to confirmCity. A shared-preferences listener,
 * active between onStart and onStop, also calls confirmCity whenever "current_city_id" changes.
 */
package com.galveto.yellow.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.CityDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectorActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {
    private ListView list;
    private ArrayAdapter<CityDTO> adapter;
    private LoadStatusView emptyView;
    private TextView confirmButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by a row tap and read by the confirm button and the background save; it stays null until
     * a row is tapped.
     */
    CityDTO selectedCity;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Assigned in onCreateOptionsMenu and may still be null when confirm is clicked, so that click
     * checks it first.
     */
    MenuItem refreshMenuItem;
    /**
     * City id stored when the screen was created; confirming the same city again skips the server
     * call.
     */
    String currentCityId;
    /**
     * Guards the single retry in loadCities. It stays true after a successful retry, so only
     * onRefresh or a failed token refresh re-arms it.
     */
    boolean retryingSync = false;

    private void saveCity(CityDTO city) {
        SharedPreferencesManager.saveCity(city);
    }

    final void showNotice() {
        Intent intent = new Intent();
        intent.putExtra("noticeType",getResources().getString(R.string.notice_no_internet));
        intent.setClass(this, NoticeDisplayerActivity.class);
        startActivity(intent);
    }

    /**
     * When the "User Initiated" extra is set, it leaves the screen, triggers a sync and deletes
     * every row behind the business, deals, events and collection URIs; otherwise it opens
     * HomeActivity.
     */
    final void confirmCity() {
        if (isUserInitiated()) {
            onBackPressed();
            SyncUtils.triggerRefresh(getApplicationContext());
            ContentResolver contentResolver = getContentResolver();
            contentResolver.delete(TableContract.businessUri, null, null);
            contentResolver.delete(TableContract.dealsUri, null, null);
            contentResolver.delete(TableContract.eventsUri, null, null);
            contentResolver.delete(TableContract.yellowCollectionUri, null, null);
        } else {
            goHome();
        }
    }

    private boolean isUserInitiated() {
        Bundle extras = this.getIntent().getExtras();
        // A missing extras bundle and a missing key both count as not user initiated.
        return extras != null ? extras.getBoolean("User Initiated") : false;
    }

    /**
     * All three must hold: a non-empty city id and a non-zero latitude and longitude, so a
     * coordinate of exactly 0 counts as unset.
     */
    private void redirectIfSettingsComplete() {
        if (!SharedPreferencesManager.getCityId().isEmpty() &&
                SharedPreferencesManager.getCityLatitude() != 0 &&
                SharedPreferencesManager.getCityLongitude() != 0) {
            goHome();
        }
    }

    private void goHome() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward and drops the activities
        // above it, and the later finish() removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRIGGER_REFRESH", true);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }

    /**
     * Posts user_id and the selected city_id to the update endpoint off the UI thread. The city is
     * saved locally only when the JSON reply has "status" equal to "success"; any other status
     * shows a retry toast. A null reply, from no selection or a network or JSON failure, does
     * nothing.
     */
    final void saveSelectedCityAsync() {
        Utility.executeTaskWithoutArgs(new AsyncTask() {
            protected JSONObject updateCityInBackground(Object... params) {
                JSONObject result = null;
                // With no selection the request is skipped and null goes to onPostExecute.
                if (selectedCity != null) {
                    Params fields = new Params();
                    fields.add("user_id", SharedPreferencesManager.getUserId());
                    fields.add("city_id",selectedCity.getId());
                    String authToken = SyncUtils.fetchAuthToken(CitySelectorActivity.this);
                    try {
                        result = JSONParser.getJson("http://api.directory.example/apiv3_1/updateusercurrentcity", fields, authToken);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return updateCityInBackground(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleUpdateResult((JSONObject) o);
            }

            protected void handleUpdateResult(JSONObject json) {
                super.onPostExecute(json);
                if (json != null) {
                    try {
                        if (json.has("status") && json.getString("status").equals("success")) {
                            saveCity(selectedCity);
                        } else {
                            Toast.makeText(CitySelectorActivity.this, "Please select again." , Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setupList() {
        List<CityDTO> cities = new ArrayList<CityDTO>();
        // ArrayAdapter shows each CityDTO through its toString, and setEmptyView makes the list
        // show emptyView whenever the adapter is empty.
        adapter = new ArrayAdapter<CityDTO>(this, R.layout.list_item, cities);
        list.setAdapter(adapter);
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Only records the choice; nothing is sent until the confirm button is pressed.
                selectedCity = (CityDTO) parent.getItemAtPosition(position);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Re-arms the single auth-token retry before the loader restarts.
        retryingSync = false;
        refreshLayout.setRefreshing(true);
        // restartLoader discards loader 0 and builds a new one through onCreateLoader, and its
        // onStartLoading forces the fetch.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * null means the fetch or parse failed, so the error shows and confirm stays disabled. Any
     * list, even an empty one, replaces the rows and enables confirm. The refresh spinner stops in
     * both cases.
     */
    public void onCitiesLoaded(Loader<List<CityDTO>> loader, List<CityDTO> data) {
        if (data != null) {
            adapter.clear();
            AppLog.log("Some data added: " + data.size());
            adapter.addAll(data);
            confirmButton.setEnabled(true);
        } else {
            emptyView.setEmptyText("Unable to load cities, please check your connection.");
            emptyView.showError(true);
            confirmButton.setEnabled(false);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myadvertisement);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (!isUserInitiated()) {
            // A launch with a complete saved city goes straight home. goHome calls finish(), but
            // the rest of onCreate still runs.
            redirectIfSettingsComplete();
        }
        currentCityId = SharedPreferencesManager.getCityId();
        list = (ListView) findViewById(android.R.id.list);
        emptyView = (LoadStatusView) findViewById(android.R.id.empty);
        emptyView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log("Refresh button clicked.");
                if (Utility.isNetworkConnected(CitySelectorActivity.this)) {
                    onRefresh();
                }
                else {
                    showNotice();
                }
            }
        });
        confirmButton = (TextView) findViewById(android.R.id.button1);
        // Stays disabled until a city load succeeds.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshMenuItem != null) {
                    // Swaps the refresh menu item for a progress view while the confirmation runs.
                    refreshMenuItem.setActionView(R.layout.refresh_status_view);
                }
                // Only a selection whose id differs from currentCityId needs the server call; an
                // unchanged or missing selection confirms directly.
                if (selectedCity != null && !currentCityId.equals(selectedCity.getId())) {
                    saveSelectedCityAsync();
                }
                else {
                    confirmCity();
                }
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        setupList();
        // initLoader reuses an existing loader 0, for example after a configuration change, or
        // creates one through onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<CityDTO>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader(this) {

            @Override
            public Object loadInBackground() {
                return loadCities();
            }

            // Returns null for a missing stream or a failed parse, never an empty list for a
            // failure. A parse failure refreshes the auth token and calls this method once more,
            // with retryingSync limiting it to that one recursion.
            public List<CityDTO> loadCities() {
                List<CityDTO> result = null;
                InputStream response;
                String authToken = SyncUtils.fetchAuthToken(CitySelectorActivity.this);
                response = JSONParser.openInputStream("http://api.directory.example/apiv3_1/cities", authToken);
                // A null stream ends the load with null and no retry.
                if (response == null) {
                    return null;
                } else {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("M/d/yy hh:mm a");
                    Gson gson = gsonBuilder.create();
                    try {
                        // Malformed or mismatched JSON makes Gson throw JsonParseException, which
                        // leads to the token refresh below.
                        CityDTO[] cities = gson.fromJson(new InputStreamReader(response), CityDTO[].class);
                        return Arrays.asList(cities);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        // Refresh the auth token and retry once; a refresh that fails ends the
                        // load.
                        if (!retryingSync) {
                            try {
                                // Set before refreshing, so the recursive call cannot retry again;
                                // a second parse failure falls through to return null.
                                retryingSync = true;
                                SyncUtils.refreshAuthToken(getContext());
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                // Reset because the second fetch never happened, so a later load
                                // may still retry.
                                retryingSync = false;
                                return result;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                retryingSync = false;
                                return result;
                            }
                            return loadCities();
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh network fetch every time the loader starts instead of waiting for
                // content changes.
                forceLoad();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_city_selector, menu);
        // Kept so the confirm click can show progress in this item.
        refreshMenuItem = menu.findItem(R.id.menu_refresh);
        return true;
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast relies on the loader from onCreateLoader returning a List of CityDTO
        // or null.
        onCitiesLoaded(loader, (List<CityDTO>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        loader.reset();
        loader.forceLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            JSONObject properties = new JSONObject();
            // Registered as a Mixpanel super property on every resume, so the value is replaced
            // each time and attached to later events.
            properties.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.mixpanel.registerSuperProperties(properties);
        } catch (JSONException e) {
            // Encoding failures are rethrown unchecked instead of being logged and ignored.
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }
        try {
            JSONObject properties = new JSONObject();
            properties.put("hour of the day", Utility.getCurrentHour());
            properties.put("view", this.getClass().getSimpleName());
            YellowApplication.mixpanel.track("App Resumed", properties);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }
        YellowApplication.mixpanel.getPeople().showSurveyIfAvailable(this);
        YellowApplication.mixpanel.getPeople().showNotificationIfAvailable(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Kept in a field so onStop unregisters the same instance; the listener is only active
        // while the activity is started.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any change to "current_city_id" while the screen is started runs confirmCity,
                // which either leaves the screen or goes home.
                if (key.equals("current_city_id")) {
                    confirmCity();
                }
            }
        };
        SharedPreferencesManager.registerListener(preferenceListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (preferenceListener != null) {
            SharedPreferencesManager.unregisterListener(preferenceListener);
        }
    }
}
