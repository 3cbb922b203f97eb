// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics, written for this project: it sends
// no crash reports; it keeps the user identity it is given, as the real one does for its reports.
package com.crashlytics.android;

public class Crashlytics {

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
