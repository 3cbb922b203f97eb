/*
 * Hosts the profile editing screen. onCreate fills a header with the stored full name, contact
 * email and a profile picture from the Facebook Graph picture endpoint, and hands the user record
 * from the intent to the ProfileEditorFragment declared in the layout. The fragment calls back
 * into onSubmitClicked. That method either opens a notice screen when offline or posts the edited
 * user in a background task, then routes the server's reply back to the fragment as success or as
 * one of several failure states. A successful save sets RESULT_OK and closes the screen, and back
 * presses page backwards through the fragment before leaving.
 */
package com.galveto.yellow.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.fragment.ProfileEditorFragment;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.model.dto.UserDTO;
import com.galveto.yellow.net.request.RequestUserDetails;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class ProfileEditorActivity extends FillGap2BaseActivity implements ProfileEditorFragment.OnSubmitClickedListener {


    /**
     * Read from shared preferences in onCreate and used to address the submit request.
     */
    String userId;
    ProfileEditorFragment editorFragment;

    /**
     * mContainer, tvprofileName, tvprofileDescription and ivProfile are set by
     * ProfileEditorActivity$$ViewInjector's inject and cleared by its reset.
     */
    ViewGroup mContainer;
    private ObservableScrollView scrollView;

    TextView tvprofileName;

    TextView tvprofileDescription;

    ImageView ivProfile;
    /**
     * Holds the most recent submit task; each submit replaces it with a new one.
     */
    private AsyncTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar is only requested from KitKat on, the first level that has
        // this flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        userId = SharedPreferencesManager.getUserId();
        // Precondition: the starting intent carries extras holding a UserDTO under the key "User".
        UserDTO details = getIntent().getExtras().getParcelable("User");
        editorFragment = (ProfileEditorFragment) getSupportFragmentManager().findFragmentById(R.id.profile_editor_fragment);
        // Registers this activity to receive onSubmitClicked from the fragment.
        editorFragment.setOnSubmitClickedListener(this);
        editorFragment.setUser(details);


        String profileName = SharedPreferencesManager.getFullName();
        // The stored contact email serves as the header's description line.
        String profileDescription = SharedPreferencesManager.getContactEmail();

        if (profileName != null && !profileName.isEmpty()) {
            AppLog.log("profile name:: " + profileName);
            tvprofileName.setText(profileName);
        }
        // The description is cleared explicitly when no email is stored, so no layout placeholder
        // stays visible; an empty name instead leaves the layout's text as it is.
        if (profileDescription != null && !profileDescription.isEmpty()) {
            AppLog.log("facebook profile desc:: " + profileDescription);
            tvprofileDescription.setText(profileDescription);
        } else {
            tvprofileDescription.setText("");
        }

        // Load profile picture
        loadProfilePicture();

    }

    private void loadProfilePicture() {

        String facebookId = SharedPreferencesManager.getFacebookId();
        // Asks for an 800 by 800 picture for the stored Facebook id; ImageLoader fetches it in the
        // background and sets it on ivProfile.
        String facebookIdProfUrl = "https://graph.facebook.com/v2.3/" + facebookId + "/picture?width=800&height=800";
        ImageLoader.getInstance().displayImage(facebookIdProfUrl, ivProfile);
    }

    private void openNoticeDisplayer() {
        Intent intent = new Intent();
        // The notice type tells NoticeDisplayerActivity which message to show; this path only runs
        // when there is no network connection.
        intent.putExtra("noticeType", getResources().getString(R.string.msg_notice_type_profile_update));
        intent.setClass(this, NoticeDisplayerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // While isNextPressed() is true the back key does nothing; otherwise it steps to the
        // previous page, and only from position 0 does the screen close.
        if (!editorFragment.isNextPressed()) {
            if (editorFragment.getCurrentPosition() > 0) {
                editorFragment.showPreviousPage();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onSubmitClicked(final UserDTO user, View view) {

        // With no network no request is attempted, and the notice screen is shown instead.
        if (!Utility.isNetworkConnected(this)) {
            openNoticeDisplayer();
        } else {
            submitTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {

                    // The request is built on the worker thread, including fetching the auth
                    // token.
                    RequestUserDetails request = new RequestUserDetails(userId);
                    request.setRequestCode(2321331);
                    request.setAuthToken(SyncUtils.fetchAuthToken(ProfileEditorActivity.this));
                    request.setUser(user);
                    try {
                        // An IO or JSON failure is only logged and falls through to return null,
                        // which onPostExecute treats as a failed submit.
                        return request.post();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if (o != null) {
                        JSONObject json = (JSONObject) o;
                        try {

                            // A "success" status stores the edited user in the fragment, steps it
                            // back a page and closes with RESULT_OK. If "status" is missing,
                            // getString throws and the catch below reports a failure.
                            if (json.getString("status").equals("success")) {
                                AppLog.log("Profile submit success.");
                                editorFragment.onSubmitSuccess();
                                Toast.makeText(ProfileEditorActivity.this, "Update successful!", Toast.LENGTH_SHORT).show();
                                editorFragment.setUser(user);
                                editorFragment.showPreviousPage();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // optInt gives 0 when "code" is absent, so a reply such as
                                // {"status":"error"} takes the last branch and is logged as a
                                // plain failure.
                                int code = json.optInt("code");
                                if(code == 400)
                                {
                                    editorFragment.showBadRequestError();
                                    editorFragment.onSubmitFailed();
                                }else if(code == 401)
                                {
                                    editorFragment.showUnauthorizedError();
                                    editorFragment.onSubmitFailed();
                                }else
                                {
                                    AppLog.log("The response for profile submit: " + o.toString());
                                    editorFragment.onSubmitFailed();
                                }

                            }

                            // Runs after either branch, so the tracking event is sent for every
                            // reply that parsed, whether it succeeded or not.
                            YellowApplication.mixpanel.getPeople();
                            JSONObject props;
                            try {
                                props = new JSONObject();
                                props.put("user_id", SharedPreferencesManager.getUserId());
                                props.put("name", SharedPreferencesManager.getFullName());
                            } catch (JSONException e) {
                                throw new RuntimeException("Cannot write profile update button click as a super property");
                            }
                            YellowApplication.mixpanel.track("Profile Update button clicked", props);


                        } catch (JSONException e) {
                            // The fragment is told the submit failed, so it can leave its progress
                            // state.
                            e.printStackTrace();
                            editorFragment.onSubmitFailed();

                        }

                    } else {
                        editorFragment.onSubmitFailed();
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the main thread before doInBackground, so progress
                    // shows before the request starts.
                    editorFragment.showProgress();
                }
            };
            Utility.executeTaskWithoutArgs(submitTask);

        }


    }

    @Override
    protected int getLayoutId() {
        // This layout must contain the views the injector binds, the fragment with id
        // profile_editor_fragment and the scroll view with id scroll.
        return R.layout.activity_profile_editor;
    }

    @Override
    protected Scrollable initScrollable() {
        // findViewById needs the content view already set; this activity is registered for the
        // scroll view's callbacks.
        scrollView = (ObservableScrollView) findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);
        return scrollView;
    }

}
