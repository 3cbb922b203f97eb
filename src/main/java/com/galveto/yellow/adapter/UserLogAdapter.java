/*
 * Renders timeline entries as list rows, each with a description line and a formatted date, and
 * reuses recycled rows through a ViewHolder kept in the view's tag. All of a row's text comes from
 * the entry's details object.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.model.dto.TimelineDTO;
import com.galveto.yellow.util.DateUtility;

import java.util.List;

public class UserLogAdapter extends ArrayAdapter<TimelineDTO> {
    private final LayoutInflater inflater;
    private final int layoutResId;

    public UserLogAdapter(Context context, List<TimelineDTO> newsList) {
        super(context, R.layout.user_log_list_item, newsList);
        inflater = LayoutInflater.from(context);
        // This is the same layout passed to super; getView inflates it itself instead of relying
        // on ArrayAdapter's default view.
        layoutResId = R.layout.user_log_list_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.descriptionView = (TextView) view.findViewById(R.id.log_description);
            holder.dateView = (TextView) view.findViewById(R.id.date);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TimelineDTO timelineDTO = getItem(position);
        // The description and the business name are joined with one space, so "Visited" and "Shop"
        // give "Visited Shop"; a null part is written as "null", and a null details object throws
        // NullPointerException.
        String description = timelineDTO.getDetails().getDescription() + " " + timelineDTO.getDetails().getBusinessName();
        holder.descriptionView.setText(description);

        // The stored date string is passed unchanged to DateUtility.formatDate.
        String date = DateUtility.formatDate(timelineDTO.getDetails().getDate());
        holder.dateView.setText(date);

        return view;
    }

    static class ViewHolder {
        TextView descriptionView;
        TextView dateView;
    }
}
