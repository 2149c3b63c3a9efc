/*
 * Stand-in for the Supersonic mediation SDK's RewardedVideoListener (not served on Maven Central).
 */
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public interface RewardedVideoListener {
	void onVideoStart();
	void onVideoEnd();
	void onVideoAvailabilityChanged(boolean available);
	void onRewardedVideoShowFail(SupersonicError error);
	void onRewardedVideoInitSuccess();
	void onRewardedVideoInitFail(SupersonicError error);
	void onRewardedVideoAdRewarded(Placement placement);
	void onRewardedVideoAdOpened();
	void onRewardedVideoAdClosed();
}
