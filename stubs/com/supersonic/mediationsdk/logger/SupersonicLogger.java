/*
 * Stand-in for the Supersonic mediation SDK's SupersonicLogger (not served on Maven Central): only
 * the tags its log lines carry.
 */
package com.supersonic.mediationsdk.logger;

public class SupersonicLogger {
	public enum SupersonicTag {
		API
	}
}
