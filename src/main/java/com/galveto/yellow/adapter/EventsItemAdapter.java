/*
 * Binds a list of event records to list rows that show a cover image, a business name, the event
 * name, a description and the day and month of the event's end date. getView inflates the row
 * layout only when there is no recycled view, caches the child views in a ViewHolder stored as the
 * view's tag, and then fills them from the event at that position. The adapter reads the same list
 * object it hands to ArrayAdapter, so removeEvent and remove change what getCount, getItem and
 * getView see. The overridden remove does not call notifyDataSetChanged, so a caller that wants
 * the list redrawn must call it after removing.
 */
package com.galveto.yellow.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.datasource.BusinessDatasource;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.DateUtility;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

public class EventsItemAdapter extends ArrayAdapter {
    private Context context;


    /**
     * The same list instance that is passed to the superclass, so removing from it also shrinks
     * the ArrayAdapter's own data.
     */
    private List<EventDTO> events;
    private int selectedPosition = -1;
    /**
     * When non-null, its name replaces the per-event business name on every row; while null, each
     * event supplies its own business name.
     */
    private BusinessDTO business = null;

    private final BusinessDatasource businessDatasource;
    /**
     * Loaded once here and reused for every row whose event has no cover path.
     */
    private final Drawable placeholderDrawable;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public EventsItemAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.context = context;
        this.events = objects;
        this.businessDatasource = new BusinessDatasource(context);
        this.placeholderDrawable = context.getResources().getDrawable(R.drawable.placeholder);
    }

    public EventDTO getEvent(int position) {
        return events.get(position);
    }

    public void removeEvent(EventDTO event) {
        events.remove(event);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the event's own id rather than the position, so a row keeps its id when events
        // before it are removed.
        return events.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventDTO event = this.events.get(position);
        View view = convertView;
        EventsItemAdapter.ViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // findViewById lookups are done once; a recycled row reuses the holder from its tag
        // instead.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.events_list_element, null);

            viewHolder = new EventsItemAdapter.ViewHolder();
            viewHolder.nameView = (TextView) view.findViewById(R.id.event_name);
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.description);
            viewHolder.coverView = (ImageView) view.findViewById(R.id.coverImage);
            viewHolder.container = (LinearLayout) view.findViewById(R.id.container);
            viewHolder.businessView = (TextView) view.findViewById(R.id.business);
            viewHolder.dayView = (TextView) view.findViewById(R.id.tx_day);
            viewHolder.monthView = (TextView) view.findViewById(R.id.tx_month);
            viewHolder.position = position;

            view.setTag(viewHolder);
        } else {
            viewHolder = (EventsItemAdapter.ViewHolder) view.getTag();
        }

        if (event != null) {
            String description = event.getDescription();
            String cover = event.getCoverImage();
            String validTo = event.getValidTo();

            if (viewHolder.coverView != null) {

                // A null or empty cover path shows the placeholder; otherwise the path is appended
                // to the stored base URL, so a cover of "/img/a.jpg" is loaded asynchronously from
                // base_url followed by "/img/a.jpg".
                if ((cover != null) && !cover.equalsIgnoreCase("")) {
                    String baseUrl = SharedPreferencesHelper.getString("base_url", "http://api.example");
                    AppLog.log("EventsCustomAdapter baseUrl :: " + baseUrl);
                    imageLoader.displayImage(baseUrl + cover, viewHolder.coverView);
                } else {
                    viewHolder.coverView.setImageDrawable(placeholderDrawable);
                }
            }

            // The business name view is left unchanged when business is null and the event has no
            // business name.
            if (business == null) {
                String businessName = event.getBusinessName();
                if (businessName != null) {
                    viewHolder.businessView.setText(businessName);
                }
            } else if (business != null) {
                viewHolder.businessView.setText(business.getName());
            }


            if (viewHolder.nameView != null) {
                // The name is rendered as HTML; a null or empty name shows the fallback text
                // "Events".
                if ((event.getName() != null) && !event.getName().equalsIgnoreCase("")) {
                    viewHolder.nameView.setText(Html.fromHtml(event.getName()));
                } else {
                    viewHolder.nameView.setText("Events");
                }
            }

            if (viewHolder.descriptionView != null) {
                if (description != null) {
                    viewHolder.descriptionView.setText(Html.fromHtml(description));
                }
            }

            if (viewHolder.container != null) {
                // The end date is parsed to epoch milliseconds and only its day of month and month
                // are shown; an end time on 9 March gives "9" and the name
                // DateUtility.getMonthName returns for index 2, because Calendar months start at
                // 0.
                if ((validTo != null) && !validTo.equalsIgnoreCase("")) {
                    try {
                        long endTime = DateUtility.parseDateTime(validTo);

                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(endTime);
                        viewHolder.dayView.setText("" + c.get(Calendar.DAY_OF_MONTH));
                        viewHolder.monthView.setText("" + DateUtility.getMonthName(c.get(Calendar.MONTH)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return view;
    }

    /**
     * The argument is cast to EventDTO, so any other type throws ClassCastException; observers are
     * not notified here.
     */
    @Override
    public void remove(Object object) {
        removeEvent((EventDTO) object);

    }

    static class ViewHolder {
        TextView nameView;
        TextView descriptionView;
        TextView dayView;
        TextView monthView;
        ImageView coverView;
        LinearLayout container;

        TextView businessView;
        int position;
    }
}
