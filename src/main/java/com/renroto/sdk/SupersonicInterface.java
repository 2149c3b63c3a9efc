/*
 * Bridges the Supersonic mediation SDK to the game's native code for rewarded video and
 * interstitial ads. init creates one SDK instance, routes SDK logging to the Android log, and
 * registers listeners that log each rewarded-video and interstitial event and forward it to a
 * matching native method. It then starts both ad types with the first two strings of its argument.
 * The SDK instance, a placement held between reward and close, and an init flag are static state
 * shared by every method. play, hasVideo, canPlayVideo, loadIS and showIS dereference the instance
 * without a check, so init must run before any of them.
 */
package com.renroto.sdk;

import android.util.Log;

import com.renroto.tsb2.GameActivity;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

/**
 * All SDK work goes through static members. The offerwall callbacks implemented by an instance of
 * this class only write to the log.
 */
public class SupersonicInterface implements OfferwallListener {
    // Application Macros
    private static final String SUPERSONIC_TAG           = "Supersonic(debug)";

    /**
     * Null until init runs. init, onPause and onResume test it against null, so a second init call
     * does nothing and the lifecycle calls are no-ops before init.
     */
    private static Supersonic s_superSonic = null;
    /**
     * Set by the reward callback and cleared when the ad view closes. A non-null value means a
     * reward is waiting to be reported on close.
     */
    private static Placement  s_superSonicPlacement = null;

    /**
     * Set to true at the end of init and by interstitial init success, and reset to false only by
     * interstitial init failure.
     */
    private static boolean s_superSonicInitialized    = false;

    /**
     * Passes the current game activity to the SDK; does nothing until init has created the
     * instance.
     */
    public static void onPause() {
        if(s_superSonic!=null) {
            s_superSonic.onPause(GameActivity.getActivity());
        }
    }

    public static void onResume() {
        if(s_superSonic!=null) {
            s_superSonic.onResume(GameActivity.getActivity());
        }
    }

    /**
     * Native side of the reward flow, called only from the rewarded-video close callback and only
     * when a reward arrived before that close.
     */
    public static native void onNativeSuperSonicOnWasRewarded();

    public static native void onNativeSuperSonicOnVideoStart();
    public static native void onNativeSuperSonicOnVideoEnd();
    /**
     * Carries no argument: the SDK's available flag is only logged, so native code can call
     * hasVideo to read the current state.
     */
    public static native void onNativeSuperSonicOnVideoAvailabilityChanged();

    public static native void onNativeSuperSonicOnRewardedVideoShowFail();
    public static native void onNativeSuperSonicOnRewardedVideoInitSuccess();
    public static native void onNativeSuperSonicOnRewardedVideoInitFail();
    public static native void onNativeSuperSonicOnRewardedVideoAdRewarded();
    public static native void onNativeSuperSonicOnRewardedVideoAdOpened();
    public static native void onNativeSuperSonicOnRewardedVideoAdClosed();


    public static native void onNativeSuperSonicOnInterstitialShowSuccess();
    /**
     * Receives the text from SupersonicError.getErrorMessage. The other two native methods that
     * take a String get their message the same way.
     */
    public static native void onNativeSuperSonicOnInterstitialShowFailed(String message);
    public static native void onNativeSuperSonicOnInterstitialReady();
    public static native void onNativeSuperSonicOnInterstitialOpen();
    public static native void onNativeSuperSonicOnInterstitialLoadFailed(String message);
    public static native void onNativeSuperSonicOnInterstitialInitSuccess();
    public static native void onNativeSuperSonicOnInterstitialInitFailed(String message);
    public static native void onNativeSuperSonicOnInterstitialClose();
    public static native void onNativeSuperSonicOnInterstitialClick();


    /**
     * params must hold at least two elements, because params[0] and params[1] are read below. A
     * shorter array throws ArrayIndexOutOfBoundsException after the listeners are already
     * registered.
     */
    static void init(String[] params) {
        if (s_superSonic == null) {
            Log.d(SUPERSONIC_TAG, "superSonicInit");
            s_superSonic = SupersonicFactory.getInstance();
            // Re-tags each SDK log line with the SDK tag's string form and ignores the level, so
            // every message goes out at debug level.
            s_superSonic.setLogListener(new LogListener() {
                @Override
                public void onLog(SupersonicLogger.SupersonicTag tag, String message, int level) {
                    Log.d(tag.toString(), "supersonic: " + message);
                }
            });

            // Listeners are registered before the init calls below so that callbacks triggered by
            // those calls have a handler.
            s_superSonic.setRewardedVideoListener(new RewardedVideoListener() {

                /**
                 * Invoked when a rewarded video starts playing.
                 */
                @Override
                public void onVideoStart() {
                    Log.d(SUPERSONIC_TAG, "onVideoStart");
                    onNativeSuperSonicOnVideoStart();
                }

                /**
                 * Invoked when a rewarded video finishes playing.
                 */
                @Override
                public void onVideoEnd() {
                    Log.d(SUPERSONIC_TAG, "onVideoEnd");
                    onNativeSuperSonicOnVideoEnd();
                }

                /**
                 * Invoked when there is a change in the ad availability status.
                 *
                 * @param available whether rewarded videos are available now
                 */
                @Override
                public void onVideoAvailabilityChanged(boolean available) {
                    Log.d(SUPERSONIC_TAG, "onVideoAvailabilityChanged " + available);
                    onNativeSuperSonicOnVideoAvailabilityChanged();
                }

                /**
                 * Invoked when RewardedVideo call to show a rewarded video has failed
                 * SupersonicError contains the reason for the failure.
                 */
                @Override
                public void onRewardedVideoShowFail(SupersonicError error) {
                    Log.d(SUPERSONIC_TAG, "onRewardedVideoShowFail " + error);
                    onNativeSuperSonicOnRewardedVideoShowFail();
                }

                /**
                 * Invoked when RewardedVideo init process succeeded.
                 */
                @Override
                public void onRewardedVideoInitSuccess() {
                    Log.d(SUPERSONIC_TAG, "onRewardedVideoInitSuccess");
                    onNativeSuperSonicOnRewardedVideoInitSuccess();
                }

                /**
                 * Invoked when RewardedVideo init process failed.
                 * SupersonicError contains the reason for the failure.
                 */
                @Override
                public void onRewardedVideoInitFail(SupersonicError error) {
                    Log.d(SUPERSONIC_TAG, "onRewardedVideoInitFail " + error);
                    onNativeSuperSonicOnRewardedVideoInitFail();
                }

                /**
                 * Invoked when the user is rewarded; the placement is kept
                 * until the ad view closes.
                 */
                @Override
                public void onRewardedVideoAdRewarded(Placement placement) {
                    Log.d(SUPERSONIC_TAG, "onRewardedVideoAdRewarded " + placement);
                    // Holds the placement instead of reporting it right away, so the reward is
                    // reported to native code after the ad view closes.
                    s_superSonicPlacement = placement;
                    onNativeSuperSonicOnRewardedVideoAdRewarded();
                }

                /**
                 * Invoked right after the RewardedVideo ad view has opened.
                 */
                @Override
                public void onRewardedVideoAdOpened() {
                    Log.d(SUPERSONIC_TAG, "onRewardedVideoAdOpened");
                    onNativeSuperSonicOnRewardedVideoAdOpened();
                }

                /**
                 * Invoked right after the RewardedVideo ad view has closed;
                 * a pending reward is reported first.
                 */
                @Override
                public void onRewardedVideoAdClosed() {
                    Log.d(SUPERSONIC_TAG, "onRewardedVideoAdClosed");
                    // Example: reward then close gives AdRewarded, then WasRewarded, then
                    // AdClosed. A close with no reward gives only AdClosed. Clearing the placement
                    // stops a later close from reporting the same reward again.
                    if(s_superSonicPlacement!=null) {
                        onNativeSuperSonicOnWasRewarded();
                        s_superSonicPlacement = null;
                    }
                    onNativeSuperSonicOnRewardedVideoAdClosed();
                }
            });

            s_superSonic.setInterstitialListener(new InterstitialListener() {

                /**
                 * Invoked when a call to show an interstitial ad has succeeded.
                 */
                @Override
                public void onInterstitialShowSuccess() {
                    Log.d(SUPERSONIC_TAG, "onInterstitialShowSuccess");
                    onNativeSuperSonicOnInterstitialShowSuccess();
                }

                /**
                 * Invoked when a call to show an interstitial ad has failed.
                 * SupersonicError contains the reason of the failure.
                 */
                @Override
                public void onInterstitialShowFailed(SupersonicError error) {
                    Log.d(SUPERSONIC_TAG, "onInterstitialShowFail " + error);
                    // Forwards only the error's message string; the full error object appears only
                    // in the log line above.
                    onNativeSuperSonicOnInterstitialShowFailed(error.getErrorMessage());
                }

                /**
                 * Invoked when an interstitial ad is ready for show after load is called.
                 */
                @Override
                public void onInterstitialReady() {
                    Log.d(SUPERSONIC_TAG, "onInterstitialReady");
                    onNativeSuperSonicOnInterstitialReady();
                }

                /**
                 * Invoked when the interstitial ad opens.
                 */
                @Override
                public void onInterstitialOpen() {
                    Log.d(SUPERSONIC_TAG, "onInterstitialOpen");
                    onNativeSuperSonicOnInterstitialOpen();
                }

                /**
                 * Invoked when the ad fails to load.
                 * SupersonicError contains the reason of the failure.
                 */
                @Override
                public void onInterstitialLoadFailed(SupersonicError error) {
                    Log.d(SUPERSONIC_TAG, "onInterstitialLoadFailed " + error);
                    onNativeSuperSonicOnInterstitialLoadFailed(error.getErrorMessage());
                }

                /**
                 * Invoked when the Interstitial init process succeeded.
                 */
                @Override
                public void onInterstitialInitSuccess() {
                    Log.d(SUPERSONIC_TAG, "onInterstitialInitSuccess");
                    onNativeSuperSonicOnInterstitialInitSuccess();
                    // The flag is set after native code has been notified, so a native handler
                    // that runs inside this callback still sees the earlier value.
                    s_superSonicInitialized = true;
                }

                /**
                 * Invoked when the Interstitial init process failed.
                 * SupersonicError contains the reason of the failure.
                 */
                @Override
                public void onInterstitialInitFailed(SupersonicError error) {
                    Log.d(SUPERSONIC_TAG, "onInterstitialInitFail " + error);
                    onNativeSuperSonicOnInterstitialInitFailed(error.getErrorMessage());
                    s_superSonicInitialized = false;
                }

                /**
                 * Invoked when the interstitial ad is closed
                 */
                @Override
                public void onInterstitialClose() {
                    Log.d(SUPERSONIC_TAG, "onInterstitialAdClosed");
                    onNativeSuperSonicOnInterstitialClose();
                }

                /**
                 * Invoked when the user has clicked the interstitial ad.
                 */
                @Override
                public void onInterstitialClick() {
                    Log.d(SUPERSONIC_TAG, "onInterstitialAdClicked");
                    onNativeSuperSonicOnInterstitialClick();
                }
            });

            // Both ad types start with the same two parameters, in the same order.
            s_superSonic.initRewardedVideo(GameActivity.getActivity(), params[0], params[1]);
            s_superSonic.initInterstitial(GameActivity.getActivity(), params[0], params[1]);
            // Set to true as soon as both init calls return, whatever their outcome; an
            // interstitial init failure later resets it to false.
            s_superSonicInitialized = true;
        }
    }

    /**
     * Returns true when a video was available and a show was requested, not when it actually
     * played. The real outcome arrives through the rewarded-video callbacks. Calling this before
     * init throws NullPointerException inside hasVideo.
     */
    public static boolean play(String placementName) {
        boolean status = false;
        Log.d(SUPERSONIC_TAG, "superSonicPlay");
        if (!hasVideo()) {
            status = false;
        } else {
            // The placement name goes straight to the SDK; this method does not check a cap for
            // it, which canPlayVideo does separately.
            s_superSonic.showRewardedVideo(placementName);
            status = true;
        }
        return status;
    }

    public static boolean hasVideo() {
        Log.d(SUPERSONIC_TAG, "hasVideo");
        // Asks the SDK directly on each call rather than caching the availability callback's flag,
        // and logs every query.
        return s_superSonic.isRewardedVideoAvailable();
    }

    public static void checkIntegration() {
        // Runs the SDK's integration check against the current game activity. Unlike the other SDK
        // calls, it does not use the stored instance.
        IntegrationHelper.validateIntegration(GameActivity.getActivity());
    }

    public static boolean canPlayVideo(String placementName) {
        // True when the SDK reports the placement as not capped. This does not check whether a
        // video is loaded, so callers pair it with hasVideo.
        return !s_superSonic.isRewardedVideoPlacementCapped(placementName);
    }

    public static void loadIS() {
        // Starts a load. The result arrives later as onInterstitialReady or
        // onInterstitialLoadFailed, which are forwarded to native code.
        s_superSonic.loadInterstitial();
    }

    public static void showIS(String placementName) {
        // The result arrives as onInterstitialShowSuccess or onInterstitialShowFailed, then open
        // and close callbacks, each forwarded to native code.
        s_superSonic.showInterstitial(placementName);
    }

    /**
     * None of the offerwall callbacks reach native code; they only log the event and any error.
     */
    @Override
    public void onOfferwallInitSuccess() {
        Log.d(SUPERSONIC_TAG, "onOfferwallInitSuccess");
    }

    @Override
    public void onOfferwallInitFail(SupersonicError error) {
        Log.d(SUPERSONIC_TAG, "onOfferwallInitFail " + error);
    }

    @Override
    public void onOfferwallOpened() {
        Log.d(SUPERSONIC_TAG, "onOfferwallOpened");
    }

    @Override
    public void onOfferwallShowFail(SupersonicError error) {
        Log.d(SUPERSONIC_TAG, "onOfferwallShowFail " + error);
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        // Logs all three values the SDK passes in.
        Log.d(SUPERSONIC_TAG, "onOfferwallAdCredited credits:" + credits + " totalCredits:" + totalCredits + " totalCreditsFlag:" + totalCreditsFlag);

        // Always returns false after logging; no credits are applied here.
        return false;
    }

    @Override
    public void onGetOfferwallCreditsFail(SupersonicError error) {
        Log.d(SUPERSONIC_TAG, "onGetOfferwallCreditsFail " + error);
    }

    @Override
    public void onOfferwallClosed() {
        Log.d(SUPERSONIC_TAG, "onOfferwallClosed");
    }
}
