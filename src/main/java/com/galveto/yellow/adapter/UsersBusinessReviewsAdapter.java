/*
 * Lists reviews as rows that show the reviewer's avatar, name, title, review text, date and a
 * five-place star string. getView creates or reuses a ViewHolder for each row and leaves all
 * filling to bind, passing it the shared ImageLoader and a placeholder drawable loaded once in the
 * constructor. bind treats null, empty and the literal text "null" as missing for the text fields,
 * prefers the modified date over the created date, and picks the avatar from a Facebook id, then a
 * server image path, then the placeholder.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.ReviewDTO;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.DateUtility;

import java.util.List;

public class UsersBusinessReviewsAdapter extends ArrayAdapter<ReviewDTO> {

    private final int layoutResId;
    private final ImageLoader imageLoader;
    private final Drawable placeholder;

    public UsersBusinessReviewsAdapter(Context context, int resource, List<ReviewDTO> objects) {
        super(context, resource, objects);

        layoutResId = resource;
        imageLoader = ImageLoader.getInstance();
        placeholder = context.getResources().getDrawable(R.drawable.ic_default_image_thumb);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // bind sets every text view and the avatar on each call, so a recycled row does not keep
        // the text of the review it showed before.
        holder.bind(getItem(position), imageLoader, placeholder);

        return view;
    }

    public static class ViewHolder {

        /**
         * Static and read once when the class is first loaded, so every holder shares it and later
         * changes to the stored base URL are not seen.
         */
        public static String baseUrl = SharedPreferencesHelper.getString("base_url", "http://api.example");
        public final ImageView avatarView;
        public final TextView nameView;
        public final TextView starsView;
        public final TextView reviewView;
        public final TextView titleView;
        public final TextView dateView;

        public ViewHolder(View view) {

            avatarView = (ImageView) view.findViewById(R.id.avatar_image);
            nameView = (TextView) view.findViewById(R.id.item_reviewer_name);
            starsView = (TextView) view.findViewById(R.id.rating_stars);
            reviewView = (TextView) view.findViewById(R.id.item_review);
            titleView = (TextView) view.findViewById(R.id.item_title);
            dateView = (TextView) view.findViewById(R.id.date);
        }

        /**
         * The rating is truncated, not rounded: 3.7 gives three filled stars and two empty ones,
         * each followed by a space. A rating above 5 gives more than five filled stars and no
         * empty ones, because the empty-star loop does not run for a negative count.
         */
        private String buildStars(float starsActual) {

            StringBuilder stars = new StringBuilder();

            AppLog.log("Stars actual rating: " + starsActual);

            final int starsInt = (int) starsActual;
            final char starFilled = '\u2605';
            final char starEmpty = '\u2606';

            AppLog.log("Stars fullStars " + starsInt);

            // Create stars filled number of times
            for (int i = 0; i < starsInt; i++) {
                stars.append(starFilled).append(" ");
            }

            final int leftStars = 5 - starsInt;
            // Create left stars
            for (int i = 0; i < leftStars; i++) {
                stars.append(starEmpty).append(" ");
            }

            return stars.toString();
        }

        /**
         * Builds a 100 by 100 profile picture request for the given Facebook id.
         */
        private String facebookPictureUrl(final String facebookId) {
            return "https://graph.facebook.com/" + facebookId + "/picture?width=100&height=100";
        }

        public void bind(ReviewDTO reviewDTO, final ImageLoader imageLoader, final Drawable placeholderDrawable) {

            // Set the review object as tag of the view
            avatarView.setTag(reviewDTO);

            String nameStr = reviewDTO.getName();
            // The server can send the literal text "null", so it is treated the same as a missing
            // value and the view is cleared.
            if (nameStr != null && !nameStr.isEmpty() && !nameStr.equals("null")) {
                nameView.setText(nameStr);
            } else {
                nameView.setText("");
            }

            String titleStr = reviewDTO.getTitle();
            if (titleStr != null && !titleStr.isEmpty() && !titleStr.equals("null")) {
                titleView.setText(titleStr);
            } else {
                titleView.setText("");
            }

            String reviewStr = reviewDTO.getReview();
            if (reviewStr != null && !reviewStr.isEmpty() && !reviewStr.equals("null")) {
                reviewView.setText(reviewStr);
            } else {
                reviewView.setText("");
            }

            String dateStr = reviewDTO.getModified();
            String date = reviewDTO.getCreated();
            // The modified date is used unless it is missing, in which case the created date is
            // used as it is; for example, a modified value of "null" with a created date falls
            // through to formatting the created date, and if both are null the date view is
            // cleared.
            if (dateStr == null || dateStr.isEmpty() || dateStr.equals("null")) {
                dateStr = date;
            }

            if (dateStr != null) {
                dateStr = DateUtility.formatDate(dateStr);
                dateView.setText(dateStr);
            } else {
                dateView.setText("");
            }

            String stars = buildStars(reviewDTO.getRating());
            AppLog.log("Stars string: " + stars);
            starsView.setText(stars);

            String fbId = reviewDTO.getFbId();
            // Avatar precedence: a non-empty Facebook id wins, then a non-empty server image path
            // prefixed with baseUrl, and otherwise the placeholder.
            if (fbId != null && !fbId.isEmpty()) {
                imageLoader.displayImage(facebookPictureUrl(fbId), avatarView);
            } else {
                String imageUrl = reviewDTO.getImageUrl();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    imageLoader.displayImage(baseUrl + imageUrl, avatarView);
                } else {
                    avatarView.setImageDrawable(placeholderDrawable);
                }
            }
        }
    }
}
