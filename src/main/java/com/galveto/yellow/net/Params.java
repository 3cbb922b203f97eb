/*
 * Collects request key/value pairs in insertion order and joins them into one form-encoded string,
 * with each key and value encoded by URLEncoder as UTF-8.
 */
package com.galveto.yellow.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Request parameters in the order they are added. toString gives the URL-encoded form
 * "key1=value1&key2=value2", used both as a query string and as a form body. A null value is
 * sent as an empty one.
 */
public class Params {

    /**
     * Duplicate keys are kept as separate pairs, and each of them appears in the output.
     */
    private final ArrayList<String[]> pairs = new ArrayList<>();

    public void add(String key, String value) {
        pairs.add(new String[]{key, value});
    }

    public int size() {
        return pairs.size();
    }

    @Override
    public String toString() {
        StringBuilder form = new StringBuilder();
        try {
            for (String[] pair : pairs) {
                // The '&' goes before every pair but the first, so an empty Params gives "", and
                // add("q","a b") then add("n", null) gives "q=a+b&n=".
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair[0], "UTF-8")).append('=');
                if (pair[1] != null) {
                    form.append(URLEncoder.encode(pair[1], "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return form.toString();
    }
}
