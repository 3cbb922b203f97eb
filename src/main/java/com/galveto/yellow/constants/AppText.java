/*
 * Shared string keys and a session timeout value, held as public static fields.
 */
package com.galveto.yellow.constants;

/**
 * Constants shared across the app.
 */
public class AppText {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes; the product fits in an int before it
     * is widened to long.
     */
    public static long sessionTimeoutMillis = 30 * 60 * 1000;

    // Server USer related
    public static String KEY_SUCCESS = "success";
    public static String KEY_ERROR = "error";
    public static String KEY_ERROR_MSG = "error_msg";
    public static String KEY_UID = "uid";
    public static String KEY_NAME = "name";
    public static String KEY_EMAIL = "email";
    public static String KEY_CREATED_AT = "created_at";
    // General Key Variables
    public static String KEY_BASE_URL = "baseurl";
}
