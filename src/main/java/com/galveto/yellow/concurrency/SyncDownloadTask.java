/*
 * Value holder pairing a download URL with a numeric task id, which TaskThread reads when it runs
 * the download.
 */
package com.galveto.yellow.concurrency;

import com.galveto.yellow.net.Params;

public class SyncDownloadTask {

	private String url;
	private int taskId = -1;
	private final Params params = null;
	

	public SyncDownloadTask(String url, int taskId) {
		super();
		this.url = url;
		this.taskId = taskId;
	}
	
	public String getUrl() {
		return url;
	}

	public int getTaskId() {
		return taskId;
	}

	public Params getParams() {
		return params;
	}
}
