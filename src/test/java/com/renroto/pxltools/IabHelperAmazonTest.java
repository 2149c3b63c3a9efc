/*
 * Runs IAPMarket's setup, refresh, purchase, consume and restore on the "amazon" platform, where
 * myIapMarket.init builds an IabHelperAmazon and PurchasingService holds products, queued payments
 * and fulfillment. It reuses IAPMarketTest's shadow, reset and idle, so native callbacks land in
 * NativeCalls and the main looper runs after each call.
 */
package com.renroto.pxltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.renroto.pxltools.inapputils.IabHelperAmazon;
import com.renroto.testing.NativeCalls;
import com.renroto.tools.myIapMarket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The store jobs with androidPlatform "amazon", on the Amazon IAP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IAPMarketTest.ShadowIAPMarket.class)
public class IabHelperAmazonTest {
	@Test
	public void setupRefreshPurchaseAndConsumeGoThroughAmazon() {
		IAPMarketTest.resetMarket();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		myIapMarket.init("YOUR_GOOGLE_PLAY_LICENSE_KEY", activity, "amazon");
		IAPMarketTest.idle();
		assertTrue(IAPMarket._helper instanceof IabHelperAmazon);
		assertTrue(IAPMarket._helper.getSetupDone());

		// Only amz.gem is registered, so refresh reports it alone, with 0.99 and USD taken from
		// the one price string "0.99 USD".
		PurchasingService.addProduct("amz.gem", ProductType.CONSUMABLE, "0.99 USD", "Gem", "A gem");
		IAPMarket.refresh(new String[] { "amz.gem", "amz.unknown" }, new String[0]);
		IAPMarketTest.idle();
		assertEquals(Arrays.asList("NativeOnItemDetail(amz.gem, 0.99 USD, 0.99, USD, inapp)", "NativeOnRefresh()"),
				NativeCalls.all());

		NativeCalls.clear();
		// This first buy comes before payNextPurchase, so it fails with empty strings; the payment
		// queued next lets the second buy succeed.
		IAPMarket.purchase("amz.gem");
		IAPMarketTest.idle();
		PurchasingService.payNextPurchase();
		IAPMarket.purchase("amz.gem");
		IAPMarketTest.idle();
		// Amazon's receipts carry no purchase token.
		assertEquals(Arrays.asList("NativeOnPayment(, )", "NativeOnPayment(amz.gem, )"), NativeCalls.all());

		IAPMarket.consume("amz.gem");
		IAPMarketTest.idle();
		// consume ends with Amazon holding the gem's receipt as FULFILLED.
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.fulfillment("amz.gem"));

		// A fulfilled consumable is no longer owned.
		NativeCalls.clear();
		IAPMarket.restore();
		IAPMarketTest.idle();
		assertEquals(Arrays.asList("NativeOnRestore()"), NativeCalls.all());

		// An owned entitlement is not sold again: response 7, with no receipt.
		PurchasingService.addProduct("amz.noads", ProductType.ENTITLED, "2.99 USD", "No ads", "No ads");
		// NativeCalls is not cleared after the restore, so the expected list below still starts
		// with its NativeOnRestore.
		PurchasingService.payNextPurchase();
		IAPMarket.purchase("amz.noads");
		IAPMarketTest.idle();
		IAPMarket.purchase("amz.noads");
		IAPMarketTest.idle();
		assertTrue(ShadowLog.getLogsForTag("myIapMarket").stream().anyMatch(item -> item.msg.equals("retrying... false")));
		// The retry's consume refuses an entitlement, so the payment fails.
		assertEquals(Arrays.asList("NativeOnRestore()", "NativeOnPayment(amz.noads, )", "NativeOnPayment(, )"),
				NativeCalls.all());
	}
}
