/*
 * A fragment that shows a business's menu images in a horizontal scrolling list. newInstance packs
 * the business id, thumbnail URLs and full image URLs into the fragment arguments. onCreateView
 * reads the id, inflates the layout, binds views and reports a screen view to analytics.
 * onViewCreated then reads both URL arrays back from the arguments and hands them to a
 * MenuImageAdapter. The key strings "businessId", "thumbs" and "menu" must match between the
 * factory and the readers.
 */
package com.galveto.yellow.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.YellowApplication.TrackerName;
import com.galveto.yellow.adapter.MenuImageAdapter;

import java.util.Arrays;

public class BusinessDetailsFoodMenuFragment extends Fragment {
    
    @InjectView(R.id.title_fixed_header) View mTitle;
    
    @InjectView(android.R.id.list) RecyclerView menuGridView;
    
    private MenuImageAdapter menuAdapter; // adapter for the list of menu images
    private long businessId; // id of the business whose menu is shown
    /**
     * The view this instance inflated.
     */
    private View rootView;

    
    /**
     * businessId is unboxed by putLong, so a null id throws NullPointerException here.
     */
    public static final BusinessDetailsFoodMenuFragment newInstance(Long businessId,
            String[] thumbs, String[] menu) {
        BusinessDetailsFoodMenuFragment f = new BusinessDetailsFoodMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("businessId", businessId);
        bundle.putStringArray("thumbs", thumbs);
        bundle.putStringArray("menu", menu);
        f.setArguments(bundle);
        return f;
    }
    
    /**
     * Returns a string array of menu images if there are any
     * otherwise returns an empty string array.
     */
    private String[] getMenuImages() {
        // An empty array is returned only when the fragment has no arguments at all; otherwise the
        // "menu" entry is returned exactly as newInstance stored it.
        Bundle bundle = getArguments();
        String[] menuImages;
        if (bundle != null) {
            menuImages = bundle.getStringArray("menu");
        } else {
            menuImages = new String[0];
        }
        return menuImages;
    }
    
    /**
     * Returns a string array of menu thumbnails if there are any
     * otherwise returns an empty string array.
     */
    private String[] getThumbnails() {
        // As with getMenuImages, the empty array covers only the no-arguments case; with arguments
        // the stored "thumbs" entry is returned.
        Bundle bundle = getArguments();
        String[] thumbs;
        if (bundle != null) {
            thumbs = bundle.getStringArray("thumbs");
        } else {
            thumbs = new String[0];
        }
        return thumbs;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is expected to be non-null here, which holds when the fragment was built
        // through newInstance.
        businessId = getArguments().getLong("businessId"); // getting the member businessId from the bundle
        rootView = inflater.inflate(
                R.layout.fragment_business_details_menu, container,
                false);
        // Binds the @InjectView fields, so mTitle and menuGridView are usable only after this
        // call.
        ButterKnife.inject(this, rootView);
        Tracker tracker = ((YellowApplication) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
        // The screen name is set, one view hit is sent under it, and then it is cleared so later
        // hits from the shared tracker are not tagged with this screen.
        tracker.setScreenName("BusinessDetailsFoodMenu Fragment");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.setScreenName(null);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs in onViewCreated because menuGridView is injected in onCreateView and must
        // exist before its layout manager and adapter are set.
        String[] menuThumbUrls = getThumbnails();
        String[] menuImageUrls = getMenuImages();
        // A horizontal LinearLayoutManager lays the menu images out in a single scrolling row.
        menuGridView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The thumbnail and full-image lists are passed in the same order they were stored in the
        // arguments.
        menuAdapter = new MenuImageAdapter(Arrays.asList(menuThumbUrls), Arrays.asList(menuImageUrls));
        menuGridView.setAdapter(menuAdapter);
    }

   
}
