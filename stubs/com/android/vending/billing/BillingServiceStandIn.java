// Stand-in for Google Play's in-app billing service, version 3 (the service behind
// IInAppBillingService; Google Play is not here). It has nothing on sale and nothing owned until a
// test puts products in its catalogue (addProduct); a buy is paid only when a test says so
// (finishBuy(true)), otherwise the user canceled. Purchases carry an empty signature: it has no
// signing key.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static final long MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000;

	/** Products on sale by sku, as the JSON getSkuDetails gives (with "type"). */
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
	/** Owned purchases by sku, as the JSON getPurchases gives. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<>();
	/** The buy whose screen is open: package name, sku, item type, developer payload. */
	private String[] pendingBuy;
	private int orders;

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (type.equals(typeOf(sku)))
				details.add(catalogue.get(sku).toString());
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * 4 for a sku not on sale as that type, 7 for one owned; otherwise the buy screen's intent.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!type.equals(typeOf(sku)))
			return response(4);
		if (owned.containsKey(sku))
			return response(7);
		pendingBuy = new String[] { packageName, sku, type, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku);
		Bundle b = response(0);
		// This service runs in the app's process here, so the app stands as its context.
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
			if (type.equals(typeOf(e.getKey()))) {
				skus.add(e.getKey());
				data.add(e.getValue().toString());
				signatures.add("");
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/**
	 * Removes the owned in-app item with this token; 8 (not owned) if there is none.
	 */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<Map.Entry<String, JSONObject>> it = owned.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, JSONObject> e = it.next();
			if ("inapp".equals(typeOf(e.getKey())) && e.getValue().optString("purchaseToken").equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}

	/** Service side, for tests: puts a product of this item type ("inapp" or "subs") on sale. */
	public synchronized void addProduct(String type, String sku, String price, long priceAmountMicros,
			String currencyCode, String title) throws JSONException {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
				.put("title", title));
	}

	/**
	 * Service side, for tests: the open buy screen closes, paid or not, and this returns the data
	 * it gives back (to go with RESULT_OK or RESULT_CANCELED). A paid buy is owned from then on; a
	 * subscription renews monthly.
	 */
	public synchronized Intent finishBuy(boolean paid) throws JSONException {
		String[] buy = pendingBuy;
		pendingBuy = null;
		if (!paid)
			return new Intent().putExtra("RESPONSE_CODE", 1);
		long now = System.currentTimeMillis();
		JSONObject purchase = new JSONObject().put("orderId", "GPA.standin-" + (++orders))
				.put("packageName", buy[0]).put("productId", buy[1]).put("purchaseTime", now)
				.put("purchaseState", 0).put("developerPayload", buy[3])
				.put("purchaseToken", UUID.randomUUID().toString());
		if (buy[2].equals("subs"))
			purchase.put("autoRenewing", true).put("expiryTimeMillis", now + MONTH_MILLIS).put("paymentState", 1);
		owned.put(buy[1], purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	private String typeOf(String sku) {
		JSONObject p = catalogue.get(sku);
		return p == null ? null : p.optString("type");
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
