/*
 * Drives IAPMarket's static store calls through a running GameActivity and the Google Play billing
 * service returned by AppHost.prepare, and checks the native callbacks they produce.
 * ShadowIAPMarket turns IAPMarket's native callbacks into entries in NativeCalls, a name with its
 * arguments, and tests compare that list in order. startGame resets IAPMarket's static fields,
 * starts the game, drains the main looper and the queue of started activities, then registers one
 * in-app product and one subscription. finishBuy answers a buy screen by sending Play's result
 * back through GameActivity.onActivityResult with IAPMarket's request code.
 */
package com.renroto.pxltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.BillingServiceStandIn;
import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tools.myIabHelperGoogle;
import com.renroto.tools.myIapMarket;
import com.renroto.tsb2.GameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** The store jobs through IAPMarket and myIapMarket, as GameActivity joins them, on Google Play's billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IAPMarketTest.ShadowIAPMarket.class)
public class IAPMarketTest {
	/**
	 * Robolectric runs these bodies in place of IAPMarket's native methods, so a callback becomes
	 * a recorded entry; the short names Started, Finished and Failed are what the receipt test
	 * expects.
	 */
	@Implements(IAPMarket.class)
	public static class ShadowIAPMarket {
		@Implementation
		protected static void NativeOnPayment(String sku, String purchaseToken) {
			NativeCalls.add("NativeOnPayment", sku, purchaseToken);
		}

		@Implementation
		protected static void NativeOnItemDetail(String sku, String price, float priceValue, String currencyCode, String type) {
			NativeCalls.add("NativeOnItemDetail", sku, price, priceValue, currencyCode, type);
		}

		@Implementation
		protected static void NativeOnRestore() {
			NativeCalls.add("NativeOnRestore");
		}

		@Implementation
		protected static void NativeOnRefresh() {
			NativeCalls.add("NativeOnRefresh");
		}

		@Implementation
		protected static void NativeOnSubscriptionReceiptUpdateStarted(String sku) {
			NativeCalls.add("Started", sku);
		}

		@Implementation
		protected static void NativeOnSubscriptionReceiptUpdateFinished(String sku) {
			NativeCalls.add("Finished", sku);
		}

		@Implementation
		protected static void NativeOnSubscriptionReceiptUpdateFailed(String sku) {
			NativeCalls.add("Failed", sku);
		}

		@Implementation
		protected static void NativeUpdateSubscriptionItemIAP(String sku, long expiryTimeMillis, boolean autoRenewing, int paymentState) {
			NativeCalls.add("NativeUpdateSubscriptionItemIAP", sku, expiryTimeMillis, autoRenewing, paymentState);
		}
	}

	/**
	 * IAPMarket keeps its helper, saved ids, last purchase id and repurchase flag in static fields
	 * that can carry over between tests, so they are cleared before each fresh market is set up.
	 */
	static void resetMarket() {
		IAPMarket._helper = null;
		IAPMarket._savedIds = null;
		IAPMarket._savedIdsSubscriptions = null;
		IAPMarket._lastPurchaseIdentifier = "";
		IAPMarket._errorRePurchase = false;
		NativeCalls.clear();
	}

	static void idle() {
		// Robolectric's paused main looper runs posted work only when idled, so tests idle after a
		// store call before reading NativeCalls or the started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches whole messages exactly under IAPMarket's class-name tag; used for the "Helper not
	 * initialized" path, which reports nothing to native code.
	 */
	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IAPMarket.class.getName())) {
			if (item.msg.equals(text)) return true;
		}
		return false;
	}

	Application app;
	BillingServiceStandIn billing;
	GameActivity activity;

	@Before
	public void startGame() throws Exception {
		resetMarket();
		app = RuntimeEnvironment.getApplication();
		billing = AppHost.prepare();
		activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
		idle();
		// Empties the activities started while launching the game, so a later
		// getNextStartedActivity returns only what the test's own store call started.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Drops callbacks made during startup so each asserted list begins with the test's own
		// calls.
		NativeCalls.clear();
		// Prices are in micros: 990000 becomes the priceValue 0.99 that the refresh test expects
		// next to "$0.99".
		billing.addProduct("inapp", "gem", "$0.99", 990000, "USD", "Gem");
		billing.addProduct("subs", "vip", "$4.99", 4990000, "USD", "VIP");
	}

	/** Pays or cancels the open buy screen as Play does, through GameActivity; returns the result data. */
	Intent finishBuy(boolean paid) throws Exception {
		// The store call must already have opened Play's purchase screen; this takes it off the
		// queue and checks its action.
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
		Intent data = billing.finishBuy(paid);
		// Sends Play's answer back with IAPMarket's request code, OK only when paid, so it follows
		// GameActivity's own route to the helper.
		shadowOf(activity).callOnActivityResult(IAPMarket.ACTIVITY_RESULT_CODE,
				paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		idle();
		return data;
	}

	static String token(Intent data) throws Exception {
		// Play's purchase JSON sits under INAPP_PURCHASE_DATA; its purchaseToken is what
		// NativeOnPayment is expected to pass on.
		return new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
	}

	List<String> owned(String type) throws Exception {
		// Asks the billing service directly, with API version 3 and no continuation token, which
		// skus of this type the app still owns.
		return billing.getPurchases(3, app.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void setupBindsPlayBillingAndCallsBeforeItOnlyLog() {
		// GameActivity's startup already set up a Google helper; a second init with "google"
		// replaces it with one whose setup is not done until the looper runs.
		assertTrue(IAPMarket._helper instanceof myIabHelperGoogle);
		assertTrue(IAPMarket._helper.getSetupDone());

		myIapMarket.init("YOUR_GOOGLE_PLAY_LICENSE_KEY", activity, "google");
		assertFalse(IAPMarket._helper.getSetupDone());
		// Until setup completes, purchase, refresh and handledActivityResult only log: no buy
		// screen opens, no callback is made and the result is not claimed.
		IAPMarket.purchase("gem");
		IAPMarket.refresh(new String[] { "gem" }, new String[0]);
		assertFalse(IAPMarket.handledActivityResult(IAPMarket.ACTIVITY_RESULT_CODE, Activity.RESULT_OK, new Intent()));
		idle();
		assertTrue(logged("Helper not initialized"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList(), NativeCalls.all());
		assertTrue(IAPMarket._helper.getSetupDone());
	}

	@Test
	public void withoutPlayBillingSetupFails() {
		resetMarket();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// Binding Play's billing service now gives no service, so the new helper's setup never
		// completes and restore only logs.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
		myIapMarket.init("YOUR_GOOGLE_PLAY_LICENSE_KEY", other, "google");
		idle();
		assertFalse(IAPMarket._helper.getSetupDone());
		IAPMarket.restore();
		assertTrue(logged("Helper not initialized"));
		assertEquals(Arrays.asList(), NativeCalls.all());
	}

	@Test
	public void refreshReportsTheKnownItemsAndSubscriptions() {
		// Only skus the billing service knows are reported, items then subscriptions, followed by
		// one NativeOnRefresh; "unknown" is dropped without a callback.
		IAPMarket.refresh(new String[] { "gem", "unknown" }, new String[] { "vip" });
		idle();
		assertEquals(Arrays.asList("NativeOnItemDetail(gem, $0.99, 0.99, USD, inapp)",
				"NativeOnItemDetail(vip, $4.99, 4.99, USD, subs)", "NativeOnRefresh()"), NativeCalls.all());
	}

	@Test
	public void purchaseIsPaidOnlyWhenPlayIsPaidAndAnOwnedItemIsConsumedAndBoughtAgain() throws Exception {
		// A cancelled buy and a buy of an unknown sku each report a payment with empty sku and
		// token; the unknown sku opens no screen at all.
		IAPMarket.purchase("gem");
		idle();
		finishBuy(false);
		IAPMarket.purchase("unknown");
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("NativeOnPayment(, )", "NativeOnPayment(, )"), NativeCalls.all());

		NativeCalls.clear();
		IAPMarket.purchase("gem");
		idle();
		String first = token(finishBuy(true));
		assertEquals(Arrays.asList("NativeOnPayment(gem, " + first + ")"), NativeCalls.all());

		// Play answers 7 (owned): the owned gem is consumed and a new buy screen opens.
		NativeCalls.clear();
		IAPMarket.purchase("gem");
		idle();
		// By the time the new screen is open the first gem is already consumed, so Play lists no
		// owned in-app items and the second buy gets a new token.
		assertEquals(Arrays.asList(), owned("inapp"));
		String second = token(finishBuy(true));
		assertNotEquals(first, second);
		assertEquals(Arrays.asList("NativeOnPayment(gem, " + second + ")"), NativeCalls.all());
	}

	@Test
	public void subscriptionStateComesBeforeThePaymentAndItsReceiptRefreshes() throws Exception {
		// A subscription buy first pushes its state, expiry from Play's data, auto-renewing true
		// and payment state 1, then the payment with its token.
		IAPMarket.purchaseSubscription("vip");
		idle();
		JSONObject bought = new JSONObject(finishBuy(true).getStringExtra("INAPP_PURCHASE_DATA"));
		String state = "NativeUpdateSubscriptionItemIAP(vip, " + bought.getLong("expiryTimeMillis") + ", true, 1)";
		assertEquals(Arrays.asList(state, "NativeOnPayment(vip, " + bought.getString("purchaseToken") + ")"),
				NativeCalls.all());

		NativeCalls.clear();
		// A receipt refresh brackets the same state update between Started and Finished; gem, with
		// an empty token, is not a held subscription and gives Started then Failed.
		IAPMarket.refreshSubscriptionProductReceipt("vip", bought.getString("purchaseToken"));
		IAPMarket.refreshSubscriptionProductReceipt("gem", "");
		idle();
		assertEquals(Arrays.asList("Started(vip)", state, "Finished(vip)", "Started(gem)", "Failed(gem)"),
				NativeCalls.all());
	}

	@Test
	public void consumeRemovesAnOwnedItemButNotASubscription() throws Exception {
		IAPMarket.purchase("gem");
		idle();
		finishBuy(true);
		IAPMarket.purchaseSubscription("vip");
		idle();
		finishBuy(true);
		NativeCalls.clear();

		// Only owned in-app items are consumed: gem goes, vip and the unknown sku stay as they
		// are, and none of the three calls reports to native code.
		IAPMarket.consume("gem");
		IAPMarket.consume("vip");
		IAPMarket.consume("unknown");
		idle();
		assertEquals(Arrays.asList(), owned("inapp"));
		assertEquals(Arrays.asList("vip"), owned("subs"));
		assertEquals(Arrays.asList(), NativeCalls.all());
	}

	@Test
	public void restoreReportsOwnedItemsOncePerInstall() throws Exception {
		IAPMarket.purchase("gem");
		idle();
		finishBuy(true);
		// The refresh makes gem a known item, so the restore that follows can report it.
		IAPMarket.refresh(new String[] { "gem", "unknown" }, new String[0]);
		idle();
		NativeCalls.clear();
		assertFalse(IAPMarket.hasRestored());

		// The first restore reports each owned item with empty price, 0.0 and empty currency, then
		// NativeOnRestore, and sets hasRestored; the next one sends only NativeOnRestore.
		IAPMarket.restore();
		idle();
		assertEquals(Arrays.asList("NativeOnItemDetail(gem, , 0.0, , inapp)", "NativeOnRestore()"), NativeCalls.all());
		assertTrue(IAPMarket.hasRestored());

		NativeCalls.clear();
		IAPMarket.restore();
		idle();
		assertEquals(Arrays.asList("NativeOnRestore()"), NativeCalls.all());
	}

	@Test
	public void cancelViewOpensPlaySubscriptionsAndDestroyUnbinds() {
		IAPMarket.setVerifyStrategy(1, "https://127.0.0.1/verify");
		// With a verify strategy set, the cancel view still opens Play's subscriptions account
		// page as a VIEW intent.
		IAPMarket.showCancelSubscriptionView();
		idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://play.google.com/store/account/subscriptions", page.getDataString());
		// A result under GameActivity's Play Games request code is not IAPMarket's and is left
		// unhandled.
		assertFalse(IAPMarket.handledActivityResult(GameActivity.RC_GOOGLE_PLAY_GAME, Activity.RESULT_OK, null));

		// destroy unbinds the billing connection and leaves the market without a ready helper, so
		// a later purchase only logs.
		IAPMarket.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		IAPMarket.purchase("gem");
		assertTrue(logged("Helper not initialized"));
	}
}
