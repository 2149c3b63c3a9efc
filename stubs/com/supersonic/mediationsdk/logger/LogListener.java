/*
 * Stand-in for the Supersonic mediation SDK's LogListener (not served on Maven Central): receives
 * the SDK's log lines.
 */
package com.supersonic.mediationsdk.logger;

public interface LogListener {
	void onLog(SupersonicLogger.SupersonicTag tag, String message, int level);
}
