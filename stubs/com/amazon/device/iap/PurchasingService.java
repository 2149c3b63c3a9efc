// Stand-in for the Amazon Appstore IAP SDK's PurchasingService (the served
// com.amazon.device:amazon-appstore-sdk 3.0.3 fails under Robolectric and needs the Amazon
// Appstore app): the calls IabHelperAmazon makes. Each response goes to the registered listener on
// the main looper. User data succeeds; the store has nothing on sale or owned until a test puts
// products in its catalogue (addProduct), and a purchase is paid only when a test says so
// (payNextPurchase). Fulfillments are kept: a consumable reported FULFILLED is no longer owned, and an
// owned entitlement or subscription is not sold again.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
	private static PurchasingListener listener;
	private static final Map<String, Product> catalogue = new LinkedHashMap<>();
	private static final List<Receipt> owned = new ArrayList<>();
	private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
	private static boolean payNext;

	private PurchasingService() {}

	public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static void getUserData() {
		deliver(new Response() {
			public void to(PurchasingListener l) {
				l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
						new UserData("local-user", "")));
			}
		});
	}

	/** The products on sale among skus. */
	public static synchronized void getProductData(Set<String> skus) {
		final Map<String, Product> found = new LinkedHashMap<>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku))
				found.put(sku, catalogue.get(sku));
		}
		deliver(new Response() {
			public void to(PurchasingListener l) {
				l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found));
			}
		});
	}

	/**
	 * INVALID_SKU for a sku not on sale; ALREADY_PURCHASED for an entitlement or subscription the user
	 * owns; FAILED unless a test paid it; else its receipt, now owned.
	 */
	public static synchronized void purchase(String sku) {
		final PurchaseResponse response;
		Product product = catalogue.get(sku);
		if (product == null) {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
		} else if (product.getProductType() != ProductType.CONSUMABLE && owns(sku)) {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
		} else if (!payNext) {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
		} else {
			payNext = false;
			Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), false);
			owned.add(receipt);
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
		}
		deliver(new Response() {
			public void to(PurchasingListener l) {
				l.onPurchaseResponse(response);
			}
		});
	}

	/** The owned receipts, but for consumables reported FULFILLED, in one page. */
	public static synchronized void getPurchaseUpdates(boolean reset) {
		final List<Receipt> receipts = new ArrayList<>();
		for (Receipt receipt : owned) {
			if (receipt.getProductType() != ProductType.CONSUMABLE
					|| fulfillments.get(receipt.getReceiptId()) != FulfillmentResult.FULFILLED)
				receipts.add(receipt);
		}
		deliver(new Response() {
			public void to(PurchasingListener l) {
				l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
						receipts, false));
			}
		});
	}

	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
		fulfillments.put(receiptId, result);
	}

	/** Service side, for tests: puts a product on sale. */
	public static synchronized void addProduct(String sku, ProductType type, String price, String title, String description) {
		catalogue.put(sku, new Product(sku, type, price, title, description));
	}

	/** Service side, for tests: the user pays the next purchase of a product on sale. */
	public static synchronized void payNextPurchase() {
		payNext = true;
	}

	/** Service side, for tests: what the app reported for its receipt of this sku, or null. */
	public static synchronized FulfillmentResult fulfillment(String sku) {
		for (Receipt receipt : owned) {
			if (receipt.getSku().equals(sku) && fulfillments.containsKey(receipt.getReceiptId()))
				return fulfillments.get(receipt.getReceiptId());
		}
		return null;
	}

	private static boolean owns(String sku) {
		for (Receipt receipt : owned) {
			if (receipt.getSku().equals(sku))
				return true;
		}
		return false;
	}

	private interface Response {
		void to(PurchasingListener l);
	}

	private static void deliver(final Response response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				PurchasingListener l;
				synchronized (PurchasingService.class) {
					l = listener;
				}
				if (l != null)
					response.to(l);
			}
		});
	}
}
