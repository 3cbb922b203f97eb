package com.galveto.yellow.map.cluster;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Shows the activity's indeterminate progress indicator when run, if the
 * activity is still alive.
 */
public class DelayedIndeterminateProgressBarRunnable implements Runnable {

	/**
	 * Held weakly so that a delayed post does not keep a finished activity alive. If the activity
	 * has been collected, run() does nothing.
	 */
	private final WeakReference<Activity> activityRef;

	public DelayedIndeterminateProgressBarRunnable(Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void run() {
		Activity activity = this.activityRef.get();
		if (activity != null) {
			activity.setProgressBarIndeterminateVisibility(true);
		}
	}
}
