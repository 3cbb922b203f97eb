/*
 * Edits a user's profile on the pages of a ViewFlipper. The host gives the UserDTO through
 * setUser, and showUser copies it into the fields whenever both the user and the views exist. Next
 * steps forward one page at a time; on the last page it writes the fields back into that same
 * object and passes it to the listener. The host then calls showProgress, optionally a show*Error
 * method, and finally onSubmitSuccess or onSubmitFailed. nextPressed and errorShown carry the
 * submit's state between those calls.
 */
package com.galveto.yellow.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galveto.yellow.R;
import com.galveto.yellow.model.dto.UserDTO;

/**
 * The profile form, one page at a time: first, last and user name; e-mail, phone and gender; the
 * text about the user. Next steps through the pages and the last page's button hands the edited
 * user to the OnSubmitClickedListener. The host reports the outcome through onSubmitSuccess,
 * onSubmitFailed and the show*Error methods.
 */
public class ProfileEditorFragment extends Fragment implements View.OnClickListener {

    /**
     * May be null. A tap on the last page then does nothing.
     */
    private OnSubmitClickedListener onSubmitClickedListener;
    /**
     * The same object is filled by readUser and handed to the listener, so the host sees the edits
     * in the user it passed in.
     */
    private UserDTO user;
    /**
     * True from showProgress until the outcome is reported, while the host ignores Back.
     */
    private boolean nextPressed;
    /**
     * Set by the show*Error methods, so onSubmitFailed keeps their message.
     */
    private boolean errorShown;

    private ViewFlipper pages;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText userNameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private RadioGroup genderGroup;
    private EditText aboutEdit;
    private TextView errorText;
    private ProgressBar progressBar;
    private Button nextButton;

    public interface OnSubmitClickedListener {
        void onSubmitClicked(UserDTO user, View view);
    }

    public void setOnSubmitClickedListener(OnSubmitClickedListener onSubmitClickedListener) {
        this.onSubmitClickedListener = onSubmitClickedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pages = (ViewFlipper) view.findViewById(R.id.profile_editor_pages);
        firstNameEdit = (EditText) view.findViewById(R.id.etFirstName);
        lastNameEdit = (EditText) view.findViewById(R.id.etLastName);
        userNameEdit = (EditText) view.findViewById(R.id.etUserName);
        emailEdit = (EditText) view.findViewById(R.id.etEmail);
        phoneEdit = (EditText) view.findViewById(R.id.etPhone);
        genderGroup = (RadioGroup) view.findViewById(R.id.rgGender);
        aboutEdit = (EditText) view.findViewById(R.id.etAbout);
        errorText = (TextView) view.findViewById(R.id.tvProfileEditorError);
        progressBar = (ProgressBar) view.findViewById(R.id.pbProfileEditor);
        nextButton = (Button) view.findViewById(R.id.btnProfileEditorNext);
        nextButton.setOnClickListener(this);

        // Shows a user given through setUser before the views existed, and sets the first page's
        // button label.
        showUser();
        updateNextButton();
    }

    /**
     * Fills the form with the user's details. The same object is edited and handed back on
     * submit, so what the form does not show (id, city) goes along unchanged; a null user starts
     * an empty form.
     */
    public void setUser(UserDTO user) {
        this.user = user;
        showUser();
    }

    public boolean isNextPressed() {
        return nextPressed;
    }

    public int getCurrentPosition() {
        // Reports 0 before the views exist, so showPreviousPage does nothing then.
        return (pages == null) ? 0 : pages.getDisplayedChild();
    }

    public void showPreviousPage() {
        // Does nothing on the first page, so the host can fall back to its own Back handling
        // there.
        if (getCurrentPosition() > 0) {
            pages.setDisplayedChild(getCurrentPosition() - 1);
            updateNextButton();
        }
    }

    @Override
    public void onClick(View v) {
        hideError();
        // Example: with three pages, taps on pages 0 and 1 move forward, and a tap on page 2
        // submits.
        if (getCurrentPosition() < pages.getChildCount() - 1) {
            pages.setDisplayedChild(getCurrentPosition() + 1);
            updateNextButton();
        } else if (onSubmitClickedListener != null) {
            // The listener gets the edited user together with the clicked button.
            onSubmitClickedListener.onSubmitClicked(readUser(), v);
        }
    }

    /**
     * The submit is under way: Back is ignored and the button is off until the outcome comes.
     */
    public void showProgress() {
        nextPressed = true;
        // Clears a flag left by an earlier submit, so it cannot suppress this submit's general
        // error.
        errorShown = false;
        hideError();
        progressBar.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
    }

    public void onSubmitSuccess() {
        endSubmit();
    }

    /**
     * Ends the submit; unless a more precise error was shown just before, a general one is shown.
     */
    public void onSubmitFailed() {
        endSubmit();
        // A show*Error call made before this one keeps its specific message; otherwise the general
        // failure text is shown.
        if (!errorShown) {
            showError(R.string.profile_error_failed);
        }
        // Reset here so the next failure starts without a specific error.
        errorShown = false;
    }

    public void showBadRequestError() {
        showError(R.string.profile_error_bad_request);
        // This must come before onSubmitFailed; called afterwards, the flag stays set until the
        // next showProgress.
        errorShown = true;
    }

    public void showUnauthorizedError() {
        showError(R.string.profile_error_unauthorized);
        errorShown = true;
    }

    private void endSubmit() {
        nextPressed = false;
        // progressBar is null before the views exist. nextButton is bound in the same step, so one
        // check covers both.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            nextButton.setEnabled(true);
        }
    }

    private void showError(int messageId) {
        if (errorText != null) {
            errorText.setText(messageId);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * The last page's button submits, the others go on.
     */
    private void updateNextButton() {
        // Decides the label from the page shown, so it must be called again after every page
        // change.
        boolean lastPage = getCurrentPosition() == pages.getChildCount() - 1;
        nextButton.setText(lastPage ? R.string.action_save : R.string.action_next);
    }

    private void showUser() {
        // Before the views exist only the user is kept; onViewCreated shows it later.
        if (firstNameEdit == null) {
            return;
        }
        // A null user is shown through a fresh UserDTO, so the fields get whatever an empty DTO
        // returns.
        UserDTO shown = (user != null) ? user : new UserDTO();
        firstNameEdit.setText(shown.getFirstName());
        lastNameEdit.setText(shown.getLastName());
        userNameEdit.setText(shown.getUserName());
        emailEdit.setText(shown.getEmail());
        phoneEdit.setText(shown.getPhone());
        aboutEdit.setText(shown.getDescription());
        String gender = shown.getGender();
        // Matched ignoring letter case, so "Male" and "MALE" check the male button too. Any other
        // value clears the selection.
        if ("male".equalsIgnoreCase(gender)) {
            genderGroup.check(R.id.rbMale);
        } else if ("female".equalsIgnoreCase(gender)) {
            genderGroup.check(R.id.rbFemale);
        } else {
            genderGroup.clearCheck();
        }
    }

    /**
     * Writes the form into the user given to setUser (a new one if none was given).
     */
    private UserDTO readUser() {
        if (user == null) {
            user = new UserDTO();
        }
        user.setFirstName(firstNameEdit.getText().toString().trim());
        user.setLastName(lastNameEdit.getText().toString().trim());
        user.setUserName(userNameEdit.getText().toString().trim());
        user.setEmail(emailEdit.getText().toString().trim());
        user.setPhone(phoneEdit.getText().toString().trim());
        user.setAbout(aboutEdit.getText().toString().trim());
        // With no button checked, the gender the user had stays.
        int checkedId = genderGroup.getCheckedRadioButtonId();
        // The form only ever writes "male" or "female", in lower case.
        if (checkedId == R.id.rbMale) {
            user.setGender("male");
        } else if (checkedId == R.id.rbFemale) {
            user.setGender("female");
        }
        return user;
    }
}
