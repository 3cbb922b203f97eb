/*
 * Runs downloads one after another on a single background looper thread. submitTask posts a job
 * that opens the task's URL with the stored access token. It then passes the stream, the task id
 * and this thread to the SyncAdapter.
 */
package com.galveto.yellow.concurrency;

import android.os.Handler;
import android.os.HandlerThread;

import com.galveto.yellow.helperclasses.JSONParser;
import com.galveto.yellow.net.sync.SyncAdapter;
import com.galveto.yellow.util.AppLog;

import java.io.InputStream;

public class TaskThread extends HandlerThread {

	private Handler handler = null;
	final SyncAdapter syncAdapter;
	String accessToken;
	
	public TaskThread(SyncAdapter syncAdapter, String accessToken) {
		super("TASK_THREAD");
		this.syncAdapter = syncAdapter;
		// Must come before getLooper, which waits for the started thread to create its looper.
		start();

	    handler = new Handler(getLooper());

	    this.accessToken = accessToken;
	}

	public void submitTask(final SyncDownloadTask task) {
	    handler.post(new Runnable() {

			@Override
			public void run() {
				// Open an input stream using the task
				int taskId = task.getTaskId();
				String url = task.getUrl();
				
				AppLog.log("Downloading for taskId = " + taskId + " with " + url);
				InputStream inputStream = JSONParser.openInputStream(url, task.getParams(), accessToken);
				syncAdapter.handleTaskResult(inputStream, taskId, TaskThread.this);
			}
	    	
	    });
	}
	
}
