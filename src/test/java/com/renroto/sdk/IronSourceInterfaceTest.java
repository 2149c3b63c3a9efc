/*
 * Exercises IronSourceInterface's rewarded video and interstitial calls inside a started
 * GameActivity, while calls on IronSource such as networkFillsRewardedVideo and
 * networkCapsPlacement decide fill and caps. ShadowIronSourceInterface records the native
 * callbacks in NativeCalls for tests to compare in order. Before each test IronSource is reset,
 * the app started, and init run with its AsyncTask executed inline and the looper idled, so both
 * init callbacks are already recorded.
 */
package com.renroto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tsb2.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** IronSourceInterface's jobs, with the app started and the network's side played here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IronSourceInterfaceTest.ShadowIronSourceInterface.class)
public class IronSourceInterfaceTest {
	/**
	 * Native callbacks are replaced to record short names, keeping the message for the two
	 * interstitial failures.
	 */
	@Implements(IronSourceInterface.class)
	public static class ShadowIronSourceInterface {
		@Implementation protected static void onNativeIronSourceOnRewardedVideoInitSuccess() { NativeCalls.add("VideoInitSuccess"); }
		@Implementation protected static void onNativeIronSourceOnInterstitialInitSuccess() { NativeCalls.add("InterstitialInitSuccess"); }
		@Implementation protected static void onNativeIronSourceOnVideoAvailabilityChanged() { NativeCalls.add("AvailabilityChanged"); }
		@Implementation protected static void onNativeIronSourceOnRewardedVideoAdOpened() { NativeCalls.add("Opened"); }
		@Implementation protected static void onNativeIronSourceOnVideoStart() { NativeCalls.add("Start"); }
		@Implementation protected static void onNativeIronSourceOnVideoEnd() { NativeCalls.add("End"); }
		@Implementation protected static void onNativeIronSourceOnRewardedVideoAdRewarded() { NativeCalls.add("Rewarded"); }
		@Implementation protected static void onNativeIronSourceOnWasRewarded() { NativeCalls.add("WasRewarded"); }
		@Implementation protected static void onNativeIronSourceOnRewardedVideoAdClosed() { NativeCalls.add("Closed"); }
		@Implementation protected static void onNativeIronSourceOnRewardedVideoShowFail() { NativeCalls.add("ShowFail"); }
		@Implementation protected static void onNativeIronSourceOnInterstitialLoadFailed(String m) { NativeCalls.add("ISLoadFailed", m); }
		@Implementation protected static void onNativeIronSourceOnInterstitialReady() { NativeCalls.add("ISReady"); }
		@Implementation protected static void onNativeIronSourceOnInterstitialOpen() { NativeCalls.add("ISOpen"); }
		@Implementation protected static void onNativeIronSourceOnInterstitialShowSuccess() { NativeCalls.add("ISShowSuccess"); }
		@Implementation protected static void onNativeIronSourceOnInterstitialClose() { NativeCalls.add("ISClose"); }
		@Implementation protected static void onNativeIronSourceOnInterstitialShowFailed(String m) { NativeCalls.add("ISShowFailed", m); }
	}

	/**
	 * The callback order for one shown rewarded video: Rewarded and WasRewarded come before
	 * Closed, and AvailabilityChanged last as the video is used up.
	 */
	private static final List<String> REWARDED_SHOW = Arrays.asList("Opened()", "Start()", "End()", "Rewarded()",
			"WasRewarded()", "Closed()", "AvailabilityChanged()");

	ActivityController<GameActivity> controller;

	@Before
	public void startAppAndInit() {
		// IronSource holds listeners and fill state statically, so it is reset before the app
		// starts and registers anew.
		IronSource.resetForTests();
		AppHost.prepare();
		controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
		NativeCalls.clear();
		// init fetches the advertiser id in an AsyncTask: run it inline, its result on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IronSourceInterface.init(new String[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initSetsListenersAndReportsBothInits() {
		// Both inits report with no video filled; filling one adds AvailabilityChanged as the
		// third entry and makes hasVideo true.
		assertEquals(Arrays.asList("VideoInitSuccess()", "InterstitialInitSuccess()"), NativeCalls.all());
		assertFalse(IronSourceInterface.hasVideo());
		IronSource.networkFillsRewardedVideo();
		assertEquals("AvailabilityChanged()", NativeCalls.all().get(2));
		assertTrue(IronSourceInterface.hasVideo());
	}

	@Test
	public void playShowsAFilledVideoAndReportsTheRewardBeforeClose() {
		NativeCalls.clear();
		// With no fill, play returns false and reports nothing; once filled it returns true, runs
		// the whole show and leaves no video.
		assertFalse(IronSourceInterface.play("Home"));
		assertTrue(NativeCalls.all().isEmpty());

		IronSource.networkFillsRewardedVideo();
		NativeCalls.clear();
		assertTrue(IronSourceInterface.play("Home"));
		assertEquals(REWARDED_SHOW, NativeCalls.all());
		assertFalse(IronSourceInterface.hasVideo());
	}

	@Test
	public void aRewardDeliveredAfterTheCloseIsReportedAtOnceAndOnlyForItsView() {
		// Takes the listener registered with IronSource from its private static field, so
		// callbacks can be driven in an order the network might send them.
		RewardedVideoListener sdk = ReflectionHelpers.getStaticField(IronSource.class, "sRewardedVideoListener");
		NativeCalls.clear();
		sdk.onRewardedVideoAdOpened();
		sdk.onRewardedVideoAdClosed();
		// A reward that comes after Closed is still reported at once with WasRewarded; the next
		// view, with no reward, gives only Opened and Closed.
		sdk.onRewardedVideoAdRewarded(new Placement("Home"));
		sdk.onRewardedVideoAdOpened();
		sdk.onRewardedVideoAdClosed();
		assertEquals(Arrays.asList("Opened()", "Closed()", "Rewarded()", "WasRewarded()", "Opened()", "Closed()"),
				NativeCalls.all());
	}

	@Test
	public void canPlayVideoChecksOnlyTheCap() {
		// canPlayVideo looks only at the placement cap, not fill: Home is playable with no video
		// until capped, and Shop stays playable.
		assertTrue(IronSourceInterface.canPlayVideo("Home"));
		IronSource.networkCapsPlacement("Home");
		assertFalse(IronSourceInterface.canPlayVideo("Home"));
		assertTrue(IronSourceInterface.canPlayVideo("Shop"));
	}

	@Test
	public void interstitialLoadsOnlyWhenFilledAndShowsOnce() {
		NativeCalls.clear();
		// The first load fails with no fill; once filled, load reports ready and one show uses the
		// ad, so the second show fails with the same message.
		IronSourceInterface.loadIS();
		IronSource.networkFillsInterstitial();
		IronSourceInterface.loadIS();
		IronSourceInterface.showIS("Level");
		IronSourceInterface.showIS("Level");
		assertEquals(Arrays.asList("ISLoadFailed(No ads to show)", "ISReady()", "ISOpen()", "ISShowSuccess()",
				"ISClose()", "ISShowFailed(No ads to show)"), NativeCalls.all());
	}

	@Test
	public void pauseAndResumeOfTheAppReachIronSource() {
		IronSource.networkFillsRewardedVideo();
		// While the activity is paused, play still returns true but the show fails; after resume
		// the same fill plays through.
		controller.pause();
		NativeCalls.clear();
		assertTrue(IronSourceInterface.play("Home"));
		assertEquals(Arrays.asList("ShowFail()"), NativeCalls.all());

		controller.resume();
		NativeCalls.clear();
		assertTrue(IronSourceInterface.play("Home"));
		assertEquals(REWARDED_SHOW, NativeCalls.all());
	}

	@Test
	public void checkIntegrationChecksTheAppsManifest() {
		// checkIntegration logs its manifest checks under the IntegrationHelper tag; the test
		// looks for INTERNET marked VERIFIED.
		IronSourceInterface.checkIntegration();
		boolean verified = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IntegrationHelper")) {
			verified |= item.msg.equals("android.permission.INTERNET - VERIFIED");
		}
		assertTrue(verified);
	}
}
