/*
 * Stand-in for Google Analytics' Tracker (an outside analytics service that cannot be used
 * here): events are accepted and dropped.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
