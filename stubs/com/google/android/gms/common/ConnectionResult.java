/*
 * Stand-in for Google Play services' ConnectionResult (play-services-games is not served on Maven
 * Central): why a GoogleApiClient could not connect, and the activity that resolves it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	private final Intent mResolution;
	private final String mErrorMessage;

	public ConnectionResult(int errorCode, Intent resolution, String errorMessage) {
		mErrorCode = errorCode;
		mResolution = resolution;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** Starts the resolving activity; its result comes back to activity.onActivityResult with requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (mResolution == null) {
			throw new IntentSender.SendIntentException("no resolution");
		}
		activity.startActivityForResult(mResolution, requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mErrorCode + ", resolution=" + mResolution + ", message=" + mErrorMessage + "}";
	}
}
