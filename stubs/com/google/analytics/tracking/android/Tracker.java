// Stand-in for Google Analytics v2's Tracker (see EasyTracker): hits are logged, not sent.
package com.google.analytics.tracking.android;

import java.util.logging.Logger;

public class Tracker {
	private static Logger logger = Logger.getLogger("analytics");

	public void setCustomDimension(int index, String value) {}
	public void sendEvent(String category, String action, String label, Long value) {
		logger.fine("event " + category + " " + action + " " + label + " " + value);
	}
	public void sendTiming(String category, long interval, String name, String label) {
		logger.fine("timing " + category + " " + interval + " " + name + " " + label);
	}
}
