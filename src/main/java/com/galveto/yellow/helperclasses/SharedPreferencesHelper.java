/*
 * Static access to the "yellow_prefs" preferences file for strings, ints, booleans and doubles.
 * init must run first. Until then prefs is null, so the getters, saveAll and the double writers
 * throw NullPointerException, and the other put methods return false.
 */
package com.galveto.yellow.helperclasses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Small lib to help manage saving and reading to preferences.
 *
 */
public class SharedPreferencesHelper {

    private static SharedPreferences prefs;

    public static SharedPreferences getPreferences() {
        return prefs;
    }

    public static void init(Context ct) {
        prefs = ct.getSharedPreferences("yellow_prefs",
                Context.MODE_PRIVATE);
    }

    public static boolean setUniqueId(String id) {
        return putString("Unique ID", id);
    }

    public static String getUniqueId() {
        return getString("Unique ID", null);
    }

    /**
     * Writes every pair as a string in one commit and returns the commit result. Nothing is caught
     * here, so calling before init throws.
     */
    public static boolean saveAll(List<NameValuePair> params) {
        SharedPreferences.Editor editor = prefs.edit();
        for (NameValuePair param : params) {
            editor.putString(param.getName(), param.getValue());
        }
        return editor.commit();
    }

    /**
     * Returns false only when an exception is thrown, as in putBoolean and putInt; the boolean
     * from commit is ignored.
     */
    public static boolean putString(String key, String value) {
        boolean ret = true;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores the raw bits of the double as a long, since SharedPreferences has no double type.
     * apply writes in the background and reports no result. A null value throws when unboxed.
     */
    public static void putDoubleAsync(String key, Double value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, Double.doubleToLongBits(value));
        editor.apply();
    }

    public static boolean putDouble(String key, Double value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, Double.doubleToLongBits(value));
        return editor.commit();
    }

    public static boolean putBoolean(String key, Boolean value) {
        boolean ret = true;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean putInt(String key, int num) {
        boolean ret = true;
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, num);
            editor.commit();
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    public static int getInt(String key, int nullValue) {
        return prefs.getInt(key, nullValue);
    }

    /**
     * A null default throws NullPointerException when unboxed.
     */
    public static boolean getBoolean(String key, Boolean nullValue) {
        return prefs.getBoolean(key, nullValue);
    }

    /**
     * Reverses putDouble. The default is converted to long bits so that a missing key returns the
     * default exactly, for example 2.5 in gives 2.5 out. A null default throws when unboxed.
     */
    public static Double getDouble(String key, Double nullValue) {
        long nullAsLong = Double.doubleToLongBits(nullValue);
        long getL = prefs.getLong(key, nullAsLong);
        nullValue = Double.longBitsToDouble(getL);
        return nullValue;
    }

    public static String getString(String key, String nullValue) {
        return prefs.getString(key, nullValue);
    }
}
