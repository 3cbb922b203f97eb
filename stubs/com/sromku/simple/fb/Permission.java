// Stand-in for simple-fb 2.x's com.sromku.simple.fb.Permission, written for this project: only the
// permission kind (Type) that OnLoginListener.onNotAcceptingPermissions reports; the stand-in
// session grants every permission, so no single permission is named here.
package com.sromku.simple.fb;

public enum Permission {
    ;

    /**
     * Whether a permission lets the app read from or publish to Facebook.
     */
    public static enum Type {
        PUBLISH,
        READ
    }
}
