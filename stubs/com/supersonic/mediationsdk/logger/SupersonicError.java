/*
 * Stand-in for the Supersonic mediation SDK's SupersonicError (not served on Maven Central): the
 * reason an init, load or show failed, as a message.
 */
package com.supersonic.mediationsdk.logger;

public class SupersonicError {
	private final String mMessage;

	public SupersonicError(String message) {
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
