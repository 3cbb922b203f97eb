// Stand-in for simple-fb 2.x's com.sromku.simple.fb.utils.Errors, written for this project: the
// error messages the stand-in SimpleFacebook hands to onFail.
package com.sromku.simple.fb.utils;

public class Errors {

    public static enum ErrorMsg {
        LOGIN("You are not logged in");

        private final String mMsg;

        private ErrorMsg(String msg) {
            mMsg = msg;
        }

        public String message() {
            return mMsg;
        }
    }
}
