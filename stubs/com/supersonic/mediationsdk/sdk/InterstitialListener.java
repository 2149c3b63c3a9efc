/*
 * Stand-in for the Supersonic mediation SDK's InterstitialListener (not served on Maven Central).
 */
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;

public interface InterstitialListener {
	void onInterstitialShowSuccess();
	void onInterstitialShowFailed(SupersonicError error);
	void onInterstitialReady();
	void onInterstitialOpen();
	void onInterstitialLoadFailed(SupersonicError error);
	void onInterstitialInitSuccess();
	void onInterstitialInitFailed(SupersonicError error);
	void onInterstitialClose();
	void onInterstitialClick();
}
