// Stand-in for simple-fb 2.x's com.sromku.simple.fb.entities.Profile, written for this project: the
// profile SimpleFacebook.getProfile hands over. The stand-in's session knows the user id only, so
// the name and e-mail are null, as Facebook leaves fields out that it was not asked for.
package com.sromku.simple.fb.entities;

public class Profile {

    private final String mId;

    public Profile(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return null;
    }

    public String getLastName() {
        return null;
    }

    public String getEmail() {
        return null;
    }
}
