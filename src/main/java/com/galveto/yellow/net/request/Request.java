/*
 * Runs one HTTP exchange in a fixed order: a subclass turns the stored request code into a URL and
 * a Params set, the base checks that params, URL and auth token are present, then hands off to
 * JSONParser. post and get return null instead of sending when that check fails, so callers must
 * set the request code and auth token first.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.net.Params;
import com.galveto.yellow.util.AppLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class Request {
    public final int requestId = -1;
    private int requestCode;

    private Params params;
    private String url;
    private String authToken;
    /*HTTP Requests*/
	public JSONObject post() throws IOException, JSONException {
        preparePost(requestCode);
        // Params and URL are rebuilt on every call from the current request code, so setters
        // called before post take effect.
        this.params = buildParams(requestCode);
        this.url = buildUrl(requestCode);
        if (isPostValid()) {
            AppLog.log("Hitting " + url + "..");
            AppLog.log("Posting params: " + params);
            return postJson();
        } else {
            AppLog.log("Check post params. Can't do POST request.");
            return null;
        }
    }

    /**
     * Fails on an empty Params as well as a null one, so a subclass that returns null for an
     * unknown code keeps the request from being sent.
     */
    private boolean isPostValid() {
        if(params == null || params.size() <= 0 ||
                url == null || url.isEmpty() || authToken == null || authToken.isEmpty())
            return false;

        return true;
    }

    private boolean isGetValid() {
        if(params == null || params.size() <= 0 ||
                url == null || url.isEmpty() || authToken == null || authToken.isEmpty())
            return false;

        return true;
    }

    private JSONObject postJson() throws IOException, JSONException {
        return JSONParser.getJson(url, params, authToken);
    }

    private JSONObject getJson() throws IOException, JSONException {
        // Rebuilds URL and params from scratch, so the query string is appended once even though
        // get has already called buildFullUrl.
        buildFullUrl();

        return JSONParser.getJson(url, authToken);
    }

    public String buildFullUrl() {
        this.params = buildParams(requestCode);
        this.url = buildUrl(requestCode);
        if (params != null)
            url = url + "?" + params.toString();

        return url;
    }

    public String getRawResponse() throws IOException {
        buildFullUrl();

        return JSONParser.doGet(url, params, authToken);
    }

	public JSONObject get() throws IOException, JSONException {
        prepareGet(requestCode);
        buildFullUrl();

        if(isGetValid())
            return getJson();

        return null;
	}

    /*Prepare requests*/
    public void preparePost(int requestCode) {

    }

    private void prepareGet(int requestCode) {
    }

    /*Build request. Child should implement*/
    public abstract Params buildParams(int requestCode);
	public abstract String buildUrl(int requestCode);

    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public final void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
