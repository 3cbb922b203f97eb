/*
 * Receives each page of deals fetched by the paginated loader and decides where the fragment's
 * data comes from. A non-empty page is written to the local deals table through SyncUtils and the
 * fragment's fromNetwork flag stays true. When the page is empty and the device is offline, the
 * flag is cleared and cached deals are added into the list passed in, limited to one business when
 * an id was given. The fragment later reads that flag in showDeals to choose between replacing or
 * appending rows and between online and offline empty text.
 */
package com.galveto.yellow.fragment;

import android.content.ContentResolver;
import android.content.Context;

import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader;
import com.galveto.yellow.model.datasource.DealsDatasource;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.List;

/**
 * Listener invoked when the list of deals is fetched. Synchronizes the local datastore
 * with the returned data if any, or fills the list from the local datastore when offline.
 */
class DealsFetchListener implements PaginatedAsyncLoader.OnListFetchedListener<DealDTO> {
    final PromosAndDealsFragment fragment;
    final Context context;
    final String businessId;

    DealsFetchListener(PromosAndDealsFragment fragment, Context context, String businessId) {
        this.fragment = fragment;
        this.context = context;
        this.businessId = businessId;
    }

    @Override
    public void onListFetched(List<DealDTO> deals) {
        DealsDatasource dataSource = new DealsDatasource(context);
        // Reset to true on every fetch so an earlier offline result does not stick; only the
        // offline branch below clears it.
        fragment.fromNetwork = true;

        if(deals != null && deals.size() > 0) {
            AppLog.log("Retrieved list for deals..");
            ContentResolver resolver = context.getContentResolver();
            SyncUtils.syncList(deals, TableContract.dealsUri, dataSource, resolver);
        } else if(!Utility.isNetworkConnected(context)) {
            fragment.fromNetwork = false;
            if (businessId != null) {
                // businessId holds the BUSINESS_ID argument as a decimal string, so "17" becomes
                // 17L; a non-numeric value makes Long.valueOf throw NumberFormatException.
                deals.addAll(dataSource.queryByBusinessId(Long.valueOf(businessId)));
            } else {
                deals.addAll(dataSource.getAll());
            }
        }
    }
}
