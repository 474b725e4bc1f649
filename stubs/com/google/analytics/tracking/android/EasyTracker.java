// Stand-in for Google Analytics v2's EasyTracker, which no reachable registry serves: only the
// members the app calls; it keeps nothing and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() { return sInstance; }
	public static Tracker getTracker() { return sTracker; }

	public void setContext(Context ctxt) {}
	public void activityStart(Activity activity) {}
	public void activityStop(Activity activity) {}
}
