/*
 * Checks how TapJoyInterface drives the Tapjoy class the tests use and which native callbacks it
 * makes: connecting, opening and closing the session through the activity lifecycle, tap points,
 * placements and content, user id and actions. The Tapjoy class also plays the network, through
 * networkCreditsEarnedCurrency and networkOffersContent. The interface keeps static state (mInit
 * and placements), so reset clears it along with Tapjoy before every test. connect() inits with a
 * key and then drops the ConnectSuccess entry.
 */
package com.renroto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tools.Manager;
import com.renroto.tsb2.GameActivity;
import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;

/** TapJoyInterface's jobs; the network's side (content, earned currency) is played here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TapJoyInterfaceTest.ShadowTapJoyInterface.class)
public class TapJoyInterfaceTest {
	@Implements(TapJoyInterface.class)
	public static class ShadowTapJoyInterface {
		@Implementation protected static void initOnConnectSuccessNative() { NativeCalls.add("ConnectSuccess"); }
		@Implementation protected static void initOnConnectFailureNative() { NativeCalls.add("ConnectFailure"); }
		@Implementation protected static void getTapPointsOnGetCurrencyBalanceResponseNative(String c, int b) { NativeCalls.add("Balance", c, b); }
		@Implementation protected static void getTapPointsOnGetCurrencyBalanceResponseFailureNative(String e) { NativeCalls.add("BalanceFailure", e); }
		@Implementation protected static void spendTapPointsOnSpendCurrencyResponseNative(String c, int b) { NativeCalls.add("Spent", c, b); }
		@Implementation protected static void spendTapPointsOnSpendCurrencyResponseFailureNative(String e) { NativeCalls.add("SpendFailure", e); }
		@Implementation protected static void awardTapPointsOnAwardCurrencyResponseNative(String c, int b) { NativeCalls.add("Awarded", c, b); }
		@Implementation protected static void registerPlacementOnRequestSuccessNative(String p) { NativeCalls.add("RequestSuccess", p); }
		@Implementation protected static void registerPlacementOnRequestFailureNative(String p) { NativeCalls.add("RequestFailure", p); }
		@Implementation protected static void registerPlacementOnContentReadyNative(String p) { NativeCalls.add("ContentReady", p); }
		@Implementation protected static void registerPlacementOnContentShowNative(String p) { NativeCalls.add("ContentShow", p); }
		@Implementation protected static void registerPlacementOnContentDismissNative(String p) { NativeCalls.add("ContentDismiss", p); }
	}

	@Before
	public void reset() {
		Tapjoy.resetForTests();
		// With the flag cleared, each test's init runs again, and emptying placements keeps
		// registered tags from carrying over.
		TapJoyInterface.mInit = false;
		TapJoyInterface.placements.clear();
		// Gives Manager the application before any interface call.
		Manager.init(RuntimeEnvironment.getApplication());
		NativeCalls.clear();
	}

	private static void connect() {
		TapJoyInterface.init("sdk-key", false);
		NativeCalls.clear();
	}

	@Test
	public void initReportsConnectFailureWithoutAKeyAndSuccessWithOne() {
		// An empty key reports ConnectFailure and a real key ConnectSuccess. The boolean does not
		// change either outcome here.
		TapJoyInterface.init("", false);
		TapJoyInterface.init("sdk-key", true);
		assertEquals(Arrays.asList("ConnectFailure()", "ConnectSuccess()"), NativeCalls.all());
	}

	@Test
	public void startAndStopReachTapjoyOnlyAfterInit() {
		AppHost.prepare();
		ActivityController<GameActivity> controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
		// Starting the activity does not open the session before init. After connect, a stop,
		// restart and resume cycle opens it, and the next pause and stop close it.
		assertFalse(Tapjoy.networkSessionOpen());
		connect();
		controller.pause().stop().restart().resume();
		assertTrue(Tapjoy.networkSessionOpen());
		controller.pause().stop();
		assertFalse(Tapjoy.networkSessionOpen());
	}

	@Test
	public void getTapPointsReportsTheBalanceThenSpendsIt() {
		// Asking for points before connect reports nothing, so the list starts at the award.
		TapJoyInterface.getTapPoints();
		connect();
		TapJoyInterface.awardTapPoints(30);
		// getTapPoints reports the balance and then spends all of it. The first call reports 30
		// and spends 30. The second reports 0 and spends nothing.
		TapJoyInterface.getTapPoints();
		TapJoyInterface.getTapPoints();
		assertEquals(Arrays.asList("Awarded(Points, 30)", "Balance(Points, 30)", "Spent(Points, 30)",
				"Balance(Points, 0)"), NativeCalls.all());
	}

	@Test
	public void awardReportsTheBalanceAndSpendTheAmountUpToTheBalance() {
		connect();
		// An award reports the new total: 10, then 15. Spent reports the amount spent, not what is
		// left: spending 4 leaves 11, spending 12 fails with a message, and spending 11 empties
		// the balance.
		TapJoyInterface.awardTapPoints(10);
		TapJoyInterface.awardTapPoints(5);
		TapJoyInterface.spendTapPoints(4);
		TapJoyInterface.spendTapPoints(12);
		TapJoyInterface.spendTapPoints(11);
		assertEquals(Arrays.asList("Awarded(Points, 10)", "Awarded(Points, 15)", "Spent(Points, 4)",
				"SpendFailure(Balance too low to spend 12)", "Spent(Points, 11)"), NativeCalls.all());
	}

	@Test
	public void earnedCurrencyIsSpentAtOnce() {
		connect();
		// Earned currency is spent as soon as the network credits it, so "Spent(Points, 25)" comes
		// before the balance of 0.
		Tapjoy.networkCreditsEarnedCurrency(25);
		TapJoyInterface.getTapPoints();
		assertEquals(Arrays.asList("Spent(Points, 25)", "Balance(Points, 0)"), NativeCalls.all());
	}

	@Test
	public void registerPlacementRequestsContentAndASecondCallAsksAgain() {
		// Registering before init fails the request. After init it succeeds, and registering again
		// requests again, this time with content ready. The tag stays a single entry in
		// placements.
		TapJoyInterface.registerPlacement("shop");
		TapJoyInterface.init("sdk-key", false);
		TapJoyInterface.registerPlacement("shop");
		Tapjoy.networkOffersContent("shop");
		TapJoyInterface.registerPlacement("shop");
		assertEquals(Arrays.asList("RequestFailure(shop)", "ConnectSuccess()", "RequestSuccess(shop)",
				"RequestSuccess(shop)", "ContentReady(shop)"), NativeCalls.all());
		assertEquals(Collections.singleton("shop"), TapJoyInterface.placements.keySet());
	}

	@Test
	public void showNeedsContentAndAKnownTag() {
		connect();
		// An unregistered tag returns false and records nothing.
		assertFalse(TapJoyInterface.show("shop"));
		TapJoyInterface.registerPlacement("shop");
		Tapjoy.networkOffersContent("shop");
		// The content is not loaded yet, so this show requests again, which records a second
		// RequestSuccess and ContentReady, and still returns false. The next show plays and
		// dismisses the content, and afterwards it is no longer ready.
		assertFalse(TapJoyInterface.show("shop"));
		assertTrue(TapJoyInterface.show("shop"));
		assertFalse(TapJoyInterface.placements.get("shop").isContentReady());
		assertEquals(Arrays.asList("RequestSuccess(shop)", "RequestSuccess(shop)", "ContentReady(shop)",
				"ContentShow(shop)", "ContentDismiss(shop)"), NativeCalls.all());
	}

	@Test
	public void requestContentAsksForKnownTagsOnly() {
		connect();
		Tapjoy.networkOffersContent("shop");
		// An unregistered tag records nothing, even though the network has content for it.
		TapJoyInterface.requestContent("shop");
		TapJoyInterface.registerPlacement("bonus");
		Tapjoy.networkOffersContent("bonus");
		TapJoyInterface.requestContent("bonus");
		assertEquals(Arrays.asList("RequestSuccess(bonus)", "RequestSuccess(bonus)", "ContentReady(bonus)"),
				NativeCalls.all());
	}

	@Test
	public void userIdActionsAndVersionReachTapjoy() {
		connect();
		// The user id and completed actions are passed through to Tapjoy, and getVersion returns
		// Tapjoy's own version.
		TapJoyInterface.setUserID("player-7");
		TapJoyInterface.actionComplete("tutorial-done");
		assertEquals("player-7", Tapjoy.networkUserId());
		assertEquals(Arrays.asList("tutorial-done"), Tapjoy.networkCompletedActions());
		assertEquals(Tapjoy.getVersion(), TapJoyInterface.getVersion());
	}
}
