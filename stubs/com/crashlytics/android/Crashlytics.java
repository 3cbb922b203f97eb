// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics, written for this project: it sends
// no crash reports, so the user identity it is given goes nowhere.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }
}
