/*
 * Stand-in for the Supersonic mediation SDK's Supersonic (not served on Maven Central). It keeps
 * the listeners and the activity in front, and has no ad until the network's side fills one
 * (networkFills* below, played by a test). Callbacks run at once on the calling thread.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;

import java.util.HashSet;
import java.util.Set;

/**
 * Each init checks the activity, app key and user id, reports success or failure to its listener
 * and, on success, records the activity that later gates every show. An ad is offered only after
 * the network's side fills it: a rewarded video needs init then networkFillsRewardedVideo, an
 * interstitial needs networkFillsInterstitial then loadInterstitial. Each show consumes its fill
 * and fires open-to-close callbacks in one call. Listeners must be set before init, load or show,
 * since they are called without a null check.
 */
public class Supersonic {
	private LogListener mLogListener;
	private RewardedVideoListener mRewardedVideoListener;
	private InterstitialListener mInterstitialListener;
	private boolean mVideoInitialized;
	private boolean mInterstitialInitialized;
	/** The activity ads are shown on: set by the inits and onResume, cleared by onPause. */
	private Activity mActivity;
	private boolean mVideoFilled;
	private boolean mInterstitialFilled;
	private boolean mInterstitialReady;
	private final Set<String> mCappedPlacements = new HashSet<>();

	Supersonic() {
	}

	public void setLogListener(LogListener listener) {
		mLogListener = listener;
	}

	public void setRewardedVideoListener(RewardedVideoListener listener) {
		mRewardedVideoListener = listener;
	}

	public void setInterstitialListener(InterstitialListener listener) {
		mInterstitialListener = listener;
	}

	public void initRewardedVideo(Activity activity, String appKey, String userId) {
		String failure = initFailure(activity, appKey, userId);
		log("initRewardedVideo " + appKey + " " + userId + (failure == null ? "" : ": " + failure));
		if (failure != null) {
			mRewardedVideoListener.onRewardedVideoInitFail(new SupersonicError(failure));
			return;
		}
		mActivity = activity;
		mVideoInitialized = true;
		mRewardedVideoListener.onRewardedVideoInitSuccess();
	}

	public void initInterstitial(Activity activity, String appKey, String userId) {
		String failure = initFailure(activity, appKey, userId);
		log("initInterstitial " + appKey + " " + userId + (failure == null ? "" : ": " + failure));
		if (failure != null) {
			mInterstitialListener.onInterstitialInitFailed(new SupersonicError(failure));
			return;
		}
		mActivity = activity;
		mInterstitialInitialized = true;
		mInterstitialListener.onInterstitialInitSuccess();
	}

	private static String initFailure(Activity activity, String appKey, String userId) {
		if (activity == null) {
			return "No activity";
		}
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(userId)) {
			return "Missing app key or user id";
		}
		return null;
	}

	private void log(String message) {
		if (mLogListener != null) {
			mLogListener.onLog(SupersonicLogger.SupersonicTag.API, message, 1);
		}
	}

	public void onResume(Activity activity) {
		mActivity = activity;
	}

	public void onPause(Activity activity) {
		mActivity = null;
	}

	public boolean isRewardedVideoAvailable() {
		return mVideoInitialized && mVideoFilled;
	}

	public boolean isRewardedVideoPlacementCapped(String placementName) {
		return mCappedPlacements.contains(placementName);
	}

	public void showRewardedVideo(String placementName) {
		String failure = showFailure(isRewardedVideoAvailable());
		if (failure == null && isRewardedVideoPlacementCapped(placementName)) {
			failure = "Placement " + placementName + " is capped";
		}
		if (failure != null) {
			mRewardedVideoListener.onRewardedVideoShowFail(new SupersonicError(failure));
			return;
		}
		mVideoFilled = false;
		mRewardedVideoListener.onRewardedVideoAdOpened();
		mRewardedVideoListener.onVideoStart();
		mRewardedVideoListener.onVideoEnd();
		mRewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName));
		mRewardedVideoListener.onRewardedVideoAdClosed();
		mRewardedVideoListener.onVideoAvailabilityChanged(false);
	}

	public void loadInterstitial() {
		if (!mInterstitialInitialized || !mInterstitialFilled) {
			mInterstitialListener.onInterstitialLoadFailed(new SupersonicError(
					mInterstitialInitialized ? "No ads to show" : "Interstitial is not initialized"));
			return;
		}
		mInterstitialFilled = false;
		mInterstitialReady = true;
		mInterstitialListener.onInterstitialReady();
	}

	public void showInterstitial(String placementName) {
		String failure = showFailure(mInterstitialReady);
		if (failure != null) {
			mInterstitialListener.onInterstitialShowFailed(new SupersonicError(failure));
			return;
		}
		mInterstitialReady = false;
		mInterstitialListener.onInterstitialOpen();
		mInterstitialListener.onInterstitialShowSuccess();
		mInterstitialListener.onInterstitialClose();
	}

	private String showFailure(boolean loaded) {
		if (!loaded) {
			return "No ads to show";
		}
		if (mActivity == null) {
			return "The app is in the background";
		}
		return null;
	}

	/** The network's side: a rewarded video is filled once rewarded video is initialized. */
	public void networkFillsRewardedVideo() {
		if (!mVideoInitialized) {
			throw new IllegalStateException("Rewarded video is not initialized");
		}
		mVideoFilled = true;
		mRewardedVideoListener.onVideoAvailabilityChanged(true);
	}

	/** The network's side: an interstitial is on offer for the next loadInterstitial. */
	public void networkFillsInterstitial() {
		mInterstitialFilled = true;
	}

	/** The network's side: the placement has reached its cap. */
	public void networkCapsPlacement(String placementName) {
		mCappedPlacements.add(placementName);
	}
}
