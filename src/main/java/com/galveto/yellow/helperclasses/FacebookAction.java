/*
 * Posts statuses, feed stories and business reviews to Facebook and sends app invites through the
 * SimpleFacebook library, all tied to one Activity. publishWithPermission gates posting. It checks
 * login and network, then runs the caller's posting code at once when a stored preference says the
 * user already allowed it, or else after a confirmation dialog. On the way it stores a
 * BasePublishListener, and publishFeed falls back to that listener when called with a null one.
 * The nested listeners handle a failure by opening the login dialog through handleLogin, or by
 * showing an alert for other errors.
 */
package com.galveto.yellow.helperclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnPublishListener;
import com.sromku.simple.fb.utils.Errors;
import com.galveto.yellow.R;
import com.galveto.yellow.model.dto.BusinessDTO;
import com.galveto.yellow.model.dto.RatingsDTO;
import com.galveto.yellow.social.facebook.LoginDialog;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.util.List;

/**
 * Helper to perform actions on Facebook.
 *
 */
public class FacebookAction {

    /**
     * Used as the Context for SimpleFacebook, for the dialogs and for the listeners' alerts; it is
     * set only by the public constructor.
     */
    private Activity activity;

    /**
     * Fallback listener for publishFeed when the caller passes null. It is assigned in
     * publishWithPermission, so it stays null until that method has got past its network check.
     */
    private OnPublishListener publishListener;
    /**
     * Set by publishWithPermission to the most recent code passed in to run with permission.
     */
    private Runnable successRunnable;

    /**
     * Not callable from outside this class, so instances come from the constructor that takes an
     * Activity.
     */
    private FacebookAction() {

    }


    public FacebookAction(Activity activityP) {
        activity = activityP;
    }

    /**
     * Posts the given {@code text} to Facebook.
     */
    public void publishStatus(String text, OnPublishListener listener) {
        publishStory(null, text, listener);
    }

    public void publishStory(String title, String text, OnPublishListener listener) {
        Feed feed = new Feed.Builder()
                .setMessage(title)
                .setPlace(text)
                .build();

        publishFeed(feed, listener);
    }

    public void publishFeed(Feed feed, OnPublishListener listener) {

        // Defaults wallTab to true; publishReview is the only caller here that passes false.
        publishFeed(feed, true, listener);
    }

    public void publishFeed(Feed feed, boolean wallTab, OnPublishListener listener) {

        // A null feed is logged and dropped without calling the listener, so the caller gets no
        // completion or failure callback.
        if (feed == null) {
            AppLog.log("Feed shouldn't be null.");
            return;
        }

        SimpleFacebook facebook = SimpleFacebook.getInstance(activity);

        // Falls back to the listener stored by publishWithPermission. If that method has not run
        // yet, the fallback is also null and that null is handed to the library.
        if (listener == null) {
            listener = publishListener;
        }
        facebook.publish(feed, wallTab, listener);

    }

    public void publishReview(BusinessDTO biz, RatingsDTO ratings, String placeUrl, OnPublishListener listener) {

        // Without a place URL nothing is published and the listener is not called.
        if (placeUrl == null) {
            AppLog.log("placeUrl is null.");
            return;
        }

        String title = ratings.getReviewTitle();
        String text = ratings.getReviewDetail();
        // Missing review title or detail get defaults, so title is never null after this point.
        if (title == null) {
            title = "My rating with #Listly.";
        }
        if (text == null) {
            text = "";
        }
        String name = biz.getName();
        SharedPreferencesHelper.getString("base_url", "http://backend.example");
        // Construct string.
        AppLog.log("Publishing ze review: " + text + " for " + name + ".");
        // The link's id segment is the upper-cased business name with spaces replaced by
        // underscores, so "Blue Cafe" becomes "BLUE_CAFE". The name must not be null.
        String slug = name.toUpperCase().replace(" ", "_");
        AppLog.log("SLUG: " + slug);

        String stars = formatStars(ratings.getOverall());
        String headline = null;
        // title is non-null here, so the first branch runs unless the title is an empty string.
        // The fallback headline uses the overall score cut to an int, so 4.6 gives "Name - 4/5".
        if (title != null && !title.isEmpty()) {
            headline = name + " — " + title;
        } else {
            headline = name + " - " + (int) ratings.getOverall() + "/5";
        }

        // The post carries the headline as its name, the star string in the message, the numeric
        // rating as a property and the review detail as its description.
        Feed.Builder builder = new Feed.Builder()
                .setName(headline)
                .setCaption("Listly")
                .setMessage("My review for " + name + ". " + stars + " #Listly")
                .setLink("http://listly.example/index.php/business/details/id/" + slug)
                .addProperty("Ratings", String.valueOf(ratings.getOverall()))
                .setDescription(text);
        publishFeed(builder.build(), false, listener);
    }

    /**
     * Builds a row of star characters for a 0 to 5 rating. It adds one solid star per whole point,
     * one extra character when the fraction is at least .5, then (int)(5 - rating) hollow stars.
     * For 3.5 that is 3 solid, the extra character for the .5 fraction and (int)1.5 = 1 hollow,
     * five characters in all. For 4.0 it is 4 solid, no extra and 1 hollow.
     */
    private String formatStars(float rating) {
        StringBuilder stars = new StringBuilder();
        int fullStars = 0;
        int emptyStars = 0;

        AppLog.log("Stars actual rating: " + rating);
        fullStars = (int) rating;
        AppLog.log("Stars actual rating again: " + rating);
        AppLog.log("Stars fullStars " + fullStars);

        for (int i = 0; i < fullStars; i++) {
            // Code points for solid star and hollow star.
            // 2605 and 2606 respectively.
            stars.append((char) 9733);
        }
        // Fractional part of the rating; for a non-negative rating it lies in [0, 1).
        float tmp = rating % 1;
        AppLog.log("Stars halfStars " + tmp);

        // Quick hack for nearest half stars just to get something onscreen.
        if (tmp >= .5) {
            stars.append((char) 61474);
        }

        // The cast truncates, so the hollow count rounds the remainder down.
        emptyStars = (int) (5 - rating);

        for (int i = 0; i < emptyStars; i++) {
            stars.append((char) 9734);
        }

        return stars.toString();
    }

    /**
     * Without a listener, a BaseInviteListener on this Activity handles failures. A non-empty list
     * invites those friend ids, while a null or empty list opens the general invite.
     */
    public void inviteFriends(List<String> friends, OnInviteListener listener) {

        if (listener == null) {
            listener = new BaseInviteListener(activity);
        }
        SimpleFacebook fb = SimpleFacebook.getInstance(activity);
        if (friends != null && !friends.isEmpty()) {
            // Invite specific friends.
            fb.invite(friends.toArray(new String[0]),
                    "Try the Listly!",
                    listener,
                    null);
        } else {
            fb.invite(
                    "Try the Listly!",
                    listener,
                    null);
        }

    }

    /**
     * Stores the flag under a key read from string resources, the same key hasPostPermission
     * reads. One tap on Allow therefore skips the dialog on later calls.
     */
    private void rememberPostPermission(Context context) {
        AppLog.log("Remembering Facebook post permission.");
        SharedPreferencesHelper.putBoolean(context.getResources().getString(R.string.facebook_post_permission), true);
    }

    /**
     * Defaults to false, so the dialog appears until Allow has been tapped once.
     */
    private boolean hasPostPermission(Context context) {
        return SharedPreferencesHelper.getBoolean(context.getResources().getString(R.string.facebook_post_permission), false);
    }

    /**
     * Asks the user for permission to post to Facebook and runs the given code
     * once it is granted.
     *
     * @param runnableWithPermission Code to run once posting is allowed.
     * @return True if the code was run right away.
     */
    public boolean publishWithPermission(Runnable runnableWithPermission) {
        return publishWithPermission(runnableWithPermission, null);
    }

    /**
     * Asks the user for permission to post to Facebook and runs the given code
     * once it is granted.
     *
     * @param runnableWithPermission Code to run once posting is allowed.
     * @param runnableDenied         Code to run if permission is denied.
     * @return True if the code was run right away.
     */
    public boolean publishWithPermission(Runnable runnableWithPermission,
                                         final Runnable runnableDenied) {
        // Stays false except when permission was already stored and the code ran here. When the
        // dialog is shown the method returns false, even if the user later taps Allow.
        boolean runned = false;
        // When there is no active session this returns false, neither runnable runs, and an alert
        // tells the user to log in from Facebook.
        if (SimpleFacebook.getInstance().isLogin()) {
            // With no network it returns false, shows no dialog and runs neither runnable.
            if (!Utility.isNetworkConnected(activity)) {
                // TODO: dlog or feedback to the user.
                return runned;
            } else {
                successRunnable = runnableWithPermission;

                final Runnable runnableSuccess = runnableWithPermission;
                final Context context = activity.getApplicationContext();
                // Replaces the fallback listener used by publishFeed. Its onFail passes
                // runnableWithPermission to handleLogin, which hands it to the login dialog.
                publishListener = new BasePublishListener(activity, runnableWithPermission);

                // Already allowed: the code runs synchronously on the caller's thread and the
                // method reports true.
                if (hasPostPermission(context)) {
                    runnableWithPermission.run();
                    runned = true;
                    return runned;
                }

                // Ask the user before posting to the timeline.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Let Listly post to your Facebook timeline?");
                DialogInterface.OnClickListener dialogInterface =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the two buttons set below reach this switch; any other
                                // value does nothing.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        if (runnableDenied != null) {
                                            runnableDenied.run();
                                        }
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission is saved before the runnable runs, so any
                                        // later publishWithPermission call takes the
                                        // stored-permission path.
                                        rememberPostPermission(context);
                                        // Try again with permission.
                                        runnableSuccess.run();
                                        break;
                                }
                            }
                        };
                builder.setPositiveButton("Allow", dialogInterface);
                builder.setNegativeButton("Cancel", dialogInterface);
                builder.setTitle("Permission request");
                builder.show();
            }
        } else {
            // Just handle the background case here.
            final String error = "Need to be logged in from Facebook.";
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(error);
            // The OK button only dismisses the dialog.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return false;
        }
        return runned;
    }

    /**
     * Returns true when the error matches the library's login message or there is no active
     * session, so the failure counts as a login problem. In that case the login dialog gets the
     * runnable wrapped in a Message. The activity must be a FragmentActivity or the cast throws
     * ClassCastException. With a null activity nothing is shown but true is still returned, so
     * callers skip their own error alert.
     */
    static boolean handleLogin(String error, Activity activity, Runnable runnable) {
        AppLog.log("Handling the login now.");
        boolean handling = false;
        SimpleFacebook fb = SimpleFacebook.getInstance();
        boolean isLoggedIn = fb.isLogin();
        if ((Errors.ErrorMsg.LOGIN.message().equals(error) || !isLoggedIn)) {
            if (activity != null) {
                AppLog.log("FacebookLoginDialog: Activity is NOT null");
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                LoginDialog
                        .newInstance(Message.obtain(null, runnable))
                        .show(fragmentManager, "fbLoginDialog");
            } else {
                AppLog.log("FacebookLoginDialog: Activity is null");
            }
            handling = true;
        } else {
            AppLog.log("FacebookLoginDialog: A-Okay!");
        }
        return handling;
    }

    /**
     * Default invite listener: it logs each outcome and on failure shows either the login dialog
     * or an alert.
     */
    public static class BaseInviteListener implements OnInviteListener {

        Activity activity;

        public BaseInviteListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(List<String> invitedFriends, String requestId) {
            AppLog.log("Inviting friends..");
        }

        @Override
        public void onFail(String error) {
            AppLog.log("Posting invites failed: " + error);
            if (activity == null) {
                return;
            }
            // A no-op runnable, so nothing is redone after a login triggered by an invite failure.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                }
            };
            if (!FacebookAction.handleLogin(error, activity, runnable)) {
                // If it was handled as a login event, we don't need to display
                // an error again. Only if it was some other weird error will
                // display.
                if (!error.equalsIgnoreCase("Canceled by user")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Failed to publish to Facebook: " + error).create().show();
                }
            }
        }

        @Override
        public void onException(Throwable throwable) {
            throwable.printStackTrace();
        }

        @Override
        public void onCancel() {
            AppLog.log("Invites cancelled.");
        }

    }

    /**
     * Publish listener that reports results on the given Activity. When a failure is a login
     * problem it passes successRunnable to the login dialog. With the no-argument constructor both
     * fields are null, so each method only calls the superclass and logs or prints.
     */
    public static class BasePublishListener extends OnPublishListener {

        private Activity activity;
        private Runnable successRunnable;

        public BasePublishListener() {

        }

        public BasePublishListener(Activity activity, Runnable successRunnable) {
            this.activity = activity;
            this.successRunnable = successRunnable;
        }

        /**
         * successRunnable stays null here, so handleLogin passes null to the login dialog.
         */
        public BasePublishListener(Activity activity) {

            this.activity = activity;
        }

        @Override
        public void onComplete(Object response) {
            // Assumes the library delivers a String; any other type throws ClassCastException.
            onPublishSuccess((String) response);
        }

        public void onPublishSuccess(String response) {
            super.onComplete(response);
            AppLog.log(response);
            // A response of "0" is treated as a failed post and shown as a toast. The response
            // must not be null.
            if (activity != null && (response.equals("0"))) {
                Toast.makeText(activity, "Network error upon posting review.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFail(String error) {
            super.onFail(error);
            AppLog.log(error);
            if (activity == null) {
                return;
            }
            if (!FacebookAction.handleLogin(error, activity, successRunnable)) {
                if (!error.equalsIgnoreCase("Canceled by user")) {
                    // If it was handled as a login event, we don't need to display
                    // an error again. Only if it was some other weird error will
                    // display.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Failed to publish to Facebook: " + error).create().show();
                }
            }
        }

        @Override
        public void onException(Throwable throwable) {
            // The alert includes the throwable's message; a null message is shown as the text
            // "null".
            super.onException(throwable);
            throwable.printStackTrace();
            if (activity == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Encountered problem while posting to Facebook: "
                    + throwable.getMessage()).create().show();
        }

    }

}
