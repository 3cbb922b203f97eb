/*
 * Shows collections in a list with the collections_item_block layout, keeping its own reference to
 * the list so that getCount, getItemId, getView and removal all work on that same list. Each row
 * shows the collection's name and count and an image. The image is loaded from the base URL plus
 * the collection's trimmed image path, through a listener that puts the bitmap into the view, or a
 * placeholder is shown when there is no path. remove is routed to removeItem.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.YellowCollectionDTO;

import java.util.List;

public class CollectionItemAdapter extends ArrayAdapter {

    private Context context;

    private List<YellowCollectionDTO> items;

    private int selectedPosition = -1;
    /**
     * Image loader
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The listener sets the loaded bitmap on the view it is given, so every view passed with it
     * must be an ImageView.
     */
    private final SimpleImageLoadingListener loadingListener;
    private Drawable placeholder;
    String baseUrl;

    public CollectionItemAdapter(Context context, int textViewResourceId,
                                 List items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

        // Read once, when the adapter is built; image paths are appended to it.
        baseUrl = SharedPreferencesHelper.getString("base_url", "http://backend.example");
        this.placeholder = context.getResources().getDrawable(R.drawable.bg_mood_misc);
        this.loadingListener = new SimpleImageLoadingListener() {


            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                int color = getContext().getResources().getColor(R.color.white);
                ImageView imageView = (ImageView) view;
                imageView.setImageBitmap(loadedImage);
            }
        };
    }

    public void removeItem(YellowCollectionDTO item) {
        // Removes from the backing list only; the adapter isn't notified here, so the list view
        // updates only after notifyDataSetChanged is called.
        if (this.items != null) {
            this.items.remove(item);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a row in that case.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Id 0 when the list is null, otherwise the collection's own id.
        return this.items == null ? 0l : this.items.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reads the list directly: when it is null, getCount returns zero and no row is requested.
        YellowCollectionDTO collection = this.items.get(position);
        YellowCollectionHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.collections_item_block, null);
            holder = new YellowCollectionHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.collection_name);
            holder.countView = (TextView) convertView.findViewById(R.id.collection_count);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_imageView);
            convertView.setTag(holder);
        } else {
            holder = (YellowCollectionHolder) convertView.getTag();
        }

        if (collection != null) {

            holder.nameView.setText(collection.getName());
            holder.countView.setText(String.valueOf(collection.getCount()).toUpperCase());

            String iUrl=collection.getImageUrl();
            // A blank or whitespace-only path uses the placeholder; other paths are trimmed before
            // being appended to the base URL.
            if(iUrl != null && !iUrl.trim().equalsIgnoreCase("")){
                String imageUrl = baseUrl + collection.getImageUrl().trim();

                holder.imageView.setVisibility(View.VISIBLE);
                this.imageLoader.displayImage(imageUrl, holder.imageView, this.loadingListener);

            }else{
                // Visibility is set in both branches so a recycled row always shows its image
                // view.
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageDrawable(placeholder);
            }

        }

        return convertView;
    }

    public void remove(Object anObject) {
        // The argument must be a YellowCollectionDTO, or the cast throws ClassCastException.
        removeItem((YellowCollectionDTO) anObject);
    }

    static class YellowCollectionHolder {

        TextView nameView;

        TextView countView;

        ImageView imageView;

    }
}
