package com.galveto.yellow.fragment;

import android.os.AsyncTask;
import android.widget.ListView;

import com.galveto.yellow.R;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.util.Utility;

import java.util.List;

/**
 * Loads favourites off the UI thread and keeps a strong reference to the fragment for the task's
 * lifetime.
 */
class FavouritesFragment$GetFavouriteAsyncTask extends AsyncTask<Void, Void, List<BusinessDTO>> {
  final FavouritesFragment fragment;
  
  FavouritesFragment$GetFavouriteAsyncTask(FavouritesFragment fragment) {
    this.fragment = fragment;
  }
  
  protected List<BusinessDTO> fetchInBackground(Void... urls) {
    return this.fragment.fetchFavourites();
  }
  
  /**
   * Runs on the UI thread through onPostExecute. A non-empty result replaces the adapter contents.
   * A null or empty result shows the error view with retry, with text that depends on
   * connectivity.
   */
  protected void showFavourites(List<BusinessDTO> result) {
    super.onPostExecute(result);
    this.fragment.listView.setVisibility(ListView.VISIBLE);
    if (result != null && result.size() > 0) {
      this.fragment.adapter.clear();
      this.fragment.adapter.addAll(result);
      this.fragment.loadStatusView.hideAll();
    } else {
      if (Utility.isNetworkConnected(this.fragment.getActivity())) {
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
    // Cleared before the fetch so that the loading state is not shown over stale rows.
    this.fragment.adapter.clear();
    this.fragment.loadStatusView.showLoading();
  }
}
