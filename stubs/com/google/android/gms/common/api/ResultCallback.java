/*
 * Stand-in for Google Play services' ResultCallback (play-services-games is not served on Maven
 * Central): receives a PendingResult's answer on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
	void onResult(R result);
}
