/*
 * Presents login choices and reports the chosen one to a FragmentInteractionListener, passing an
 * option name and the clicked view. The listener comes from newInstance or, failing that, from the
 * host activity in onAttach. onViewCreated finds the buttons, wires them to this fragment's
 * onClick and gives the link text a movement method that opens a tapped link in WebviewActivity.
 * enableButtons and disableButtons switch whether the two buttons accept clicks.
 */
package com.galveto.yellow.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.activity.WebviewActivity;
import com.galveto.yellow.ui.CustomizableLinkMovementMethod;

public class LoginSelectionFragment extends Fragment implements View.OnClickListener {

    private FragmentInteractionListener interactionListener;
    private TextView linkText;
    private View facebookButton;
    private View emailButton;

    public static LoginSelectionFragment newInstance(FragmentInteractionListener interactionListener) {
        LoginSelectionFragment f = new LoginSelectionFragment();
        f.setInteractionListener(interactionListener);
        return f;
    }

    /**
     * The framework recreates fragments through this no-argument constructor. A listener given to
     * newInstance is held only in a field and is lost then, which is why onAttach falls back to
     * the activity.
     */
    public LoginSelectionFragment() {

    }

    public interface FragmentInteractionListener {
        public void onLoginOptionSelected(String optionName, View optionButton);
    }

    /**
     * Call only after onViewCreated has found the buttons; before that both fields are null.
     */
    public void enableButtons() {
        emailButton.setClickable(true);
        facebookButton.setClickable(true);
    }

    public void disableButtons() {
        emailButton.setClickable(false);
        facebookButton.setClickable(false);
    }

    public void setInteractionListener(FragmentInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (interactionListener == null) {
            // If the host activity does not implement FragmentInteractionListener, this cast
            // throws ClassCastException.
            interactionListener = (FragmentInteractionListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFacebook:

                if (interactionListener != null) {
                    interactionListener.onLoginOptionSelected("Facebook", v);
                }

                // Tracked whether or not a listener is set; the static mixpanel field of
                // YellowApplication has to be set up before any click arrives.
                YellowApplication.mixpanel.track("LOGIN WITH FACEBOOK button clicked", null);
                break;
            case R.id.buttonLogin:

                if (interactionListener != null) {
                    interactionListener.onLoginOptionSelected("Email", v);
                }

                YellowApplication.mixpanel.track("LOGIN WITH EMAIL button clicked", null);
                break;
            case R.id.textViewLink:

                if (interactionListener != null) {
                    interactionListener.onLoginOptionSelected("Link", v);
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_login_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        facebookButton = view.findViewById(R.id.buttonFacebook);
        emailButton = view.findViewById(R.id.buttonLogin);
        linkText = (TextView) view.findViewById(R.id.textViewLink);

        linkText.setLinkTextColor(getResources().getColor(R.color.yellow_link));
        CustomizableLinkMovementMethod customizableLinkMovementMethod = new CustomizableLinkMovementMethod();
        // The tapped link's URL goes to WebviewActivity as the URL extra, in place of the default
        // link handling.
        customizableLinkMovementMethod.setOnLinkClickedListener(new CustomizableLinkMovementMethod.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String url) {
                Intent launchWebView = new Intent(getActivity(), WebviewActivity.class);
                launchWebView.putExtra("URL", url);
                getActivity().startActivity(launchWebView);
            }
        });

        linkText.setMovementMethod(customizableLinkMovementMethod);
        facebookButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
    }

}
