/*
 * Stand-in for the Facebook SDK's AccessTokenTracker (not in facebook-core 17.0.0): it tracks
 * from when it is made until stopTracking().
 */
package com.facebook;

public class AccessTokenTracker {
	private boolean tracking;

	public AccessTokenTracker() {
		tracking = true;
	}

	public void stopTracking() {
		tracking = false;
	}

	public boolean isTracking() {
		return tracking;
	}
}
