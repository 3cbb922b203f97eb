/*
 * Shows a list of businesses for the user whose id arrives in the "UserID" intent extra, and
 * reloads it from the network each time the activity resumes. onCreate binds the views, attaches a
 * BusinessItemAdapter and opens a detail screen when a row is tapped. onResume starts a background
 * fetch only when a connection exists, and onPause cancels it. The task clears the adapter and
 * shows a loading state first, then either fills the list or shows an error whose text depends on
 * connectivity.
 */
package com.galveto.yellow.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.galveto.yellow.R;
import com.galveto.yellow.adapter.BusinessItemAdapter;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.net.request.RequestBeenhere;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.LoadStatusView;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BeenhereActivity extends ActionBarActivity {
    Toolbar toolbar;
    ListView list;
    LoadStatusView emptyView;
    BusinessItemAdapter adapter;
    /**
     * Holds the most recent fetch so onPause can cancel it; each resume that finds a connection
     * replaces it with a new task.
     */
    private AsyncTask loadTask;

    private void startLoadTask() {
        loadTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String authToken = SyncUtils.fetchAuthToken(BeenhereActivity.this);
                // The launching intent must carry an extras bundle with a "UserID" string, and it
                // is read here on the background thread.
                String userId = getIntent().getExtras().getString("UserID");
                RequestBeenhere beenhere = new RequestBeenhere(authToken);
                beenhere.setUserId(userId);
                try {
                    // Network and JSON failures are only logged and fall through to return null,
                    // which onPostExecute treats the same as an empty result.
                    return beenhere.fetchBusinesses(BeenhereActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The cast assumes fetchBusinesses yields a List; both null and an empty list take
                // the error branch.
                List results = (List) o;
                if (results != null && results.size() > 0) {
                    adapter.clear();
                    adapter.addAll(results);
                    emptyView.hideAll();
                } else {
                    // Connectivity is checked again after the fetch. Offline, the error names the
                    // missing connection; otherwise updateEmptyText sets the no-business message,
                    // because onPreExecute left the adapter empty.
                    if (!Utility.isNetworkConnected(BeenhereActivity.this)) {
                        emptyView.setEmptyText(getResources().getString(R.string.no_internet_connection));
                    } else {
                        updateEmptyText();
                    }
                    emptyView.showError(true);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the list is empty while the
                // loading state shows.
                adapter.clear();
                emptyView.showLoading();
            }
        };
        Utility.executeTaskWithoutArgs(loadTask);
    }

    /**
     * Only sets the text and leaves visibility to the caller; it does nothing when the adapter
     * already holds rows.
     */
    final void updateEmptyText() {
        if (adapter.getCount() == 0) {
            emptyView.setEmptyText(getResources().getString(R.string.no_business_to_show_in_your_location));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_been_here);
        // Must follow setContentView so the injector can find the toolbar, list and empty view by
        // id, and setSupportActionBar then uses the injected toolbar.
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);
        adapter = new BusinessItemAdapter(this, new ArrayList<BusinessDTO>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusinessDTO item = (BusinessDTO) parent.getItemAtPosition(position);
                Intent intent = new Intent(BeenhereActivity.this, BusinessDetailScrollActivity.class);
                // The whole BusinessDTO is passed as the "business" extra for the detail screen to
                // read.
                intent.putExtra("business", item);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // The adapter is still empty here, so the no-business text is set before any load runs.
        updateEmptyText();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Home calls onBackPressed and still passes the item on to the superclass; other items go
        // straight to it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utility.cancelTask(loadTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When offline no task starts, so the list keeps what it showed before the pause and no
        // error text is set.
        if (Utility.isNetworkConnected(this)) {
            startLoadTask();
        }
    }
}
