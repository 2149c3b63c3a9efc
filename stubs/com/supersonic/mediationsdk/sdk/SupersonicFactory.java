/*
 * Stand-in for the Supersonic mediation SDK's SupersonicFactory (not served on Maven Central): it
 * hands out the one Supersonic instance of the process.
 */
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory {
	private static Supersonic sInstance;

	public static synchronized Supersonic getInstance() {
		if (sInstance == null) {
			sInstance = new Supersonic();
		}
		return sInstance;
	}

	/** For tests: the next getInstance gives a new instance, as in a new process. */
	public static synchronized void resetForTests() {
		sInstance = null;
	}
}
