/*
 * Post-processes each list of businesses fetched by the paginated loader before the fragment shows
 * it. A non-empty list is synced into the local business table through SyncUtils. An empty list
 * while offline is replaced with businesses stored locally for the collection, when one is
 * present. In every case the list is then sorted by distance, and all changes are made to the
 * received list in place because the callback returns nothing.
 */
package com.galveto.yellow.fragment;

import android.content.ContentResolver;
import android.content.Context;

import com.galveto.yellow.concurrency.loader.PaginatedAsyncLoader.OnListFetchedListener;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.YellowCollectionDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.List;

class BusinessListingLoadListener implements OnListFetchedListener<BusinessDTO> {

    final BusinessListingFragment fragment;
    final Context context;
    final YellowCollectionDTO collection;

    BusinessListingLoadListener(BusinessListingFragment fragment, Context context,
            YellowCollectionDTO collection) {
        this.fragment = fragment;
        this.context = context;
        this.collection = collection;
    }

    @Override
    public void onListFetched(final List<BusinessDTO> list) {
        // Sync acquired data to local DB
        final BusinessDatasource businessDataSource = new BusinessDatasource(
                context);
        // Only non-empty results are written to local storage; the local fallback below is used
        // only when there is no network.
        if (list != null && list.size() > 0) {
            ContentResolver contentResolver = context.getContentResolver();
            SyncUtils.syncList(list, TableContract.businessUri,
                    businessDataSource, contentResolver);
        } else {
            AppLog.log("Couldn't load collection");

            if (!Utility.isNetworkConnected(context)) {
                AppLog.log("NO internet Couldn't load collection");
                String collectionBusinesses = null;
                if (collection != null)
                    collectionBusinesses = collection.getBusinesses();
                AppLog.log("Couldn't load collection Collection business list size: "
                        + collectionBusinesses);
                // The collection's business ids come as one string and are looked up in a single
                // getByIds call.
                if (collectionBusinesses != null
                        && !collectionBusinesses.isEmpty()) {
                    list.clear();
                    List<BusinessDTO> extraList = businessDataSource
                            .getByIds(collectionBusinesses);
                    list.addAll(extraList);
                }
            }
        }
        // Sorting runs on every path, including on the list loaded from local storage.
        Utility.sortByDistance(list);

    }

}
