/*
 * Stand-in for the IronSource mediation SDK's IronSourceError (not served on Maven Central): the
 * reason a load or show failed, as a message.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
	private final String mMessage;

	public IronSourceError(String message) {
		mMessage = message;
	}

	public String getErrorMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return mMessage;
	}
}
