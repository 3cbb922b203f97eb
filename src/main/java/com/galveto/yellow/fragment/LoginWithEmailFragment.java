/*
 * Runs one e-mail form in three states: login, sign-up and password reset. The state decides which
 * fields and buttons applyState shows and which option name a button click sends. The listener,
 * either given through newInstance or taken from the host activity, reacts to that name, reads the
 * form through the getters and drives the form back through showError, showResetForm,
 * showLoginForm and the like. Every public method checks for missing views, so calls made before
 * onViewCreated, or after the views are gone, are safe no-ops; a state set early is applied once
 * the views exist.
 */
package com.galveto.yellow.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galveto.yellow.R;

/**
 * The e-mail form: log in, sign up with first and last name, or reset the password with a token
 * sent by e-mail. It reports the chosen action by name to a listener, which reads the entered
 * values through the getters and answers with showError, showResetForm and the like.
 */
public class LoginWithEmailFragment extends Fragment implements View.OnClickListener {

    /**
     * Only these three values are ever assigned to state. Both onClick and applyState branch on
     * them.
     */
    private static final int STATE_LOGIN = 0;
    private static final int STATE_SIGNUP = 1;
    private static final int STATE_RESET = 2;

    private FragmentInteractionListener interactionListener;
    /**
     * A new fragment starts in the login state until a show* method changes it.
     */
    private int state = STATE_LOGIN;

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText tokenEdit;
    private EditText passwordEdit;
    private TextView statusText;
    private Button submitButton;
    private Button requestTokenButton;
    private Button signupButton;

    /**
     * The listener set here is not kept when the framework recreates the fragment; onAttach then
     * falls back to the activity.
     */
    public static LoginWithEmailFragment newInstance(FragmentInteractionListener interactionListener) {
        LoginWithEmailFragment f = new LoginWithEmailFragment();
        f.setInteractionListener(interactionListener);
        return f;
    }

    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public LoginWithEmailFragment() {

    }

    public interface FragmentInteractionListener {
        /**
         * optionName is one of "Login", "Signup", "Registration", "Request Token",
         * "Reset Password" or "Request Another Token", matching the button that was clicked.
         */
        public void onLoginOptionSelected(String optionName, View optionButton);
    }

    public void setInteractionListener(FragmentInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener given through newInstance takes precedence; otherwise the activity must
        // implement the interface, or this cast throws.
        if (interactionListener == null) {
            // Runs only when no listener was given, for example after the framework recreates the
            // fragment with the empty constructor.
            interactionListener = (FragmentInteractionListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_with_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firstNameEdit = (EditText) view.findViewById(R.id.editTextFirstName);
        lastNameEdit = (EditText) view.findViewById(R.id.editTextLastName);
        emailEdit = (EditText) view.findViewById(R.id.editTextEmail);
        tokenEdit = (EditText) view.findViewById(R.id.editTextToken);
        passwordEdit = (EditText) view.findViewById(R.id.editTextPassword);
        statusText = (TextView) view.findViewById(R.id.textViewStatus);
        submitButton = (Button) view.findViewById(R.id.buttonSubmit);
        requestTokenButton = (Button) view.findViewById(R.id.buttonRequestToken);
        signupButton = (Button) view.findViewById(R.id.buttonSignup);

        submitButton.setOnClickListener(this);
        requestTokenButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);

        // The status line starts hidden. Only showError, or setProgressVisibility(View.VISIBLE),
        // brings it back.
        statusText.setVisibility(View.GONE);
        // Applies a state that was chosen before the views existed, such as the showSignupForm
        // call the host makes in its onCreate.
        applyState();
    }

    @Override
    public void onClick(View v) {
        // Stays null for a view id not listed below, and then nothing is reported.
        String option = null;
        switch (v.getId()) {
            case R.id.buttonSubmit:
                // The submit button's meaning follows the state. In sign-up it sends
                // "Registration", in reset "Reset Password", and otherwise "Login".
                if (state == STATE_SIGNUP) {
                    option = "Registration";
                } else if (state == STATE_RESET) {
                    option = "Reset Password";
                } else {
                    option = "Login";
                }
                break;
            case R.id.buttonRequestToken:
                // In the reset state this button asks for another token; in the login state it
                // starts the reset.
                option = (state == STATE_RESET) ? "Request Another Token" : "Request Token";
                break;
            case R.id.buttonSignup:
                option = "Signup";
                break;
        }
        // An error from the previous attempt is cleared before the new one starts.
        setProgressVisibility(View.GONE);
        if (option != null && interactionListener != null) {
            interactionListener.onLoginOptionSelected(option, v);
        }
    }

    public String getEmail() {
        return textOf(emailEdit).trim();
    }

    /**
     * The password as typed; in the reset form it is the new password.
     */
    public String getPassword() {
        // Not trimmed, so leading and trailing spaces are part of the password.
        return textOf(passwordEdit);
    }

    public String getToken() {
        return textOf(tokenEdit).trim();
    }

    public String getFirstName() {
        return textOf(firstNameEdit).trim();
    }

    public String getLastName() {
        return textOf(lastNameEdit).trim();
    }

    /**
     * Writes the message into the status line under the form and shows it.
     */
    public void showError(String message) {
        if (statusText != null) {
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the status line under the form.
     */
    public void setProgressVisibility(int visibility) {
        if (statusText != null) {
            statusText.setVisibility(visibility);
        }
    }

    /**
     * Asks for the token sent by e-mail and a new password; the e-mail stays as entered.
     */
    public void showResetForm() {
        state = STATE_RESET;
        if (passwordEdit != null) {
            // The field now holds the new password, so the one typed for login is cleared rather
            // than kept.
            passwordEdit.setText("");
        }
        applyState();
    }

    public void showLoginForm() {
        state = STATE_LOGIN;
        applyState();
    }

    /**
     * Asks for first and last name along with e-mail and password; its button sends
     * "Registration".
     */
    public void showSignupForm() {
        state = STATE_SIGNUP;
        applyState();
    }

    public void clearFields() {
        // Fields whose views are not bound yet are skipped.
        for (EditText edit : new EditText[]{firstNameEdit, lastNameEdit, emailEdit, tokenEdit, passwordEdit}) {
            if (edit != null) {
                edit.setText("");
            }
        }
        setProgressVisibility(View.GONE);
    }

    /**
     * Back to the login form with no error shown; the fields keep what was typed.
     */
    public void resetState() {
        showLoginForm();
        setProgressVisibility(View.GONE);
    }

    /**
     * Shows the fields and buttons of the current state; does nothing before the views exist.
     */
    private void applyState() {
        // submitButton is bound in onViewCreated together with the other views, so null means none
        // of them exist yet.
        if (submitButton == null) {
            return;
        }
        // Example: in the sign-up state the name fields show, the token field is hidden, the
        // signup and request-token buttons are hidden, and submit reads as "register".
        int nameVisibility = (state == STATE_SIGNUP) ? View.VISIBLE : View.GONE;
        firstNameEdit.setVisibility(nameVisibility);
        lastNameEdit.setVisibility(nameVisibility);
        tokenEdit.setVisibility((state == STATE_RESET) ? View.VISIBLE : View.GONE);
        passwordEdit.setHint((state == STATE_RESET) ? R.string.hint_new_password : R.string.hint_password);
        signupButton.setVisibility((state == STATE_LOGIN) ? View.VISIBLE : View.GONE);
        // This button is hidden only in the sign-up state; login and reset both show it, with
        // different labels.
        requestTokenButton.setVisibility((state == STATE_SIGNUP) ? View.GONE : View.VISIBLE);
        requestTokenButton.setText((state == STATE_RESET) ? R.string.action_request_another_token
                : R.string.action_forgot_password);
        if (state == STATE_SIGNUP) {
            submitButton.setText(R.string.action_register);
        } else if (state == STATE_RESET) {
            submitButton.setText(R.string.action_reset_password);
        } else {
            submitButton.setText(R.string.action_login);
        }
    }

    private static String textOf(EditText edit) {
        // Gives "" before the views exist, so the getters never return null and trim() cannot
        // fail.
        return (edit == null) ? "" : edit.getText().toString();
    }
}
