/*
 * Shows the stored special dishes in a grid. The fragment starts an AsyncTaskLoader, which reads
 * every dish from SpecialDishDatasource off the UI thread and reads again whenever the content
 * observer sees the special-dish URI change. Each result replaces the grid's adapter. A tap looks
 * up the dish's business name in the local business store and opens the detail screen with the
 * dish's id, name and description.
 */
package com.galveto.yellow.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galveto.yellow.R;
import com.galveto.yellow.activity.SpecialDishDetailsActivity;
import com.galveto.yellow.adapter.CustomSpecialDishGridAdapter;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.datasource.SpecialDishDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.SpecialDishDTO;
import com.galveto.yellow.model.provider.TableContract;
import com.galveto.yellow.util.AppLog;

import java.util.List;

/**
 * Grid of the special dishes stored in the SPECIAL_DISH table (the sync fills it). The loader
 * reads the table again whenever it changes; a tap opens the dish in SpecialDishDetailsActivity.
 */
public class SpecialDishesListingFragmentWithLoaders extends Fragment implements
        LoaderCallbacks<List<SpecialDishDTO>>, AdapterView.OnItemClickListener {

    /**
     * Identifies this loader within the fragment's LoaderManager.
     */
    private static final int LOADER_ID_SPECIAL_DISHES = 106;

    private GridView gridView;
    private CustomSpecialDishGridAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_special_dishes_listing, container, false);
        gridView = (GridView) view.findViewById(R.id.special_dishes_grid);
        gridView.setEmptyView(view.findViewById(android.R.id.empty));
        gridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a recreate, initLoader reconnects to the loader that already exists and its last
        // result, instead of building a new one.
        getLoaderManager().initLoader(LOADER_ID_SPECIAL_DISHES, getArguments(), this);
    }

    @Override
    public Loader<List<SpecialDishDTO>> onCreateLoader(int id, Bundle args) {
        // Built from the activity's context; id and args are not used.
        return new SpecialDishLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SpecialDishDTO>> loader, List<SpecialDishDTO> dishes) {
        // Logs the number of dishes each load brings.
        AppLog.log("special dishes loaded: " + dishes.size());
        // A new adapter is built for every result, so the grid always shows the latest read in
        // full.
        adapter = new CustomSpecialDishGridAdapter(getActivity(),
                R.layout.special_dishes_item_grid_one, dishes);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<List<SpecialDishDTO>> loader) {
        // Detaches the grid from the list the loader is releasing.
        gridView.setAdapter(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is set in onLoadFinished; before the first load the grid has no items to
        // tap.
        SpecialDishDTO dish = adapter.getDish(position);
        // The dish row has only the business id; the name comes from the stored business, if any.
        String businessName = null;
        // A dish with no business id, or whose business is not stored, opens with a null business
        // name.
        if (dish.getBusinessId() != null) {
            BusinessDTO business = new BusinessDatasource(getActivity())
                    .getById(Long.valueOf(dish.getBusinessId()));
            if (business != null) {
                businessName = business.getName();
            }
        }
        Intent intent = new Intent(getActivity(), SpecialDishDetailsActivity.class);
        intent.putExtra("specialDishId", dish.getId().longValue());
        intent.putExtra("specialDishName", dish.getName());
        intent.putExtra("specialDishDescription", dish.getDescription());
        intent.putExtra("businessName", businessName);
        startActivity(intent);
    }

    /**
     * Reads every stored special dish, and reads again when the SPECIAL_DISH table changes.
     */
    public static class SpecialDishLoader extends AsyncTaskLoader<List<SpecialDishDTO>> {

        /**
         * On a change, this observer calls onContentChanged, which starts a new load while the
         * loader is started.
         */
        private final ContentObserver observer = new ForceLoadContentObserver();

        public SpecialDishLoader(Context context) {
            super(context);
            // Registered for the loader's whole life. With notifyForDescendants set to true,
            // changes to URIs below specialDishUri also trigger a reload.
            context.getContentResolver().registerContentObserver(
                    TableContract.specialDishUri, true, observer);
        }

        @Override
        public List<SpecialDishDTO> loadInBackground() {
            return new SpecialDishDatasource(getContext()).getAll();
        }

        @Override
        protected void onStartLoading() {
            // No earlier result is cached, so every start reads the table again.
            forceLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Unregistered on reset, matching the registration in the constructor, so the resolver
            // no longer holds this loader's observer.
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }
}
