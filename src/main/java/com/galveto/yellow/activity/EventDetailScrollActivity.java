/*
 * Shows one event passed in the launching Intent under "eventsDTO". onCreate fills the texts,
 * cover image, buttons and phone dialog, and prepares a calendar insert Intent. A CountDownTimer
 * toward the event's end time is started in onResume and cancelled in onPause, so it ticks only
 * while the activity is in the foreground. The more-events, phone and calendar buttons route
 * through onClick, and phone and calendar actions are tracked through the mixpanel tracker. Header
 * scrolling comes from the FillGap base classes, and updateHeaderOnScroll additionally resizes the
 * title header.
 */
package com.galveto.yellow.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.model.dto.EventDTO;
import com.galveto.yellow.ui.widget.CircleButton;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailScrollActivity extends FillGap2BaseActivity implements View.OnClickListener {
    /**
     * Shared image loader instance; displayImage in onCreate loads the cover image into
     * headerImage.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    ImageView headerImage;
    View titleHeader;

    TextView eventName;
    TextView businessName;
    TextView eventDescription;
    TextView eventFeatures;
    TextView eventExpiration;

    Button moreEventsButton;

    CircleButton phoneButton;
    CircleButton calendarButton;

    private ObservableScrollView scrollView;
    /**
     * Set only in onCreate when the Intent carries extras; the dialog, calendar, countdown and
     * click code all read it.
     */
    EventDTO event;
    /**
     * Stays null until startCountdown finds a positive remaining time, which is why
     * cancelCountdown checks it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Built only when the event has at least one phone number, and the phone button gets its
     * listener only in that case, so onClick never reaches it while it is null.
     */
    private AlertDialog phoneDialog;

    /**
     * Last scrollY / 2 applied to titleHeader, so each update changes the height only by the
     * change since the previous one. Example: offsets 150 then 170 shrink the height by 20.
     */
    private int headerOffset;
    /**
     * Remains null when either validity date fails to parse, which disables the calendar action in
     * onClick.
     */
    private Intent calendarIntent;


    /**
     * Builds the dialog listing the phone numbers to call.
     */
    private AlertDialog createPhoneDialog(final String[] phones) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(getLayoutInflater().inflate(R.layout.dialog_title, null));
        // The adapter keeps the numbers in the given order, so the `which` position passed to the
        // click listener indexes straight into it.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.addAll(phones);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedPhone = adapter.getItem(which);
                //Start the phone intent
                final Intent intent= new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + selectedPhone));
                startActivity(intent);

                //Track the call
                JSONObject props = null;
                // A JSON failure becomes an unchecked RuntimeException, so the tracking call below
                // never runs with partial properties.
                try {
                    props = new JSONObject();
                    props.put("events_name", event.getName());
                    props.put("business_id", event.getBusinesId());
                    props.put("business_name", event.getBusinessName());
                    props.put("business_number", selectedPhone);
                } catch (JSONException e) {
                    throw new RuntimeException("Cannot write Events Call restaurant as a super property");
                }
                YellowApplication.mixpanel.track("Get Events Call button clicked", props);
            }
        });

        // Cancel only closes the dialog; no call is placed and nothing is tracked.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Parses validFrom and validTo with the pattern yyyy-MM-dd HH:mm:ss in the device's default
     * time zone, and builds an ACTION_INSERT Intent for the calendar provider. It sets title,
     * location (the business name), description, begin and end, private access and busy
     * availability. The Intent is created only after both dates parse, so on a ParseException
     * calendarIntent keeps its previous value, null on the first call from onCreate.
     */
    private void prepareCalendarIntent() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date fromDate = dateFormatter.parse(event.getValidFrom());
            Date toDate = dateFormatter.parse(event.getValidTo());
            long fromTime = fromDate.getTime();
            long toTime = toDate.getTime();
            calendarIntent = new Intent(Intent.ACTION_INSERT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarIntent.putExtra(CalendarContract.Events.TITLE, event.getName());
            calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getBusinessName());
            calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription());
            // The begin and end extras take milliseconds since the epoch, which Date.getTime
            // supplies.
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, fromTime);
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, toTime);
            calendarIntent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
            calendarIntent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            calendarIntent.setData(CalendarContract.Events.CONTENT_URI);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the milliseconds from now until validTo and counts them down in one-second ticks,
     * writing "D days H:M:S" into eventExpiration. An unparsable end date leaves the text
     * untouched, and an end time already passed shows "Event over." without starting a timer.
     */
    private void startCountdown() {
        String to = event.getValidTo();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date endDate = null;
        Date currDate = null;
        try {
            endDate = dateFormat.parse(to);
            // Now is formatted and parsed back with the same pattern, which drops milliseconds, so
            // both dates have whole-second precision before they are subtracted.
            String currDateStr = dateFormat.format(cal.getTime());
            currDate = dateFormat.parse(currDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            // Without a readable end time there is no countdown to show.
            return;
        }
        AppLog.log(endDate.toString());
        AppLog.log(cal.toString());
        // Example: 90061000 ms remaining is 90061 s, which onTick shows as "1 days 1:1:1", since
        // parts are not zero-padded.
        long diff = endDate.getTime() - currDate.getTime();

        AppLog.log("Starting timer for " + diff);

        if (diff <= 0) {
            AppLog.log("Diff is minus, event over.");
            eventExpiration.setText("Event over.");
            return;
        }

        // Ticks about every 1000 ms with the time left. onFinish replaces the text once the full
        // diff has elapsed.
        countDownTimer = new CountDownTimer(diff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long second = (millisUntilFinished / 1000) % 60;
                long minute = (millisUntilFinished / (1000 * 60)) % 60;
                long hour = (millisUntilFinished / (1000 * 60 * 60)) % 24;

                // Days are not wrapped, so any number of whole days is shown; 1000 * 60 * 60 * 24
                // = 86400000 still fits in an int.
                long day = (millisUntilFinished / (1000 * 60 * 60 * 24) );
                String text = day + " days " + hour + ":" + minute + ":" + second;

                eventExpiration.setText(text);
            }

            @Override
            public void onFinish() {
                eventExpiration.setText("Event over.");
            }
        };

        // onPause cancels this timer, and the next onResume builds a new one from the current
        // clock, so the count is recomputed rather than continued.
        countDownTimer.start();
    }

    private void cancelCountdown() {
        // The null check covers a pause before any timer was started, or when the event had
        // already ended.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }


    @Override
    protected void updateHeaderOnScroll(final int scrollY, final boolean animated) {
        super.updateHeaderOnScroll(scrollY, animated);

        // With FillGap2BaseActivity's formula the translation is headerHeight - headerBar height -
        // scrollY, so this branch runs only when scrollY is at most minus the header bar height.
        float translation = calculateHeaderTranslation(scrollY);
        if (translation >= headerHeight) {
            final int currentOffset = scrollY / 2;
            ViewGroup.LayoutParams layoutParams = titleHeader.getLayoutParams();
            // Applies the change in half the scroll, not the whole offset. Example: headerOffset
            // -5 and scrollY -20 give currentOffset -10, so the height grows by 5.
            layoutParams.height -= (currentOffset - headerOffset);
            titleHeader.setLayoutParams(layoutParams);
            headerOffset = currentOffset;
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_detail_scroll;
    }

    @Override
    protected Scrollable initScrollable() {
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        // The base class implements ObservableScrollViewCallbacks, so scroll changes reach
        // onScrollChanged and then updateHeaderOnScroll. The returned view is stored by the base
        // onCreate as scrollable.
        scrollView.setScrollViewCallbacks(this);
        return scrollView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Events detail view button to navigate to HomeFragmentContainerActivity which displays events for one business
            case R.id.btnMoreEventsFromThisBusiness: {
                Intent intent = new Intent(getApplicationContext(), HomeFragmentContainerActivity.class);
                AppLog.log("BusinessID for event: " + event.getBusinesId());
                intent.putExtra("homeKey", "events_for_one_business");
                intent.putExtra("business_id", event.getBusinesId());
                intent.putExtra("business_name", event.getBusinessName());
                startActivity(intent);
                break;
            }

            case R.id.ibPhone:
                phoneDialog.show();
                break;

            case R.id.ibCalendar: { //Setup the add to calendar
                // calendarIntent comes from prepareCalendarIntent in onCreate; dates that did not
                // parse left none, so nothing opens.
                if (calendarIntent == null) {
                    break;
                }
                startActivity(calendarIntent);

                //Track the add to calendar click
                JSONObject props = null;
                try {
                    props = new JSONObject();
                    props.put("events_name", event.getName());
                    props.put("business_id", event.getBusinesId());
                    props.put("business_name", event.getBusinessName());
                } catch (JSONException e) {
                    throw new RuntimeException("Cannot write Events Add to Calendar restaurant as a super property");
                }
                YellowApplication.mixpanel.track("Get Events Add to Calendar button clicked", props);
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, injects all view fields and sets up the toolbar
        // and scroll listener, so the view fields used below are already bound.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The cover image path is concatenated directly onto this base URL.
        String baseUrl = SharedPreferencesHelper.getString("base_url", "http://backend.example");

        //Retrieve the event passed in
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing below runs: the views keep their layout defaults and event stays
        // null.
        if (bundle != null) {
            event = bundle.getParcelable ("eventsDTO");

            final String eventsName = event.getName();
            final String businessName = event.getBusinessName();
            // Overwrites the activity title that the base onCreate wrote into tvEventName.
            eventName.setText(eventsName);
            this.businessName.setText(businessName);

            // Null or empty business names fall back to a generic label in the button text.
            final String bName = ((businessName == null) || (businessName.isEmpty()))?
                    "this restaurant" : businessName;

            String imageFullPath = baseUrl + event.getCoverImage();
            imageLoader.displayImage(imageFullPath, headerImage);

            //Show the more events button only for events that occur more than once
            int occurrences = event.getOccurence();
            moreEventsButton.setText("More Events from " + bName);
            if (occurrences > 1) {
                moreEventsButton.setVisibility(View.VISIBLE);
                moreEventsButton.setOnClickListener(this);
            } else {
                moreEventsButton.setVisibility(View.GONE);
            }

            String description = event.getDescription();
            // The parent container is hidden or shown, so the whole description section disappears
            // with the text.
            if ((description != null) && (!description.isEmpty())) {
                AppLog.log("Setting description to visible.");
                eventDescription.setText(description);
                ((View) eventDescription.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) eventDescription.getParent()).setVisibility(View.GONE);
            }

            // A null or empty result disables the phone button without a listener, leaving
            // phoneDialog null.
            String[] phones = Utility.splitCommaList(event.getPhone());
            if ((phones != null) && (phones.length > 0)) {
                phoneDialog = createPhoneDialog(phones);
                phoneButton.setEnabled(true);
                phoneButton.setOnClickListener(this);
            } else {
                phoneButton.setEnabled(false);
            }

            // The calendar listener is always attached; onClick checks calendarIntent for null
            // before using it.
            calendarButton.setOnClickListener(this);
            prepareCalendarIntent();

            // Opens the cover image full screen as a one-element image array; nothing happens when
            // the event has no cover image path.
            titleHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String imageHeaderPath = event.getCoverImage();
                    if (imageHeaderPath != null) {
                        Intent intent = new Intent(EventDetailScrollActivity.this, ImagePagerFullScreenActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putStringArray("com.nostra13.example.universalimageloader.IMAGES", new String[]{imageHeaderPath});
                        bundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            String featureList = event.getFeatures();
            // Same show-or-hide-the-parent handling as the description.
            if ((featureList != null) && (!featureList.isEmpty())) {
                eventFeatures.setText(featureList);
                ((View) eventFeatures.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) eventFeatures.getParent()).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the countdown from the current clock on every resume.
        startCountdown();

        try {
            JSONObject props = new JSONObject();
            // Registered again on each resume with the current hours-since-epoch value.
            props.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.mixpanel.registerSuperProperties(props);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }

        try {
            JSONObject props = new JSONObject();
            props.put("hour of the day", Utility.getCurrentHour());
            props.put("view", getClass().getSimpleName());
            // Each resume is tracked with the current hour and this class's simple name.
            YellowApplication.mixpanel.track("App Resumed", props);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }

        YellowApplication.mixpanel.getPeople().showSurveyIfAvailable(this);
        YellowApplication.mixpanel.getPeople().showNotificationIfAvailable(this);
    }

}
