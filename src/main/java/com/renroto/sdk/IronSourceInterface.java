/*
 * Connects the IronSource mediation SDK's rewarded video and interstitial ads to native game code.
 * The static methods that native code calls start, load and show ads, and the listeners installed
 * by initIronSource forward each SDK event to a matching native method. init looks up the
 * advertiser id on a background thread and only then calls initIronSource, so the listeners are in
 * place before IronSource.init runs. The video-open flag and the pending reward placement decide
 * whether WasRewarded goes out at the close or at once. The offerwall callbacks only log.
 */
package com.renroto.sdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.renroto.tsb2.GameActivity;

public class IronSourceInterface implements OfferwallListener  {
	
	/**
	 * Tag for every debug log line in this class.
	 */
	private static final String IRONSOURCE_TAG = "IronSource(debug)";

	/**
	 * Set to true only after initIronSource has called IronSource.init.
	 */
	private static boolean s_ironSourceInitialized = false;
	/**
	 * Holds a reward that has not yet been reported through WasRewarded. It is non-null only after
	 * a reward arrives while the video is open, and is cleared at the close.
	 */
	private static Placement s_ironSourcePlacement = null;  
	/** Set from open to close of a rewarded video; a reward that comes after the close is reported at once. */
	private static boolean s_ironSourceVideoOpen = false;
	
	private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
	/**
	 * User id passed to IronSource when the advertiser id lookup gives null or an empty string.
	 */
	private static final String FALLBACK_USER_ID = "userId";

	/**
	 * Checks only whether the placement has reached its cap, not whether a video is loaded. play
	 * checks availability and never checks capping, so callers may need both.
	 */
	public static boolean canPlayVideo(String location)
	{	
		return !IronSource.isRewardedVideoPlacementCapped(location);
	}

	public static void checkIntegration() {
		IntegrationHelper.validateIntegration(GameActivity.getActivity());
	}
	
	/**
	 * Asks the SDK on every call instead of caching, so the answer reflects the latest
	 * availability.
	 */
	public static boolean hasVideo()
	{
		boolean hasVideo = IronSource.isRewardedVideoAvailable();
		Log.d(IRONSOURCE_TAG, "hasVideo = " + hasVideo);
		return hasVideo;
	}
	
	public static void init(String[] args)
	{
		 // The advertiser id lookup runs in doInBackground, off the main thread. onPostExecute
		 // then runs initIronSource on the main thread. For example, an adId of null or "" becomes
		 // "userId".
		 new AsyncTask<Void, Void, String>() {
		        @Override
		        protected String doInBackground(Void... arg0) {
		            return IronSource.getAdvertiserId(GameActivity.getActivity());
		        }

		        @Override
		        protected void onPostExecute(String adId) {
		            String userId = TextUtils.isEmpty(adId) ? FALLBACK_USER_ID : adId;
		            IronSourceInterface.initIronSource(APP_KEY, userId);
		       }
		    }.execute();
	}

	/**
	 * Registers both listeners before setUserId and IronSource.init, so the SDK has them when it
	 * starts reporting. Both InitSuccess callbacks go to native code as soon as the listeners are
	 * set, before init is called.
	 */
	static void initIronSource(String appKey,  final String userId) {
		IronSource.setRewardedVideoListener(new RewardedVideoListener() {
		
			@Override
			public void onRewardedVideoAdClicked(Placement placement) {
			}

			@Override
			public void onRewardedVideoAdClosed() {
				// WasRewarded is sent before RewardedVideoAdClosed, so native code sees the reward
				// before it handles the close. Clearing the placement keeps a later close from
				// reporting the same reward again.
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onRewardedVideoAdClosed");
				s_ironSourceVideoOpen = false;
				if (s_ironSourcePlacement != null) {
					IronSourceInterface.onNativeIronSourceOnWasRewarded();
					s_ironSourcePlacement = null;
				}

				IronSourceInterface.onNativeIronSourceOnRewardedVideoAdClosed();
				
			}
			
			@Override
			public void onRewardedVideoAdEnded() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onVideoEnd");
				IronSourceInterface.onNativeIronSourceOnVideoEnd();
			}

			@Override
			public void onRewardedVideoAdOpened() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onRewardedVideoAdOpened");
				// The flag is set before native code hears of the open, so a reward that arrives
				// during playback is held until the close.
				s_ironSourceVideoOpen = true;
				IronSourceInterface.onNativeIronSourceOnRewardedVideoAdOpened();
			}

			@Override
			public void onRewardedVideoAdRewarded(Placement placement) {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onRewardedVideoAdRewarded " + placement );
				// A reward recorded before the close reaches WasRewarded at the close, one after it
				// at once. Rewarded itself is forwarded right away.
				s_ironSourcePlacement = placement;
				IronSourceInterface.onNativeIronSourceOnRewardedVideoAdRewarded();
				// A reward that comes before any open also takes this branch, because the flag
				// starts out false.
				if (!s_ironSourceVideoOpen) {
					IronSourceInterface.onNativeIronSourceOnWasRewarded();
					s_ironSourcePlacement = null;
				}
			}

			@Override
			public void onRewardedVideoAdShowFailed(IronSourceError error) {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onRewardedVideoShowFail " + error);
				IronSourceInterface.onNativeIronSourceOnRewardedVideoShowFail();
			}
			
			@Override
			public void onRewardedVideoAdStarted() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onVideoStart");
				IronSourceInterface.onNativeIronSourceOnVideoStart();
			}
			
			@Override
			public void onRewardedVideoAvailabilityChanged(boolean available) {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onVideoAvailabilityChanged " + available);
				// The availability value is only logged. Native code has to call hasVideo to read
				// it.
				IronSourceInterface.onNativeIronSourceOnVideoAvailabilityChanged();
			}
				
		});
		
		IronSource.setInterstitialListener(new InterstitialListener() {
			
			@Override
			public void onInterstitialAdClicked() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialAdClicked");
				IronSourceInterface.onNativeIronSourceOnInterstitialClick();
			}
			
			@Override
			public void onInterstitialAdClosed() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialAdClosed");
				IronSourceInterface.onNativeIronSourceOnInterstitialClose();
			}
			
			@Override
			public void onInterstitialAdLoadFailed(IronSourceError error) {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialLoadFailed " + error );
				// Only the error's message text crosses to native code.
				IronSourceInterface.onNativeIronSourceOnInterstitialLoadFailed(error.getErrorMessage());
			}
			
			@Override
			public void onInterstitialAdOpened() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialOpen");
				IronSourceInterface.onNativeIronSourceOnInterstitialOpen();
			}
			
			@Override
			public void onInterstitialAdReady() {

				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialReady");
				IronSourceInterface.onNativeIronSourceOnInterstitialReady();
			}
			
			@Override
			public void onInterstitialAdShowFailed(IronSourceError error) {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialShowFail " + error );
				IronSourceInterface.onNativeIronSourceOnInterstitialShowFailed(error.getErrorMessage());
			}
			
			@Override
			public void onInterstitialAdShowSucceeded() {
				Log.d(IRONSOURCE_TAG, "IronSource(debug) onInterstitialShowSuccess");
				IronSourceInterface.onNativeIronSourceOnInterstitialShowSuccess();
			}
		});
		
		IronSourceInterface.onNativeIronSourceOnRewardedVideoInitSuccess();
		IronSourceInterface.onNativeIronSourceOnInterstitialInitSuccess();
		
		IronSource.setUserId(userId);
		IronSource.init(GameActivity.getActivity(), appKey);
		s_ironSourceInitialized = true;
	}
	
	/**
	 * Starts an interstitial load. The result arrives later through onInterstitialAdReady or
	 * onInterstitialAdLoadFailed.
	 */
	public static void loadIS() {
		Log.d(IRONSOURCE_TAG, "loadIS");
		IronSource.loadInterstitial();
	}
	
	/**
	 * The native library implements these methods. Calling one before that library is loaded
	 * throws UnsatisfiedLinkError.
	 */
	public static native void onNativeIronSourceOnInterstitialClick();
	public static native void onNativeIronSourceOnInterstitialClose();
	public static native void onNativeIronSourceOnInterstitialInitFailed(String message);
	public static native void onNativeIronSourceOnInterstitialInitSuccess();
	public static native void onNativeIronSourceOnInterstitialLoadFailed(String message);
	public static native void onNativeIronSourceOnInterstitialOpen();
	public static native void onNativeIronSourceOnInterstitialReady();
	public static native void onNativeIronSourceOnInterstitialShowFailed(String message);
	public static native void onNativeIronSourceOnInterstitialShowSuccess();
	public static native void onNativeIronSourceOnRewardedVideoAdClosed();
	public static native void onNativeIronSourceOnRewardedVideoAdOpened();
	public static native void onNativeIronSourceOnRewardedVideoAdRewarded();
	public static native void onNativeIronSourceOnRewardedVideoInitFail();
	public static native void onNativeIronSourceOnRewardedVideoInitSuccess();
	public static native void onNativeIronSourceOnRewardedVideoShowFail();
	public static native void onNativeIronSourceOnVideoAvailabilityChanged();
	public static native void onNativeIronSourceOnVideoEnd();
	public static native void onNativeIronSourceOnVideoStart();
	public static native void onNativeIronSourceOnWasRewarded();
	
	/**
	 * Passes the activity lifecycle on to the SDK, using the same activity that init used.
	 */
	public static void onPause() {
		IronSource.onPause(GameActivity.getActivity());
	}
	
	public static void onResume()
	{
		IronSource.onResume(GameActivity.getActivity());
	}

	
	/**
	 * Returns false without showing anything when no video is available. A true result only means
	 * a show was requested; the outcome arrives as listener events.
	 */
	public static boolean play(String location)
	{	
		boolean hasVideo = hasVideo();
		Log.d(IRONSOURCE_TAG, "play loc: " + location + " hasVideo : " + hasVideo);
		if(!hasVideo)
		{
			return false;
		}
		IronSource.showRewardedVideo(location);
		return true;
	}
	
	/**
	 * Shows the interstitial with no availability check. Any failure comes back through
	 * onInterstitialAdShowFailed.
	 */
	public static void showIS(String location) {
		Log.d(IRONSOURCE_TAG, "showIS");
		IronSource.showInterstitial(location);
	}

    @Override
    public void onOfferwallAvailable(boolean isAvailable) {

    }

    @Override
    public void onOfferwallOpened() {
        Log.d(IRONSOURCE_TAG, "IronSource(debug) onOfferwallOpened" );
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError error) {
        Log.d(IRONSOURCE_TAG, "IronSource(debug) onOfferwallShowFailed " + error );
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        Log.d(IRONSOURCE_TAG, "IronSource(debug) onOfferwallAdCredited credits:" + credits + " totalCredits:" + totalCredits + " totalCreditsFlag:" + totalCreditsFlag );
        return false;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError error) {
        Log.d(IRONSOURCE_TAG, "IronSource(debug) onGetOfferwallCreditsFailed " + error );
    }

    @Override
    public void onOfferwallClosed() {
        Log.d(IRONSOURCE_TAG, "IronSource(debug) onOfferwallClosed" );
    }
}
