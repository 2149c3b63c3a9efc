/*
 * Checks under Robolectric how LeanplumInterface passes keys, start, user attributes, events,
 * purchases, custom actions and synced variables to the Leanplum service that LeanplumServiceSide
 * plays, and how it calls back into native code. The shadow below turns each native callback into
 * an entry in NativeCalls, so tests compare ordered "name(args)" strings. The interface's maps,
 * the service and the recorder are all static, so setUp empties each of them before every test.
 * Tests that need an activity start one through AppHost, and start's work runs on the main looper,
 * so idle() must run before its effects show.
 */
package com.renroto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.LeanplumServiceSide;
import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tsb2.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

/** The Leanplum jobs the engine runs through LeanplumInterface; the test plays the service's side. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeanplumInterfaceTest.ShadowLeanplumInterface.class)
public class LeanplumInterfaceTest {
	@Implements(LeanplumInterface.class)
	public static class ShadowLeanplumInterface {
		@Implementation
		protected static void onVariablesChanged() {
			// With no arguments the recorded text is "onVariablesChanged()": deepToString of an
			// empty array is "[]", and trimming the brackets leaves nothing.
			NativeCalls.add("onVariablesChanged");
		}

		@Implementation
		protected static void nativeAddCustomActionCallback(String customActionName, String actionName, String packId,
				String campaignId, String menuId, boolean direct, String rewardCurrency, String worldId, int rewardAmount) {
			// Arguments are recorded in signature order, so the expected string in the custom
			// action test reads customActionName, actionName, packId and so on, with rewardAmount
			// last.
			NativeCalls.add("nativeAddCustomActionCallback", customActionName, actionName, packId, campaignId, menuId,
					direct, rewardCurrency, worldId, rewardAmount);
		}

		@Implementation
		protected static void nativeResourceCallbacksBool(String name, boolean result) {
			NativeCalls.add("nativeResourceCallbacksBool", name, result);
		}

		@Implementation
		protected static void nativeResourceCallbacksFloat(String name, float result) {
			NativeCalls.add("nativeResourceCallbacksFloat", name, result);
		}

		@Implementation
		protected static void nativeResourceCallbacksLong(String name, long result) {
			NativeCalls.add("nativeResourceCallbacksLong", name, result);
		}

		@Implementation
		protected static void nativeResourceCallbacksString(String name, String result) {
			NativeCalls.add("nativeResourceCallbacksString", name, result);
		}
	}

	@Before
	public void setUp() {
		NativeCalls.clear();
		LeanplumServiceSide.reset();
		// Both maps are static and would carry resources and change flags from one test into the
		// next.
		LeanplumInterface.resourcesToSync.clear();
		LeanplumInterface.resourcesChanged.clear();
	}

	private static GameActivity startGame() {
		AppHost.prepare();
		// setup() runs create, start and resume, and get() returns the activity they built.
		return AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper; start() does its work there, so nothing from
		// it is recorded until this runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initInDevelopmentAndProductionMode() {
		GameActivity activity = startGame();
		// True picks development mode, so the development key is the one the service receives.
		LeanplumInterface.init("app-1", "dev-key", "prod-key", true);
		assertSame(activity, LeanplumServiceSide.context());
		assertEquals("app-1", LeanplumServiceSide.appId());
		assertEquals("dev-key", LeanplumServiceSide.accessKey());
		assertTrue(LeanplumServiceSide.developmentMode());

		// A second init replaces the key with the production one. Init alone never starts
		// Leanplum, as the last assertion shows.
		LeanplumInterface.init("app-1", "dev-key", "prod-key", false);
		assertEquals("prod-key", LeanplumServiceSide.accessKey());
		assertFalse(LeanplumServiceSide.developmentMode());
		assertFalse(Leanplum.hasStarted());
	}

	@Test
	public void startRegistersTemplatesOnceAndLaterForcesContentUpdates() {
		GameActivity activity = startGame();
		// The variable is registered and an update is forced before start, yet nothing is recorded
		// until start's queued work runs.
		LeanplumInterface.addResourceToSyncVar("coins", 5L);
		LeanplumInterface.forceContentUpdate();
		LeanplumInterface.start();
		assertEquals(List.of(), NativeCalls.all());

		// After idling, the service has started with the activity, templates have been registered
		// with the application context, and the one synced long has been reported with its
		// default: "nativeResourceCallbacksLong(coins, 5)".
		idle();
		assertTrue(Leanplum.hasStarted());
		assertSame(activity, LeanplumServiceSide.context());
		assertSame(activity.getApplicationContext(), LeanplumServiceSide.templatesRegisteredWith());
		assertEquals(LeanplumDeviceIdMode.ADVERTISING_ID, LeanplumServiceSide.deviceIdMode());
		assertEquals("YOUR_GCM_SENDER_ID", LeanplumServiceSide.gcmSenderId());
		assertEquals(List.of("nativeResourceCallbacksLong(coins, 5)"), NativeCalls.all());

		// A second start adds one more report (size 2). Once started, forceContentUpdate reports
		// straight away, with no idle needed (size 3).
		LeanplumInterface.start();
		idle();
		assertEquals(2, NativeCalls.all().size());
		LeanplumInterface.forceContentUpdate();
		assertEquals(3, NativeCalls.all().size());
	}

	@Test
	public void userIdAndAttributesGoToTheNamedOrCurrentUser() {
		LeanplumInterface.setUserId("player-1");
		// The arrays run in parallel, and each int type code picks which value array is read: code
		// 1 reads the ints (level 7), 0 the booleans (vip true), 2 the floats (score 1.5), and 3
		// the strings (name "Ann"). The empty user id sends the attributes to the current user,
		// player-1.
		LeanplumInterface.setUserAttributes("", new String[] { "level", "vip", "score", "name" }, new int[] { 1, 0, 2, 3 },
				new boolean[] { false, true, false, false }, new String[] { null, null, null, "Ann" },
				new int[] { 7, 0, 0, 0 }, new float[] { 0, 0, 1.5f, 0 });
		Map<String, Object> first = Map.of("level", 7, "vip", true, "score", 1.5f, "name", "Ann");
		assertEquals(first, LeanplumServiceSide.userAttributes("player-1"));

		// A named id makes player-2 the service's user and its attributes go there. player-1's map
		// is left as it was.
		LeanplumInterface.setUserAttributes("player-2", new String[] { "level" }, new int[] { 1 }, new boolean[1],
				new String[1], new int[] { 9 }, new float[1]);
		assertEquals("player-2", LeanplumServiceSide.userId());
		assertEquals(Map.of("level", 9), LeanplumServiceSide.userAttributes("player-2"));
		assertEquals(first, LeanplumServiceSide.userAttributes("player-1"));
	}

	@Test
	public void tracksEventsAndGooglePlayPurchases() {
		LeanplumInterface.track("Level Start");
		// The double becomes the event's value and the string its info.
		LeanplumInterface.track("Coins", "source", 2.5);
		// Same type codes as the attributes: pack has code 3 and reads "big", count has 1 and
		// reads 4, gift has 0 and reads true. Entries of other types are left out of params.
		LeanplumInterface.track("Shop", new String[] { "pack", "count", "gift" }, new int[] { 3, 1, 0 },
				new boolean[] { false, false, true }, new String[] { "big", null, null }, new int[] { 0, 4, 0 }, new float[3]);
		// The argument order is item, currency, purchase data, signature, then price in micros.
		// The fields checked below show where each one lands.
		LeanplumInterface.trackGooglePlayPurchase("coins_100", "EUR", "receipt", "signature", 990000L);

		List<LeanplumServiceSide.Event> events = LeanplumServiceSide.events();
		assertEquals("Level Start", events.get(0).name);
		assertEquals("Coins", events.get(1).name);
		assertEquals(2.5, events.get(1).value, 0);
		assertEquals("source", events.get(1).info);
		assertEquals("Shop", events.get(2).name);
		assertEquals(Map.of("pack", "big", "count", 4, "gift", true), events.get(2).params);
		LeanplumServiceSide.Purchase purchase = LeanplumServiceSide.purchases().get(0);
		assertEquals("coins_100", purchase.item);
		assertEquals(990000L, purchase.priceMicros);
		assertEquals("EUR", purchase.currencyCode);
		assertEquals("receipt", purchase.purchaseData);
		assertEquals("signature", purchase.dataSignature);
	}

	@Test
	public void triggeredCustomActionReachesNativeAndAFailingOneReturnsFalse() {
		// "Direct" has type 0 and reads true. "Reward Amount" has type 2 and reads 2.9f, yet the
		// callback receives 2, so the float is cut to an int. The action name is passed both as
		// customActionName and as actionName.
		LeanplumInterface.addCustomAction("Offer",
				new String[] { "Pack ID", "Campaign ID", "Menu ID", "Direct", "Reward Currency", "Reward Amount", "World ID" },
				new int[] { 3, 3, 3, 0, 3, 2, 3 }, new boolean[] { false, false, false, true, false, false, false },
				new String[] { "pack-1", "camp", "shop", null, "gems", null, "w1" }, new int[7],
				new float[] { 0, 0, 0, 0, 0, 2.9f, 0 });
		// Arguments supplied by the trigger win over the registered defaults, so pack-2 replaces
		// pack-1. The callback returns true.
		assertTrue(LeanplumServiceSide.triggerAction("Offer", Map.of("Pack ID", "pack-2")));
		assertEquals(List.of("nativeAddCustomActionCallback(Offer, Offer, pack-2, camp, shop, true, gems, w1, 2)"),
				NativeCalls.all());

		// Without a reward amount the callback throws inside its try.
		LeanplumInterface.addCustomAction("Broken", new String[] { "Pack ID" }, new int[] { 3 }, new boolean[1],
				new String[] { "p" }, new int[1], new float[1]);
		// The failed callback records nothing and the recorder still holds one entry.
		assertFalse(LeanplumServiceSide.triggerAction("Broken", Map.of()));
		assertEquals(1, NativeCalls.all().size());
	}

	@Test
	public void readyAssetFileReachesNativeWithItsPath() {
		// Until a file is ready, the string getter returns the registered default.
		LeanplumInterface.addResourceToSync("background", "bg.png");
		assertEquals("bg.png", LeanplumInterface.getResourceValueString("background"));

		// Once a file is ready, the string callback and the getter both carry the new path.
		// getResourceHash still returns the registered "bg.png".
		LeanplumServiceSide.readyFile("background", "/files/bg-2.png");
		assertEquals(List.of("nativeResourceCallbacksString(background, /files/bg-2.png)"), NativeCalls.all());
		assertEquals("/files/bg-2.png", LeanplumInterface.getResourceValueString("background"));
		assertEquals("bg.png", LeanplumInterface.getResourceHash("background"));
	}

	@Test
	public void changedVariablesReachNativeAndTheGettersFollow() {
		// The Java type of each default decides which native callback reports it: bool, float,
		// long or string.
		LeanplumInterface.addResourceToSyncVar("music", true);
		LeanplumInterface.addResourceToSyncVar("speed", 1.5f);
		LeanplumInterface.addResourceToSyncVar("coins", 100L);
		LeanplumInterface.addResourceToSyncVar("title", "Hello");
		assertFalse(LeanplumInterface.hasResourceChanged("speed"));
		assertEquals(1.5f, LeanplumInterface.getResourceValueFloat("speed"), 0);

		// The service sends a double for speed and an int for coins, and they arrive as the float
		// 2.0 and the long 250. The expected list follows the registration order, because the
		// iteration order of Map.of is unspecified.
		LeanplumServiceSide.changeVariables(Map.of("music", false, "speed", 2.0, "coins", 250, "title", "Hi"));
		// The callbacks and the getters carry the service's values.
		assertEquals(List.of("nativeResourceCallbacksBool(music, false)", "nativeResourceCallbacksFloat(speed, 2.0)",
				"nativeResourceCallbacksLong(coins, 250)", "nativeResourceCallbacksString(title, Hi)"), NativeCalls.all());
		for (String name : new String[] { "music", "speed", "coins", "title" }) {
			assertTrue(name, LeanplumInterface.hasResourceChanged(name));
		}
		assertFalse(LeanplumInterface.getResourceValueBool("music"));
		assertEquals(2.0f, LeanplumInterface.getResourceValueFloat("speed"), 0);
		assertEquals(250L, LeanplumInterface.getResourceValueLong("coins"));
		assertEquals("Hi", LeanplumInterface.getResourceValueString("title"));
		// The default getters keep the values given at registration even after the service changes
		// them.
		assertTrue(LeanplumInterface.getResourceDefaultValueBool("music"));
		assertEquals(1.5f, LeanplumInterface.getResourceDefaultValueFloat("speed"), 0);
		assertEquals(100L, LeanplumInterface.getResourceDefaultValueLong("coins"));
		assertEquals("Hello", LeanplumInterface.getResourceDefaultValueString("title"));
	}

	@Test
	public void withNoConnectionVariablesAreReportedAtOnce() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network there is nothing to wait for, so onVariablesChanged is reported
		// straight away.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LeanplumInterface.onceVariablesChangedAndNoDownloadPending();
		assertEquals(List.of("onVariablesChanged()"), NativeCalls.all());
	}

	@Test
	public void networkTimeoutFollowsTheCallerAndDownloadsStayAt15() {
		// The caller's timeout reaches the service unchanged, while the download timeout stays at
		// 15 whatever is passed.
		LeanplumInterface.setNetworkTimeoutSeconds(30);
		assertEquals(30, LeanplumServiceSide.networkTimeoutSeconds());
		assertEquals(15, LeanplumServiceSide.downloadTimeoutSeconds());
	}
}
