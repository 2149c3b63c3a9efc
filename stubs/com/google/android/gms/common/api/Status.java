/*
 * Stand-in for Google Play services' Status (play-services-games is not served on Maven Central):
 * the outcome of a call; status code 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status {
	public static final int SUCCESS = 0;
	public static final int NETWORK_ERROR = 7;

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == SUCCESS;
	}
}
