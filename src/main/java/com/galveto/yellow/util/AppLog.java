package com.galveto.yellow.util;

// Logging is disabled; both methods only return 1.
public class AppLog {
    public static int log(String message) {
        return 1;
    }

    /**
     * The tag is ignored along with the message.
     */
    public static int logTagged(String tag, String message) {
        return 1;
    }
}
