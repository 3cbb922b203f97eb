// Stand-in for simple-fb 2.x's com.sromku.simple.fb.SimpleFacebook, written for this project: a
// plain Facebook that fetches nothing. Login opens a session at once with a user id, an access
// token and the user's friends' ids made here; the session is kept in the app's
// SharedPreferences, as the Facebook SDK keeps its token, until logout. Publish and invite complete
// without a network for a logged-in user, with a post id or app request id made here; without a
// session they fail with the library's "not logged in" message. Listeners are called later on the
// main thread, as after a real request.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;
import com.sromku.simple.fb.utils.Errors;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class SimpleFacebook {

    private static final String PREFS_NAME = "com.sromku.simple.fb.session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_FRIEND_IDS = "friend_ids";
    private static final int FRIENDS = 3;

    private static SimpleFacebook mInstance = null;
    private static Context mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new SecureRandom();

    private SimpleFacebook() {
    }

    /**
     * Makes the instance and remembers the activity's application, so that getInstance() can be
     * used afterwards anywhere.
     */
    public static void initialize(Activity activity) {
        if (mInstance == null) {
            mInstance = new SimpleFacebook();
        }
        if (activity != null) {
            mContext = activity.getApplicationContext();
        }
    }

    public static SimpleFacebook getInstance(Activity activity) {
        initialize(activity);
        return mInstance;
    }

    /**
     * @return the instance, or null before initialize(Activity) or getInstance(Activity) ran
     */
    public static SimpleFacebook getInstance() {
        return mInstance;
    }

    /**
     * Opens a session with a new user id and access token, unless one is open already, and then
     * tells the listener onLogin.
     */
    public void login(final OnLoginListener onLoginListener) {
        if (onLoginListener == null) {
            return;
        }
        // This stub never asks for permissions and never fails, so onNotAcceptingPermissions,
        // onFail and onException are never called here, unlike the library, where the user can
        // decline or the login can fail.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isLogin()) {
                    onLoginListener.onThinking();
                    List<String> friendIds = new ArrayList<String>();
                    for (int friend = 0; friend < FRIENDS; friend++) {
                        friendIds.add(newId());
                    }
                    prefs().edit()
                            .putString(KEY_USER_ID, newId())
                            .putString(KEY_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""))
                            .putString(KEY_FRIEND_IDS, TextUtils.join(",", friendIds))
                            .apply();
                }
                onLoginListener.onLogin();
            }
        });
    }

    /**
     * Closes the session and forgets its user id and token, then tells the listener onLogout.
     */
    public void logout(final OnLogoutListener onLogoutListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onLogoutListener != null) {
                    onLogoutListener.onThinking();
                }
                prefs().edit().clear().apply();
                if (onLogoutListener != null) {
                    onLogoutListener.onLogout();
                }
            }
        });
    }

    /**
     * @return true while a session opened by login is kept
     */
    public boolean isLogin() {
        return prefs().getString(KEY_ACCESS_TOKEN, null) != null;
    }

    /**
     * @return the open session, or null when logged out
     */
    public Session getSession() {
        String accessToken = prefs().getString(KEY_ACCESS_TOKEN, null);
        return accessToken == null ? null : new Session(accessToken);
    }

    /**
     * Reads the profile of the logged-in user and tells the listener. The session made by login
     * holds the user id only, so the profile carries that id and no name or e-mail.
     */
    public void getProfile(final OnProfileListener onProfileListener) {
        if (onProfileListener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isLogin()) {
                    onProfileListener.onFail(Errors.ErrorMsg.LOGIN.message());
                    return;
                }
                onProfileListener.onThinking();
                onProfileListener.onComplete(new Profile(prefs().getString(KEY_USER_ID, null)));
            }
        });
    }

    /**
     * This stand-in starts no Facebook screen, so no activity result belongs to it.
     *
     * @return false: the result was not handled here
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Posts the feed on the user's wall, with or without the feed dialog alike, and tells the
     * listener the new post's id ("userId_postId").
     */
    public void publish(Feed feed, boolean withDialog, final OnPublishListener onPublishListener) {
        if (onPublishListener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isLogin()) {
                    onPublishListener.onFail(Errors.ErrorMsg.LOGIN.message());
                    return;
                }
                onPublishListener.onThinking();
                onPublishListener.onComplete(prefs().getString(KEY_USER_ID, null) + "_" + newId());
            }
        });
    }

    /**
     * Sends an app request with no friends picked beforehand. The dialog picks every friend of the
     * session: the listener gets their ids and the request id.
     */
    public void invite(String message, OnInviteListener onInviteListener, String data) {
        // The message and data arguments are ignored here, while the library passes them to its
        // app request dialog; no dialog is shown, so onCancel is never called.
        String friendIds = prefs().getString(KEY_FRIEND_IDS, "");
        sendInvite(friendIds.isEmpty() ? new String[0] : friendIds.split(","), onInviteListener);
    }

    /**
     * Sends an app request to the suggested friends, and tells the listener their ids and the
     * request id.
     */
    public void invite(String[] suggestedFriends, String message, OnInviteListener onInviteListener, String data) {
        sendInvite(suggestedFriends, onInviteListener);
    }

    private void sendInvite(final String[] to, final OnInviteListener onInviteListener) {
        if (onInviteListener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isLogin()) {
                    onInviteListener.onFail(Errors.ErrorMsg.LOGIN.message());
                    return;
                }
                List<String> invitedFriends = new ArrayList<String>(Arrays.asList(to));
                onInviteListener.onComplete(invitedFriends, newId());
            }
        });
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A numeric id of 15 digits, the form Facebook's user, post and request ids take. */
    private String newId() {
        return String.valueOf(100000000000000L + (long) (mRandom.nextDouble() * 900000000000000L));
    }
}
