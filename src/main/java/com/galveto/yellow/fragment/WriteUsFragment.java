/*
 * Help screen with three icons. FAQ opens the web view activity on a fixed help page, while
 * report-issue and feature-request each open an email chooser with a fixed recipient and subject.
 * onCreateView inflates the layout, routes all three clicks to this fragment and sends one
 * screen-view hit to the app tracker.
 */
package com.galveto.yellow.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.YellowApplication.TrackerName;
import com.galveto.yellow.activity.WebviewActivity;

public class WriteUsFragment extends Fragment implements View.OnClickListener{
    private ImageView faqIcon;
    private ImageView reportIcon;
    private ImageView featureIcon;
    @Override
    public void onClick(View v) {
        // Only the three icon ids are handled; any other view id does nothing.
        switch (v.getId()) {
            case R.id.write_us_faq_icon:
                System.out.println("faq");
                Intent faqIntent = new Intent(getActivity(), WebviewActivity.class);
                faqIntent.putExtra("URL", "http://app-help.example/faq.html");
                startActivity(faqIntent);
                break;
            case R.id.write_us_issues_icon:
                System.out.println("report issues");
                // ACTION_SEND with the message/rfc822 type narrows the chooser to apps that accept
                // email, and the body starts empty.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@app-help.example"} );
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Report Issue for YELLOW");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                break;
            case R.id.write_us_features_icon:
                System.out.println("request features");
                // This is the same email setup as the issue report, with only the subject changed.
                final Intent emailIntent2 = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent2.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@app-help.example"} );
                emailIntent2.putExtra(Intent.EXTRA_SUBJECT, "Ideas for YELLOW");
                emailIntent2.putExtra(Intent.EXTRA_TEXT, "");
                emailIntent2.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent2, "Choose an Email client :"));
                break;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_write_us, container, false);
        faqIcon = (ImageView) rootView.findViewById(R.id.write_us_faq_icon);
        reportIcon = (ImageView) rootView.findViewById(R.id.write_us_issues_icon);
        featureIcon = (ImageView) rootView.findViewById(R.id.write_us_features_icon);
        faqIcon.setOnClickListener(this);
        reportIcon.setOnClickListener(this);
        featureIcon.setOnClickListener(this);

        // The screen name is set only for this single hit and then cleared, so later hits on the
        // shared app tracker do not carry it.
        Tracker t = ((YellowApplication)getActivity().getApplication()).getTracker(
            TrackerName.APP_TRACKER);
        t.setScreenName("WriteUs Fragment");
        t.send(new HitBuilders.AppViewBuilder().build());
        t.setScreenName(null);


        return rootView;
    }
}
