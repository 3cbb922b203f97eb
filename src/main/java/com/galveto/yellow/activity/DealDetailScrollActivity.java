/*
 * Shows one deal passed in the launching intent: the header image, names, description and
 * features, plus buttons that appear only when the deal has data for them. onCreate fills the
 * views and prepares the phone dialog and the calendar intent that onClick later uses. onResume
 * starts an expiry countdown that onPause cancels. The coupon button runs GetCouponAsyncTask,
 * which fetches a coupon on a worker thread and writes it into tvDealCoupon, and onDestroy cancels
 * that task. Several actions also send analytics events carrying the deal and business names, and
 * scroll positions from the base class shrink the title header.
 */
package com.galveto.yellow.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.Optional;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.model.dto.DealDTO;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.ui.widget.CircleButton;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailScrollActivity extends FillGap2BaseActivity implements
        View.OnClickListener {

    @InjectView(R.id.image)
    ImageView mHeaderImage;
    @InjectView(R.id.title_header)
    View mTitleHeader;
    @InjectView(R.id.wv_deals_description)
    TextView dealDescription;
    @InjectView(R.id.wv_deals_features)
    TextView dealFeatures;
    @Optional
    @InjectView(R.id.ibPhone)
    CircleButton ibPhone;
    @InjectView(R.id.ibCalendar)
    CircleButton ibCalendar;
    @InjectView(R.id.btn_more_deals_from_this_business)
    Button btnMoreDealsFromThisBusiness;
    @InjectView(R.id.btn_get_deal_coupon)
    Button btnGetDealCoupon;
    @InjectView(R.id.tv_deals_name)
    TextView tvDealsName;
    @InjectView(R.id.tv_business_name)
    TextView tvBusinessName;
    @InjectView(R.id.tv_deal_coupon)
    TextView tvDealCoupon;
    @InjectView(R.id.tv_deal_expiration)
    TextView tvDealExpiration;

    /**
     * Half of the scroll position last applied to the header height; it starts at 0, so the first
     * resize subtracts the full half-scroll.
     */
    private int headerOffset;
    /**
     * Set only in onCreate when extras exist; onClick, startCountdown, addToCalendar and the
     * dialog and header callbacks all read it.
     */
    DealDTO deal;

    /**
     * Supplies the layout the base activity inflates; every required id bound by the injector has
     * to exist in it.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_deal_detail_scrollview;
    }

    private ObservableScrollView scrollView;
    private ImageLoader imageLoader;
    /**
     * Holds the timer from the latest startCountdown so onPause can cancel it; it is not replaced
     * when the deal has already ended.
     */
    private CountDownTimer countDownTimer;
    /**
     * Built in onCreate only when the deal lists at least one phone number, which is also the only
     * case in which ibPhone gets a click listener.
     */
    private AlertDialog phoneDialog;
    /**
     * Left unset when either validity date fails to parse; onClick checks it before launching.
     */
    private Intent calendarIntent;
    /**
     * Kept so onDestroy can cancel a coupon request that is still running.
     */
    private GetCouponAsyncTask couponTask;

    /**
     * Builds a list dialog with one row per number; picking a row dials that number straight away
     * and sends an analytics event naming the number chosen.
     */
    private AlertDialog createPhoneDialog(final String[] phones) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_phone_number_list,
                null);
        builder.setCustomTitle(dialogView);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item);
        // Rows keep the order of the phones array, so the index passed to onClick maps straight
        // back to a number.
        adapter.addAll(phones);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String num = adapter.getItem(whichButton);
                // ACTION_CALL places the call with no confirmation screen, which needs the
                // CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + num));
                startActivity(callIntent);
                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("deal_name", deal.getDealsName());
                    json.put("business_id", deal.getBusinesId());
                    json.put("business_name", deal.getBusinessName());
                    json.put("business_number", num);
                } catch (JSONException e) {
                    // A JSON failure here ends the handler after the call has already been
                    // started, so no event is sent for it.
                    throw new RuntimeException(
                            "Cannot write Deal Call restaurant as a super property");
                }
                YellowApplication.analytics.track(
                        "Get Deal Call button clicked",
                        json);
            }
        });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Requests a coupon for one deal and user: onPreExecute shows a progress dialog on the UI
     * thread, doInBackground makes the network call, and onPostExecute closes the dialog and shows
     * either the coupon or the server's message.
     */
    public class GetCouponAsyncTask extends AsyncTask<String, Void, JSONObject> {
        ProgressDialog progressDialog;
        final DealDetailScrollActivity activity;

        /**
         * The activity supplies the context for the token fetch, the progress dialog and the
         * toast.
         */
        public GetCouponAsyncTask(DealDetailScrollActivity activity) {
            this.activity = activity;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Expects params in the order deal id, user id, matching the execute call in onClick.
            String dealsId = params[0];
            String userId = params[1];
            AppLog.log("COUPON params: dealId: " + dealsId + " userid: " + userId);

            // The auth token is fetched here on the worker thread, right before the request that
            // sends it.
            String authToken = SyncUtils.fetchAuthToken(activity);
            UserFunctions userFunction = new UserFunctions();
            try {
                return userFunction.getDealCoupon(dealsId, userId, authToken);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An I/O or JSON failure returns null, and that null is what onPostExecute receives.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The dialog is dismissed before the response is read, so it closes whatever the
            // response holds.
            progressDialog.dismiss();
            try {

                // Only a status of exactly "success" takes this branch; a missing status or any
                // other value goes to the toast. A null response throws here and ends up in the
                // catch below.
                if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {

                    String message = null;
                    if (jsonObject.has("message")) {
                        message = jsonObject
                                .getString("message");
                    }

                    String data = null;
                    if (jsonObject.has("data")) {
                        data = jsonObject.getString("data");
                    }
                    // getString returns the data value as text, so it is parsed again to reach its
                    // fields; for example data {"coupon":"X1"} shows "Your Coupon: X1".
                    JSONObject dataObject = new JSONObject(data);

                    String coupon = null;
                    if (dataObject.has("coupon")) {
                        coupon = dataObject.getString("coupon");
                    }

                    // Without a coupon field the text view keeps whatever it showed before.
                    if (coupon != null) {
                        tvDealCoupon.setText("Your Coupon: " + coupon);
                    }

                } else {
                    String message = null;
                    if (jsonObject.has("message")) {
                        message = jsonObject
                                .getString("message");
                    }
                    // Shows the server's message; message is null when the response carries none.
                    Toast.makeText(activity.getApplicationContext(),
                            message, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                // Any failure while reading the response, including a missing or unparsable data
                // field, is only printed and the screen is left as it was.
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog before sending http request
            progressDialog = new ProgressDialog(
                    activity);
            progressDialog.setMessage("Getting coupon...");
            progressDialog.show();
        }

    }

    /**
     * Dispatches by view id for each view registered with this listener; the phone, coupon and
     * more-deals buttons are registered only when onCreate found data for them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibCalendar:
                // Dates that did not parse left no calendar intent, so nothing opens.
                if (calendarIntent == null) {
                    break;
                }
                startActivity(calendarIntent);

                JSONObject json;
                try {
                    json = new JSONObject();
                    json.put("deal_name", deal.getDealsName());
                    json.put("business_id", deal.getBusinesId());
                    json.put("business_name", deal.getBusinessName());
                } catch (JSONException e) {
                    throw new RuntimeException(
                            "Cannot write Deal Add to Calendar restaurant as a super property");
                }
                // The event is sent only after the calendar app has been launched.
                YellowApplication.analytics.track("Get Deal Add to Calendar button clicked",
                        json);

                break;

            case R.id.ibPhone:
                // phoneDialog exists here, because ibPhone gets this listener only when the dialog
                // was built.
                phoneDialog.show();

                break;
            case R.id.btn_more_deals_from_this_business:

                // Reopens the home container in a mode listing deals for this deal's business,
                // identified by the id and name extras.
                Intent intent = new Intent(getApplicationContext(),
                        HomeFragmentContainerActivity.class);
                intent.putExtra("homeKey", "discounts_for_one_business");

                intent.putExtra("business_id",
                        deal.getBusinesId());
                intent.putExtra("business_name",
                        deal.getBusinessName());

                startActivity(intent);

                break;
            case R.id.btn_get_deal_coupon:
                // The coupon request runs only with a network connection; otherwise a notice
                // screen is opened instead.
                if (Utility.isNetworkConnected(getApplicationContext())) {
                    String userId = SharedPreferencesManager
                            .getUserId();
                    String dealsId = String.valueOf(deal
                            .getId());
                    // A new task is made per click, because an AsyncTask instance can be executed
                    // only once; couponTask then points at the latest one.
                    couponTask = new GetCouponAsyncTask(this);
                    // Argument order must match doInBackground: deal id first, user id second.
                    couponTask.execute(dealsId, userId);

                    JSONObject couponJson;
                    try {
                        couponJson = new JSONObject();
                        couponJson.put("deal_id", dealsId);
                        couponJson.put("deal_name", deal.getDealsName());
                        couponJson.put("business_id", deal.getBusinesId());
                        couponJson.put("business_name", deal.getBusinessName());
                    } catch (JSONException e) {
                        throw new RuntimeException(
                                "Cannot write Get Deal Coupon restaurant as a super property");
                    }
                    // The click is tracked when the request starts, before the coupon result is
                    // known.
                    YellowApplication.analytics.track("Get Deal Coupon button clicked",
                            couponJson);

                } else {
                    Intent noticeintent = new Intent();
                    // NoticeDisplayerActivity is told what to show through the noticeType extra,
                    // here the no-connectivity text.
                    noticeintent.putExtra("noticeType", getResources()
                            .getString(R.string.no_network_connectivity));
                    noticeintent.setClass(getApplicationContext(),
                            NoticeDisplayerActivity.class);
                    startActivity(noticeintent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares, but does not launch, an insert-event intent that spans the deal's validity period;
     * onClick starts it. Both dates must match yyyy-MM-dd HH:mm:ss and are read in the device's
     * default time zone.
     */
    private void addToCalendar() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dateStart = df.parse(deal.getValidFrom());
            Date dateEnd = df.parse(deal.getValidTo());

            // Epoch milliseconds, the unit that the calendar begin and end time extras take.
            long startTime = dateStart.getTime();
            long endTime = dateEnd.getTime();

            calendarIntent = new Intent(Intent.ACTION_INSERT);
            calendarIntent.setType("vnd.android.cursor.item/event");
            calendarIntent.putExtra(CalendarContract.Events.TITLE,
                    deal.getDealsName());
            calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                    deal.getBusinessName());
            calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION,
                    deal.getDealsDescription());

            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    startTime);
            calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                    endTime);
            // The event is added as private and marks the user busy for its whole span.
            calendarIntent.putExtra(CalendarContract.Events.ACCESS_LEVEL,
                    CalendarContract.Events.ACCESS_PRIVATE);
            calendarIntent.putExtra(
                    CalendarContract.Events.AVAILABILITY,
                    CalendarContract.Events.AVAILABILITY_BUSY);
            calendarIntent.setData(CalendarContract.Events.CONTENT_URI);

        } catch (ParseException e) {
            // On a parse failure calendarIntent keeps its earlier value, which is null on the
            // first call.
            e.printStackTrace();
        }

    }

    /**
     * Does nothing before the first timer has been created.
     */
    private void cancelCountdown() {

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Works out the time left until the deal's validTo and either shows "Deal over." or starts a
     * one-second countdown that rewrites tvDealExpiration.
     */
    private void startCountdown() {
        String dealEndString = deal.getValidTo();

        Date dealEndTime = null;
        Date currentTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            dealEndTime = sdf.parse(dealEndString);

            // Formatting and then reparsing the current time drops its milliseconds, so both ends
            // are whole seconds read the same way.
            String sdfCurrentTimeString = sdf.format(cal.getTime());
            currentTime = sdf.parse(sdfCurrentTimeString);

        } catch (ParseException e) {
            e.printStackTrace();
            // Without a readable end time there is no countdown to show.
            return;
        }

        AppLog.log(dealEndTime.toString());
        AppLog.log(cal.toString());

        // For example, an end 1 day, 1 hour, 1 minute and 1 second away gives 90061000 ms.
        long milisRemaining = dealEndTime.getTime() - currentTime.getTime();
        if (milisRemaining <= 0) {
            tvDealExpiration.setText("Deal over.");
        } else {
            AppLog.log("Starting timer for " + milisRemaining);
            // Ticks every 1000 ms; a new timer is made on each onResume and onPause cancels the
            // previous one, so one runs while the screen is in front.
            countDownTimer = new CountDownTimer(milisRemaining, 1000) {

                @Override
                public void onTick(long milis) {

                    String remainingTimeString;
                    // Splits the remaining ms into whole days plus leftover hours, minutes and
                    // seconds; 90061000 ms gives "1 days 1:1:1", with no zero padding.
                    long second = (milis / 1000) % 60;
                    long minute = (milis / (1000 * 60)) % 60;
                    long hour = (milis / (1000 * 60 * 60)) % 24;
                    long day = (milis / (1000 * 60 * 60 * 24));

                    remainingTimeString = day + " days " + hour + ":" + minute
                            + ":" + second;

                    AppLog.log(remainingTimeString);

                    tvDealExpiration.setText(remainingTimeString);

                }

                @Override
                public void onFinish() {
                    // Reached when the countdown runs out while the screen is resumed, unlike
                    // "Deal over.", which is shown when the deal had already ended at resume time.
                    tvDealExpiration.setText("Deal expired.");

                }

            }.start();

        }
    }

    /**
     * Fills the views from the DealDTO parcelable under "dealsDTO"; with no extras at all the
     * views stay as inflated and deal stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent status bar on KitKat and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Cover image paths are appended to the stored base URL, which falls back to the given
            // default when none is saved.
            String baseUrl = SharedPreferencesHelper.getString(
                    "base_url", "http://admin.directory.example");
            deal = extras.getParcelable("dealsDTO");

            tvDealsName.setText(deal.getDealsName());

            String imageUrl = baseUrl + deal.getCoverImage();

            imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imageUrl, mHeaderImage);

            String businessName = deal.getBusinessName();
            tvBusinessName.setText(businessName);

            dealDescription.setText(deal.getDealsDescription());

            int occurence = deal.getOccurence();
            // Falls back to generic wording when the business name is null or empty, giving "More
            // deals from this restaurant".
            String shownbusinessName = "this restaurant";
            if (businessName != null && !businessName.isEmpty()) {
                shownbusinessName = businessName;
            }
            btnMoreDealsFromThisBusiness.setText("More deals from "
                    + shownbusinessName);
            // The button is shown only when getOccurence is above 1; at 1 or less it is removed
            // from the layout with GONE.
            if (occurence > 1) {
                btnMoreDealsFromThisBusiness.setVisibility(View.VISIBLE);
                btnMoreDealsFromThisBusiness.setOnClickListener(this);
            } else {
                btnMoreDealsFromThisBusiness.setVisibility(View.GONE);
            }

            String voucher = deal.getVoucher();
            // Only the text "1", in any case, enables the voucher; null or any other value hides
            // both the button and the coupon text.
            if (voucher != null && voucher.equalsIgnoreCase("1")) {
                btnGetDealCoupon.setVisibility(View.VISIBLE);
                btnGetDealCoupon.setOnClickListener(this);
                tvDealCoupon.setVisibility(View.VISIBLE);
            } else {
                btnGetDealCoupon.setVisibility(View.GONE);
                tvDealCoupon.setVisibility(View.GONE);
            }

            // splitCommaList turns the comma-separated phone field into the numbers offered in the
            // dialog.
            String[] phones = Utility.splitCommaList(deal.getPhone());

            // Show phone button as enabled if the phone number is non-null and
            // non-empty
            if (phones != null && phones.length > 0) {
                phoneDialog = createPhoneDialog(phones);
                ibPhone.setEnabled(true);
                ibPhone.setOnClickListener(this);
            } else {
                // The button is disabled rather than hidden, so it stays on screen with no
                // listener when there is no number.
                ibPhone.setEnabled(false);
            }

            String featureStr = deal.getDealsFeatures();
            // The parent view is toggled rather than the text view alone, so everything in that
            // container hides with the features.
            if (featureStr == null || featureStr.isEmpty()) {
                ((View) dealFeatures.getParent())
                        .setVisibility(View.GONE);
            } else {

                dealFeatures.setText(featureStr);

                ((View) dealFeatures.getParent())
                        .setVisibility(View.VISIBLE);
            }

            ibCalendar.setOnClickListener(this);
            // Builds calendarIntent now, so the calendar click only has to launch it.
            addToCalendar();

            // Tapping the header opens the cover image full screen, passed as a one-item array at
            // position 0; nothing happens when there is no cover image.
            mTitleHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String coverimage = deal.getCoverImage();
                    if (coverimage != null) {
                        Intent intent = new Intent(DealDetailScrollActivity.this,
                                ImagePagerFullScreenActivity.class);
                        Bundle intentBundle = new Bundle();
                        intentBundle.putStringArray("com.nostra13.example.universalimageloader.IMAGES",
                                new String[]{coverimage});
                        intentBundle.putInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
                        intent.putExtras(intentBundle);

                        startActivity(intent);

                    }
                }
            });

        }

    }

    @Override
    protected void onPause() {
        // Stopping the timer here keeps it from rewriting the text while the screen is not in
        // front; onResume starts a fresh one.
        super.onPause();
        cancelCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown is recomputed from the current time on each resume, so the shown value
        // catches up after time spent paused.
        startCountdown();

        JSONObject json;
        try {
            json = new JSONObject();
            // The hour count since the epoch is registered again on every resume, replacing the
            // value set on the previous one.
            json.put("first viewed on", Utility.getHoursSinceEpoch());
            YellowApplication.analytics.registerSuperProperties(json);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour first viewed as JSON");
        }

        JSONObject json2;
        try {
            json2 = new JSONObject();
            json2.put("hour of the day", Utility.getCurrentHour());
            json2.put("view", getClass().getSimpleName());
            // Each resume sends an event with the current hour and this class's simple name.
            YellowApplication.analytics.track(
                    "App Resumed",
                    json2);
        } catch (JSONException e) {
            throw new RuntimeException("Could not encode hour of the day in JSON");
        }

        // Lets the analytics library show any pending survey or in-app notification over this
        // screen.
        YellowApplication.analytics.getPeople().showSurveyIfAvailable(this);
        YellowApplication.analytics.getPeople().showNotificationIfAvailable(this);
    }

    /**
     * A coupon request still running belongs to this screen's dialog and views, which go with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utility.cancelTask(couponTask);
    }

    /**
     * This is called any time new scroll position is available,
     */
    @Override
    protected void updateHeaderOnScroll(int scrollY, boolean animated) {
        // The base class applies its own header movement before this class resizes the title
        // header.
        super.updateHeaderOnScroll(scrollY, animated);

        float translation = calculateHeaderTranslation(scrollY);

        // Resizing happens only while the computed translation is at or above the threshold.
        // headerOffset keeps the last applied value, so each step is a delta.
        if (translation >= headerHeight) {
            // Half the scroll distance: scrollY 400 gives 200, and with headerOffset 0 the height
            // drops by 200; a later scrollY 500 gives 250 and drops it by 50 more.
            int currentOffset = scrollY / 2;
            ViewGroup.LayoutParams headerParams = mTitleHeader
                    .getLayoutParams();
            headerParams.height -= currentOffset - headerOffset;
            mTitleHeader.setLayoutParams(headerParams);

            headerOffset = currentOffset;
        }

    }

    /**
     * The scroll view reports its scroll positions back to this activity, which drives
     * updateHeaderOnScroll.
     */
    @Override
    protected Scrollable initScrollable() {
        // The cast expects R.id.scroll_view to be an ObservableScrollView in this layout.
        scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        // Registering this activity as the callback is what routes scroll positions into the base
        // class and on to updateHeaderOnScroll.
        scrollView.setScrollViewCallbacks(this);
        return scrollView;
    }
}
