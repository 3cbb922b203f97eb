/*
 * Shows a screen with two image buttons, handled by one onClick switch on the view id. The rate
 * button opens the app's store details page through an ACTION_VIEW intent on a market: URI. The
 * other button shares a fixed plain-text message with ACTION_SEND. onCreateView inflates the
 * layout, wires both buttons to this fragment and reports one screen view to the application's
 * analytics tracker.
 */
package com.galveto.yellow.fragment;

import android.content.Intent;
import android.net.Uri;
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

public class ILoveYellowFragment extends Fragment implements View.OnClickListener {

    private ImageView rateButton;
    private ImageView facebookButton;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imageViewRate:

                System.out.println("rate");

                Intent goMarket = new Intent(Intent.ACTION_VIEW);
                goMarket.setData(Uri.parse("market://details?id=com.galveto.yellow"));
                getActivity().startActivity(goMarket);
                break;
            case R.id.imageViewFacebook:


                System.out.println("fb");

                // No package is set, so the system offers any app that accepts text/plain,
                // whatever the button's id suggests.
                Intent facebook = new Intent();
                facebook.setAction(Intent.ACTION_SEND);
                String message = "Restaurants, discounts, events in KTM. Loved new search service app #cityFinder by @cityFinder. Give it a try: http://cityfinder.example";

                facebook.putExtra(Intent.EXTRA_TEXT, message);

                facebook.setType("text/plain");

                startActivity(facebook);

                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_i_love_yellow, container, false);

        rateButton = (ImageView) v.findViewById(R.id.imageViewRate);
        facebookButton = (ImageView) v.findViewById(R.id.imageViewFacebook);

        rateButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);

        YellowApplication application = (YellowApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker(YellowApplication.TrackerName.APP_TRACKER);
        // The screen name is set only for this hit and then cleared, so later hits through the
        // tracker do not carry it.
        mTracker.setScreenName("ILoveYellow Fragment");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        mTracker.setScreenName(null);

        return v;
    }
}
