/*
 * Checks how SupersonicInterface drives the Supersonic mediation SDK and reports back to native
 * code: init, rewarded video, interstitials, pause and resume, and the integration check. The
 * shadow records each native callback under a short name, so a full rewarded show reads as the
 * REWARDED_SHOW list. The instance that SupersonicFactory returns also plays the ad network
 * through its networkFills and networkCaps calls. startApp resets the factory and the bridge's
 * static instance before every test, so each test gets a fresh init.
 */
package com.renroto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** SupersonicInterface's jobs, with the app started and the network's side played here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupersonicInterfaceTest.ShadowSupersonicInterface.class)
public class SupersonicInterfaceTest {
	/**
	 * Short names keep the expected lists compact. Callbacks that carry a message also record
	 * their string.
	 */
	@Implements(SupersonicInterface.class)
	public static class ShadowSupersonicInterface {
		@Implementation protected static void onNativeSuperSonicOnRewardedVideoInitSuccess() { NativeCalls.add("VideoInitSuccess"); }
		@Implementation protected static void onNativeSuperSonicOnRewardedVideoInitFail() { NativeCalls.add("VideoInitFail"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialInitSuccess() { NativeCalls.add("InterstitialInitSuccess"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialInitFailed(String m) { NativeCalls.add("InterstitialInitFailed", m); }
		@Implementation protected static void onNativeSuperSonicOnVideoAvailabilityChanged() { NativeCalls.add("AvailabilityChanged"); }
		@Implementation protected static void onNativeSuperSonicOnRewardedVideoAdOpened() { NativeCalls.add("Opened"); }
		@Implementation protected static void onNativeSuperSonicOnVideoStart() { NativeCalls.add("Start"); }
		@Implementation protected static void onNativeSuperSonicOnVideoEnd() { NativeCalls.add("End"); }
		@Implementation protected static void onNativeSuperSonicOnRewardedVideoAdRewarded() { NativeCalls.add("Rewarded"); }
		@Implementation protected static void onNativeSuperSonicOnWasRewarded() { NativeCalls.add("WasRewarded"); }
		@Implementation protected static void onNativeSuperSonicOnRewardedVideoAdClosed() { NativeCalls.add("Closed"); }
		@Implementation protected static void onNativeSuperSonicOnRewardedVideoShowFail() { NativeCalls.add("ShowFail"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialLoadFailed(String m) { NativeCalls.add("ISLoadFailed", m); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialReady() { NativeCalls.add("ISReady"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialOpen() { NativeCalls.add("ISOpen"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialShowSuccess() { NativeCalls.add("ISShowSuccess"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialClose() { NativeCalls.add("ISClose"); }
		@Implementation protected static void onNativeSuperSonicOnInterstitialShowFailed(String m) { NativeCalls.add("ISShowFailed", m); }
	}

	/**
	 * App key first, then user id. An empty key makes init fail.
	 */
	private static final String[] PARAMS = { "app-key", "player-1" };
	/**
	 * The order a complete rewarded show reports in: the reward comes before the close, and the
	 * availability change comes last.
	 */
	private static final List<String> REWARDED_SHOW = Arrays.asList("Opened()", "Start()", "End()", "Rewarded()",
			"WasRewarded()", "Closed()", "AvailabilityChanged()");

	@Before
	public void startApp() {
		SupersonicFactory.resetForTests();
		// Without this, the bridge would keep the previous test's instance and skip init, since a
		// second init does nothing.
		ReflectionHelpers.setStaticField(SupersonicInterface.class, "s_superSonic", null);
		AppHost.prepare();
		AppHost.start(new Intent(Intent.ACTION_MAIN));
		// Drops the calls made while the activity was starting, so each test begins with an empty
		// list.
		NativeCalls.clear();
	}

	/** Inits with PARAMS and returns the SDK instance the bridge took, cleared of the init calls. */
	private static Supersonic init() {
		SupersonicInterface.init(PARAMS);
		NativeCalls.clear();
		// Returns the same instance the bridge took during init, so the test can play the
		// network's side on it.
		return SupersonicFactory.getInstance();
	}

	@Test
	public void initSetsListenersReportsBothInitsAndRunsOnce() {
		// Pausing before init records nothing; the list after init holds only the two init
		// reports.
		SupersonicInterface.onPause();
		SupersonicInterface.init(PARAMS);
		assertEquals(Arrays.asList("VideoInitSuccess()", "InterstitialInitSuccess()"), NativeCalls.all());
		// A repeated init reports nothing new.
		SupersonicInterface.init(PARAMS);
		assertEquals(2, NativeCalls.all().size());
		assertFalse(SupersonicInterface.hasVideo());
		// A fill from the network is reported as the third entry, and after it hasVideo turns
		// true.
		SupersonicFactory.getInstance().networkFillsRewardedVideo();
		assertEquals("AvailabilityChanged()", NativeCalls.all().get(2));
		assertTrue(SupersonicInterface.hasVideo());
	}

	@Test
	public void initWithoutAnAppKeyReportsBothFailures() {
		// An empty app key fails both inits. Only the interstitial failure carries the message.
		SupersonicInterface.init(new String[] { "", "player-1" });
		assertEquals(Arrays.asList("VideoInitFail()", "InterstitialInitFailed(Missing app key or user id)"),
				NativeCalls.all());
		assertFalse(SupersonicInterface.hasVideo());
	}

	@Test
	public void playShowsAFilledVideoAndReportsTheRewardBeforeClose() {
		Supersonic network = init();
		// Without a filled video, play returns false and reports nothing.
		assertFalse(SupersonicInterface.play("Home"));
		assertTrue(NativeCalls.all().isEmpty());

		network.networkFillsRewardedVideo();
		NativeCalls.clear();
		// The video is used up by the show, so hasVideo turns false afterwards.
		assertTrue(SupersonicInterface.play("Home"));
		assertEquals(REWARDED_SHOW, NativeCalls.all());
		assertFalse(SupersonicInterface.hasVideo());
	}

	@Test
	public void canPlayVideoChecksOnlyTheCap() {
		Supersonic network = init();
		// No video has been filled, yet the check passes. Capping is per placement, so capping
		// Home leaves Shop playable.
		assertTrue(SupersonicInterface.canPlayVideo("Home"));
		network.networkCapsPlacement("Home");
		assertFalse(SupersonicInterface.canPlayVideo("Home"));
		assertTrue(SupersonicInterface.canPlayVideo("Shop"));
	}

	@Test
	public void interstitialLoadsOnlyWhenFilledAndShowsOnce() {
		Supersonic network = init();
		// Loading before a fill fails with a message. After a fill it reports ready. The first
		// show opens, succeeds and closes, and the second fails because the loaded ad has been
		// used.
		SupersonicInterface.loadIS();
		network.networkFillsInterstitial();
		SupersonicInterface.loadIS();
		SupersonicInterface.showIS("Level");
		SupersonicInterface.showIS("Level");
		assertEquals(Arrays.asList("ISLoadFailed(No ads to show)", "ISReady()", "ISOpen()", "ISShowSuccess()",
				"ISClose()", "ISShowFailed(No ads to show)"), NativeCalls.all());
	}

	@Test
	public void pauseAndResumeReachSupersonic() {
		Supersonic network = init();
		network.networkFillsRewardedVideo();
		// While paused, play still returns true, but the show reports only ShowFail.
		SupersonicInterface.onPause();
		NativeCalls.clear();
		assertTrue(SupersonicInterface.play("Home"));
		assertEquals(Arrays.asList("ShowFail()"), NativeCalls.all());

		// The fill is still there after the failed show, so after resume the same play runs the
		// full sequence.
		SupersonicInterface.onResume();
		NativeCalls.clear();
		assertTrue(SupersonicInterface.play("Home"));
		assertEquals(REWARDED_SHOW, NativeCalls.all());
	}

	@Test
	public void checkIntegrationChecksTheAppsManifest() {
		// The helper logs under the IntegrationHelper tag. The test needs only one log line
		// marking INTERNET as verified, and AppHost.prepare in startApp granted that permission.
		SupersonicInterface.checkIntegration();
		boolean verified = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IntegrationHelper")) {
			verified |= item.msg.equals("android.permission.INTERNET - VERIFIED");
		}
		assertTrue(verified);
	}
}
