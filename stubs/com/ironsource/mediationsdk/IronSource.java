/*
 * Stand-in for the IronSource mediation SDK's IronSource (not served on Maven Central). It keeps
 * the listeners, the user id and the activity in front, and has no ad until the network's side
 * fills one (networkFills* below, played by a test). Callbacks run at once on the calling thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashSet;
import java.util.Set;

public class IronSource {
	private static final String TAG = "IronSource";

	private static RewardedVideoListener sRewardedVideoListener;
	private static InterstitialListener sInterstitialListener;
	private static String sUserId;
	private static boolean sInitialized;
	/** The activity ads are shown on: set by init and onResume, cleared by onPause. */
	private static Activity sActivity;
	private static boolean sVideoFilled;
	private static boolean sInterstitialFilled;
	private static boolean sInterstitialReady;
	private static final Set<String> sCappedPlacements = new HashSet<>();

	/** Google Play services' advertising id; there is none without Play services. */
	public static String getAdvertiserId(Context context) {
		return "";
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener) {
		sRewardedVideoListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener) {
		sInterstitialListener = listener;
	}

	public static void setUserId(String userId) {
		sUserId = userId;
	}

	public static void init(Activity activity, String appKey) {
		if (activity == null || TextUtils.isEmpty(appKey)) {
			Log.e(TAG, "init needs an activity and an app key");
			return;
		}
		Log.d(TAG, "init " + appKey + " user " + sUserId);
		sActivity = activity;
		sInitialized = true;
	}

	public static void onResume(Activity activity) {
		sActivity = activity;
	}

	public static void onPause(Activity activity) {
		sActivity = null;
	}

	public static boolean isRewardedVideoAvailable() {
		return sInitialized && sVideoFilled;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName) {
		return sCappedPlacements.contains(placementName);
	}

	public static void showRewardedVideo(String placementName) {
		String failure = showFailure(isRewardedVideoAvailable());
		if (failure == null && isRewardedVideoPlacementCapped(placementName)) {
			failure = "Placement " + placementName + " is capped";
		}
		if (failure != null) {
			sRewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(failure));
			return;
		}
		sVideoFilled = false;
		sRewardedVideoListener.onRewardedVideoAdOpened();
		sRewardedVideoListener.onRewardedVideoAdStarted();
		sRewardedVideoListener.onRewardedVideoAdEnded();
		sRewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName));
		sRewardedVideoListener.onRewardedVideoAdClosed();
		sRewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
	}

	public static void loadInterstitial() {
		if (!sInitialized || !sInterstitialFilled) {
			sInterstitialListener.onInterstitialAdLoadFailed(new IronSourceError(
					sInitialized ? "No ads to show" : "IronSource is not initialized"));
			return;
		}
		sInterstitialFilled = false;
		sInterstitialReady = true;
		sInterstitialListener.onInterstitialAdReady();
	}

	public static void showInterstitial(String placementName) {
		String failure = showFailure(sInterstitialReady);
		if (failure != null) {
			sInterstitialListener.onInterstitialAdShowFailed(new IronSourceError(failure));
			return;
		}
		sInterstitialReady = false;
		sInterstitialListener.onInterstitialAdOpened();
		sInterstitialListener.onInterstitialAdShowSucceeded();
		sInterstitialListener.onInterstitialAdClosed();
	}

	private static String showFailure(boolean loaded) {
		if (!loaded) {
			return "No ads to show";
		}
		if (sActivity == null) {
			return "The app is in the background";
		}
		return null;
	}

	/** The network's side: a rewarded video is filled for the initialized SDK. */
	public static void networkFillsRewardedVideo() {
		if (!sInitialized) {
			throw new IllegalStateException("IronSource is not initialized");
		}
		sVideoFilled = true;
		sRewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
	}

	/** The network's side: an interstitial is on offer for the next loadInterstitial. */
	public static void networkFillsInterstitial() {
		sInterstitialFilled = true;
	}

	/** The network's side: the placement has reached its cap. */
	public static void networkCapsPlacement(String placementName) {
		sCappedPlacements.add(placementName);
	}

	/** For tests: back to the state of a new process. */
	public static void resetForTests() {
		sRewardedVideoListener = null;
		sInterstitialListener = null;
		sUserId = null;
		sInitialized = false;
		sActivity = null;
		sVideoFilled = false;
		sInterstitialFilled = false;
		sInterstitialReady = false;
		sCappedPlacements.clear();
	}
}
