// Stand-in for the Facebook Android SDK 3.x's com.facebook.Session, written for this project: the
// open session the simple-fb stand-in hands out from SimpleFacebook.getSession(), carrying the
// access token that SimpleFacebook.login made.
package com.facebook;

public class Session {

    private final String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getAccessToken() {
        return accessToken;
    }
}
