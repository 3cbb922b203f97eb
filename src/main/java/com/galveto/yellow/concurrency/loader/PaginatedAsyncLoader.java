/*
 * Loads one page of a PaginatedRequest in the background and decodes the JSON reply into a list of
 * T with Gson. fetchList fills in the auth token, location and optionally the city before sending,
 * and retries once after a 401. It gives the list to both the optional listener and the loader
 * result. Results are cached between starts. A content change advances the request page and a
 * reset returns it to page 0, each time copying the number into the AtomicInteger shared with the
 * caller.
 */
package com.galveto.yellow.concurrency.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.net.request.PaginatedRequest;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.MapUtility;
import com.galveto.yellow.util.Utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PaginatedAsyncLoader<T> extends AsyncTaskLoader {
	private final Class<T[]> type;
	private final Gson gson;
    AtomicInteger pageNumber;

    private final PaginatedRequest request;
    private boolean attachSession = true;

	private List<T> results;
    public interface OnListFetchedListener<T> {
        void onListFetched(List<T> list);
    }

    private OnListFetchedListener<T> listener;

    public PaginatedAsyncLoader(Context context, PaginatedRequest request, AtomicInteger pageNumber, final Class<T[]> type) {
        super(context);
        final GsonBuilder gsonb = new GsonBuilder();
        // Gson reads Date fields of T in this pattern.
        gsonb.setDateFormat("M/d/yy hh:mm a");
        this.pageNumber = pageNumber;
        this.gson = gsonb.create();
        this.request = request;
        this.type = type;
    }

    private void syncPageNumber() {
        // Move the request on to its next page and take the page number over.
        pageNumber.set(request.nextPage());
    }

    public void setOnListFetchedListener(OnListFetchedListener<T> l) {
        listener = l;
    }

    /**
     * Caches the data before the reset check so onStartLoading can redeliver it; nothing is
     * delivered after a reset or while the loader is stopped.
     */
    public void deliverList(List<T> data) {
        AppLog.log("called deliverResult()");
        results = data;
        if (isReset()) { 
        	return; 
        }
        if (isStarted()) {
        	super.deliverResult(data); 
        }
    }
    
    public void setAttachSession(boolean attachSession) {
    	this.attachSession = attachSession;
    }

    @Override
	public void abandon() {
		super.abandon();
	}

	@Override
	public Object loadInBackground() {
        return fetchList();
	}

    @Override
    protected Object onLoadInBackground() {
        return getLoadedResult();
    }

    @Override
	public void deliverResult(Object data) {
        deliverList((List<T>) data);
	}

	public List<T> fetchList() {
        AppLog.log("loadInBackground called()");

        String json;
        List<T> list = new ArrayList<T>();

        request.setAuthToken(SyncUtils.getAuthTokenBlocking(getContext()));
        request.setLocation(MapUtility.getCurrentLocation());
        if(attachSession) {
        	request.setCityId(SharedPreferencesManager.getCityId());
        }
        if(Utility.isNetworkConnected(getContext())) {
			try {
				json = request.getRawResponse();
			} catch (IOException e) {
				json = null;
				e.printStackTrace();
			}
			try {
				if (json != null) {
					// an expired token is refreshed and the request retried once; without an account
					// no token comes back, and the request is not retried
					if(json.contains("\"statusCode\":401") && SyncUtils.refreshAuthToken(getContext()) != null) {
						request.setAuthToken(SyncUtils.getAuthTokenBlocking(getContext()));
						json = request.getRawResponse();
					}
					// Substring checks come first; for example
					// {"status":"ok","data":[{...},{...}]} is reduced to its two-element data
					// array before Gson sees it. A body that contains those words but is not a
					// JSON object throws JSONException, which is caught and leaves the list empty.
					if (json.contains("status") && json.contains("data")) {
						JSONObject jObject = new JSONObject(json);
						if (jObject.has("data")) json = jObject.getJSONArray("data").toString();
					}
					// Gson needs the array class held in type, such as Foo[].class, to build the
					// elements; a bare JSON array reply reaches this step unchanged.
					T[] t = gson.fromJson(json, type);
					if (t != null) {
						List<T> copyList = Arrays.asList(t);
							
						if(copyList != null && list != null) list.addAll(copyList);
					}	
				}	
			} catch (JsonSyntaxException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // The listener hears from every call, including an empty list after no network or a parse
        // failure.
        if (listener != null) {
            listener.onListFetched(list);
        }
        return list;
    }

    protected List<T> getLoadedResult() {
        return (List<T>) super.onLoadInBackground();
    }

	@Override
	public void forceLoad() {
		super.forceLoad();
	}

	@Override
	public void onContentChanged() {
		// super is not called, so a content change only moves the request to its next page and
		// does not by itself start a load.
		if (request != null) syncPageNumber();
	}

	@Override
	protected void onReset() {
        AppLog.log("called onReset()");
		super.onReset();
		// Ensure the loader is stopped
        onStopLoading();
        // The page number is reset to 0 on the request too. Cached results are dropped so
        // the next start forces a load.
        pageNumber.set(request.setPage(0));
        results = null;
	}

	@Override
	protected void onStartLoading() {
        AppLog.log("called onStartLoading()");
		// Cached non-empty results are redelivered without a new load. A null cache or a pending
		// content change forces one. A cached empty list with no pending change starts nothing.
		if (results != null && results.size() > 0) {
            deliverList(results);
        } else if (takeContentChanged() || results == null) {
            forceLoad();
        }
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		// Stopping also cancels any load in flight, so onReset, which calls this, ends with no
		// background load left queued.
		cancelLoad();
	}
}
