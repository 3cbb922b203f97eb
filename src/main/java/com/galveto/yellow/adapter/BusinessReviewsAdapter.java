/*
 * Shows reviews in a list, creating each row's ViewHolder on first inflation and keeping it in the
 * row's tag. bind fills reviewer name, title and text, a date from the modified or else created
 * time, and a five-slot star string from the rating. The avatar comes from the Facebook Graph
 * picture URL when a Facebook id is present, else from the base URL plus the review's image path,
 * else a default drawable. Tapping the avatar opens the reviewer's profile for the review stored
 * on the avatar's tag.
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
import com.galveto.yellow.fragment.BusinessReviewsFragment;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.ReviewDTO;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.DateUtility;

import java.util.List;

public class BusinessReviewsAdapter extends ArrayAdapter<ReviewDTO> {
	private final ImageLoader imageLoader;
	private final int layoutId;
	private final Drawable defaultDrawable;
	
	public BusinessReviewsAdapter(Context context, int layoutId, List<ReviewDTO> objects) {
		super(context, layoutId, objects);
		
		this.layoutId = layoutId;
		this.imageLoader = ImageLoader.getInstance();
		this.defaultDrawable = context.getResources().getDrawable(R.drawable.person_default);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			// Inflating against the parent with attachToRoot false gives the row layout params
			// from the list without adding it to the list.
			convertView = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
			
			viewHolder = new ViewHolder(convertView);
			
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.bind(this.getItem(position), this.imageLoader, this.defaultDrawable);
		
		return convertView;
	}

	public static class ViewHolder {
	    /**
	     * Static, so it is read once, when the class is first loaded, and shared by every holder.
	     */
	    public static String baseUrl = SharedPreferencesHelper.getString("base_url", "http://backend.example");
		public final ImageView avatarView;
		public final TextView nameView;
		public final TextView ratingView;
		public final TextView reviewView;
		public final TextView titleView;
		public final TextView dateView;
		/**
		 * The listener reads the review from the tapped view's tag, which bind sets on every call,
		 * so a recycled row opens the profile of the review it shows now.
		 */
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()){
					case R.id.iv_reviewer:
						ReviewDTO dto = (ReviewDTO) v.getTag();
						BusinessReviewsFragment.openReviewerProfile(v.getContext(), dto);
						break;
				}
			}
		};
		public ViewHolder(View convertView) {
			this.avatarView = (ImageView) convertView.findViewById(R.id.iv_reviewer);
			this.nameView = (TextView) convertView.findViewById(R.id.text_businessName);
			this.ratingView = (TextView) convertView.findViewById(R.id.tv_rating_value);
			this.reviewView = (TextView) convertView.findViewById(R.id.tv_review);
			this.titleView = (TextView) convertView.findViewById(R.id.tv_reviewTitle);
			this.dateView = (TextView) convertView.findViewById(R.id.tv_date);
		}

		/**
		 * The rating is truncated to whole stars and the rest of five slots are empty stars, each
		 * followed by a space: 3.7 gives three filled then two empty. Above 5 the second loop
		 * doesn't run, so only filled stars appear.
		 */
		private String buildStars(float value){
			StringBuilder sb = new StringBuilder();
			AppLog.log("Stars actual rating: "+ value);
			int fullStars = (int) value;
			AppLog.log("Stars fullStars "+ fullStars);
			for(int i = 0; i < fullStars; i++){
				sb.append('\u2605').append(" "); // ★
			}

			for(int i = 0, t = 5 - fullStars; i < t; i++){
				sb.append('\u2606').append(" "); // ☆
			}
			return sb.toString();
		}

		private String buildAvatarUrl(String fbId){
			return "https://graph.facebook.com/"+ fbId +"/picture?width=100&height=100";
		}
		
		public void bind(ReviewDTO model, ImageLoader imageLoader, Drawable defaultDrawable){
			avatarView.setTag(model);
			avatarView.setOnClickListener(clickListener);
			String name  = model.getName();
			// Null, empty and the literal text "null" all count as missing, and the field is
			// cleared so a recycled row shows no leftover text.
			if (name==null || name.isEmpty() || name.equals("null"))
				this.nameView.setText("");
			else
				this.nameView.setText(name);
			String title=model.getTitle();
			if (title==null || title.isEmpty() || title.equals("null"))
				this.titleView.setText("");
			else
				this.titleView.setText(title);
			String review=model.getReview();
			if (review==null || review.isEmpty() || review.equals("null"))
				this.reviewView.setText("");
			else
				this.reviewView.setText(review);
			String modifiedDate=model.getModified();
			String createdDate=model.getCreated();
			// The created date stands in when the modified date is missing; if that is null too,
			// the date is cleared.
			if(modifiedDate==null||modifiedDate.isEmpty()||modifiedDate.equals("null")){
				modifiedDate=createdDate;
			}
			if(modifiedDate!=null){
				String formattedDate= DateUtility.formatDate(modifiedDate);
				this.dateView.setText(formattedDate);
			}else{
				this.dateView.setText("");
			}
			String stars = buildStars(model.getRating());
			AppLog.log("Stars string: "+ stars);
			this.ratingView.setText(stars);
			
			String fbId = model.getFbId();
			// A Facebook id wins over the stored image path, even when both are present.
			if(fbId != null && !fbId.isEmpty()){
				String url = buildAvatarUrl(fbId);
				imageLoader.displayImage(url, this.avatarView);
			}else{
				String url = model.getImageUrl();
				if(url != null && !url.isEmpty()){
					imageLoader.displayImage(baseUrl + url, this.avatarView);
				}else{
					// Without either image source, the shared default drawable is shown.
					this.avatarView.setImageDrawable(defaultDrawable);
				}
			}
		}
	}
}
