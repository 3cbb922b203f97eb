/*
 * Shows menu thumbnails in a RecyclerView and opens a full-screen pager on the tapped image.
 * Thumbnail paths come from the base adapter's items and full-size paths come from a parallel list
 * at the same index, and both are prefixed with a base URL read once at construction. A tap first
 * checks that the full-size image is in the memory cache or that the device is online. Only then
 * does it pass every full-size path, as stored in the list, together with the tapped index to
 * ImagePagerFullScreenActivity.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.galveto.yellow.R;
import com.galveto.yellow.activity.ImagePagerFullScreenActivity;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.util.Utility;

import java.util.List;

public class MenuImageAdapter extends BaseRecyclerViewAdapter<String, MenuImageAdapter.ViewHolder>{

    static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.img_menu_image);
        }
    }

    private final List<String> thumbnailUrls;
    final List<String> fullImageUrls;
    private final ImageLoader imageLoader;
    private final String baseUrl;

    /**
     * The first list is handed to the base adapter and gives the thumbnail paths. The second list,
     * stored as fullImageUrls, gives the full-size paths at the same index, so it must be at least
     * as long as the first.
     */
    public MenuImageAdapter(List<String> thumbnailUrls, List<String> fullImageUrls) {
        super(thumbnailUrls);
        this.thumbnailUrls = thumbnailUrls;
        this.fullImageUrls = fullImageUrls;

        imageLoader = ImageLoader.getInstance();
        // Read once here, so later changes to the stored base URL do not affect an adapter that
        // already exists.
        baseUrl = SharedPreferencesHelper.getString("base_url", "http://api.example");
    }

    /**
     * Any cached size of the bitmap for this URI counts as a hit; only the memory cache is
     * checked, not the disk cache.
     */
    private boolean isCached(String url) {
        return MemoryCacheUtils.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache()).size() > 0;
    }

    private boolean isImageAvailable(String url, Context context) {
        // An image is treated as viewable when it can be shown from memory, or when it can be
        // fetched because the device is connected.
        return isCached(url) || Utility.isNetworkConnected(context);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final String url = getItem(position);
        StringBuilder thumbImageUrl = new StringBuilder(baseUrl).append(url);
        imageLoader.displayImage(thumbImageUrl.toString(), holder.imageView);

        // Built at bind time and captured by the click listener together with the bound position,
        // so a tap uses the values from the last bind of this holder.
        final StringBuilder fullImageUrl = new StringBuilder(baseUrl).append(fullImageUrls.get(position));
        // The full-screen pager is opened only if the image is cached or the device is online
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = holder.itemView.getContext();
                if (isImageAvailable(fullImageUrl.toString(), context)) {
                    Intent intent = new Intent(context, ImagePagerFullScreenActivity.class);
                    Bundle bundle = new Bundle();
                    // The pager gets the whole list and the tapped index, so it opens on this
                    // image and can move between all the full-size images.
                    bundle.putStringArray("com.nostra13.example.universalimageloader.IMAGES", fullImageUrls.toArray(new String[fullImageUrls.size()]));
                    bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout parameters, and attachToRoot is false because RecyclerView
        // attaches the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_image_item, parent, false);
        return new ViewHolder(v);
    }
}
