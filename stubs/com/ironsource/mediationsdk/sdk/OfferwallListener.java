/*
 * Stand-in for the IronSource mediation SDK's OfferwallListener (not served on Maven Central). The
 * game implements it but never registers it, so the stand-in never calls it.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface OfferwallListener {
	void onOfferwallAvailable(boolean isAvailable);
	void onOfferwallOpened();
	void onOfferwallShowFailed(IronSourceError error);
	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	void onGetOfferwallCreditsFailed(IronSourceError error);
	void onOfferwallClosed();
}
