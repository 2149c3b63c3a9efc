/*
 * Connects the IabHelper billing contract to the Amazon In-App Purchasing service. Outgoing
 * requests go through PurchasingHelper, which registers itself as the store listener and keeps one
 * pending callback for each kind of request. When a response arrives, it fills the shared outer
 * fields mUserId, mMarketplace, mSkuDetailsList and mPurchaseUpdates. Store receipts and products
 * are turned into the JSON that Purchase and SkuDetails are built from. The synchronous
 * querySkuDetails and queryPurchases only read those cached lists: while a list is null they start
 * a fetch and return -1002. The async methods therefore fetch first and run the query inside the
 * completion callback.
 */
package com.renroto.pxltools.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelperAmazon extends IabHelper {

	/**
	 * Set only by a successful user data response, and reset to null whenever a new user data
	 * request starts.
	 */
	String mUserId;
	String mMarketplace;
	/**
	 * Null means product data has not arrived since the last request: getProductData clears it,
	 * and querySkuDetails treats null as needing a refresh.
	 */
	ArrayList<SkuDetails> mSkuDetailsList = null;
	/**
	 * Null until a purchase updates request succeeds; receipts from every batch of one request are
	 * appended here.
	 */
	ArrayList<Purchase> mPurchaseUpdates = null;
	/**
	 * Written only by setVerifyStrategy in this class.
	 */
	int _strategy = 2;
	String _option = "";
	String mPurchasingItemType;
	/**
	 * Building the helper registers it as the store's listener as soon as this object is
	 * constructed.
	 */
	PurchasingHelper mPurchaseHelper = new PurchasingHelper(mContext);

	public IabHelperAmazon(Context ctx, String base64PublicKey) {
		super(ctx, base64PublicKey);
	}

	@Override
	public void setVerifyStrategy(int strategy, String option) {
		_strategy = strategy;
		_option = option;
	}

	/**
	 * Only "inapp" items can be consumed, so a Purchase built from a SUBSCRIPTION receipt (type
	 * "subs") or an ENTITLED one (type "") fails with -1010 before the store is contacted. Any
	 * exception from the store call is wrapped as -1001.
	 */
	@Override
	protected void consume(Purchase itemInfo) throws IabException {
		checkNotDisposed();
		checkSetupDone("consume");

		if (!itemInfo.mItemType.equals("inapp")) {
			throw new IabException(-1010,
					"Items of type '" + itemInfo.mItemType
							+ "' can't be consumed.");
		}

		try {
			String token = itemInfo.getSku();
			// getPurchaseFromReceipt stores the receipt id under "orderId", so this is the receipt
			// id the store needs for fulfillment.
			String receiptId = itemInfo.getOrderId();
			logDebug("Consuming sku: " + token);
			mPurchaseHelper.consume(receiptId,
					true);
		} catch (Exception e) {
			throw new IabException(-1001,
					"Remote exception while consuming. PurchaseInfo: "
							+ itemInfo, e);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// unregister our listener.
		PurchasingService.registerListener(mContext, null);
		// Clearing the caches makes any later query see null and report that a refresh is needed.
		this.mPurchaseListener = null;
		this.mSkuDetailsList = null;
		this.mPurchaseUpdates = null;
	}

	/**
	 * Maps store product types to helper item-type strings; ENTITLED and any other type give "",
	 * which matches neither the "inapp" check in consume nor the "subs" check in
	 * launchPurchaseFlow.
	 */
	String getItemTypeFromProductType(ProductType type) {
		String result = "";
		switch (type) {
		case CONSUMABLE:
			result = "inapp";
			break;
		case SUBSCRIPTION:
			result = "subs";
			break;
		case ENTITLED:
			// no match
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The signature is empty because receipts carry none. If the JSON build fails this returns
	 * null, and the callers add that null to their lists unchecked.
	 */
	Purchase getPurchaseFromReceipt(Receipt receipt) {
		String item_type = getItemTypeFromProductType(receipt.getProductType());
		JSONObject info = new JSONObject();
		Purchase result = null;
		try {
			info.put("orderId", receipt.getReceiptId());
			info.put("productId", receipt.getSku());
			info.put("purchaseTime", receipt.getPurchaseDate().getTime());
			result = new Purchase(item_type, info.toString(), "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Example: for "0.99 USD" the regex finds "0.99", the currency becomes "USD" and the micros
	 * 990000. The pattern needs a decimal point, so "5 USD" gives no match, an empty currency and
	 * 0 micros.
	 */
	SkuDetails getSkuDetailsFromProduct(Product product) {
		// Extract price and currency from a format such as: 0.99 USD
		String price_currency_code = "";
		long price_amount_micros = 0;
		Pattern p = Pattern.compile("\\d*\\.\\d+");
		Matcher m = p.matcher(product.getPrice());
		if (m.find()) {
			String price_amount = m.group();
			price_currency_code = product.getPrice().replace(price_amount, "")
					.trim();
			// Rounding keeps floating-point error, such as 0.99 * 1000000 landing just under
			// 990000, from being truncated away.
			price_amount_micros = Math.round(Double.parseDouble(price_amount) * 1000000);
		}
		String item_type = getItemTypeFromProductType(product.getProductType());
		JSONObject info = new JSONObject();
		SkuDetails result = null;
		try {
			info.put("productId", product.getSku());
			info.put("price", product.getPrice());
			info.put("title", product.getTitle());
			info.put("description", product.getDescription());
			info.put("price_currency_code", price_currency_code);
			info.put("price_amount_micros", price_amount_micros);
			result = new SkuDetails(item_type, info.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Purchase results arrive through PurchasingHelper.onPurchaseResponse, so no activity result
	 * is ever claimed here.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public void launchPurchaseFlow(Activity act, String sku,
			String itemType,
			int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// This async flag stays open until onPurchaseResponse ends it, unless one of the early
		// exits below ends it first.
		flagStartAsync("launch_purchase_flow");

		// startSetup sets mSubscriptionsSupported to false, so after setup a "subs" request is
		// answered here with -1009 and the store is not contacted.
		if (itemType.equals("subs") && !mSubscriptionsSupported) {
			IabResult r = new IabResult(-1009,
					"Subscriptions are not available.");
			flagEndAsync("launchPurchaseFlow");
			if (listener != null)
				listener.onIabPurchaseFinished(r, null);
			return;
		}

		// The call returns at once; the outcome reaches the listener later through
		// onPurchaseResponse. requestCode and extraData are not used.
		try {
			mPurchaseHelper.purchase(sku,
					listener);
		} catch (Exception e) {
			logError("Exception while launching purchase flow for sku " + sku);
			e.printStackTrace();
			flagEndAsync("launch_purchase_flow");
			if (listener != null){
				IabResult r = new IabResult(-1001, "Remote exception while starting purchase flow");			
				listener.onIabPurchaseFinished(r, null);
			}
			
		}
	}

	/**
	 * Only moreItemSkus are sent to the store for product data; moreSubsSkus are just passed on to
	 * queryInventory in the callback. With no item SKUs, the listener gets an empty Inventory with
	 * response 0 straight away.
	 */
	@Override
	public void queryInventoryAsync(final List<String> moreItemSkus,
			final List<String> moreSubsSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");

		try {
			flagStartAsync("refresh_inventory");
			Set<String> skus = new HashSet<String>();
			if (moreItemSkus != null) {
				for (String s : moreItemSkus) {
					if (!skus.contains(s)) {
						skus.add(s);
					}
				}
			}
			if (skus.size() == 0) {
				flagEndAsync("refresh_inventory");
				Inventory inv = new Inventory();
				listener.onQueryInventoryFinished(new IabResult(0,
						"empty inventory"), inv);
				return;
			} else {
				// Runs once the product data response has filled mSkuDetailsList, so the
				// synchronous queryInventory called inside can read the cache rather than start a
				// new fetch.
				final OnQuerySkuDetailsFinishedListener productDetailListener = new OnQuerySkuDetailsFinishedListener() {
					@Override
					public void onQuerySkuDetailsFinished(IabResult result) {
						flagEndAsync("refresh_inventory");
						Inventory inv = null;
						IabResult r = result;
						if (r.getResponse() == 0) {
							try {
								inv = queryInventory(moreItemSkus,
										moreSubsSkus);
							} catch (IabException ex) {
								r = ex.getResult();
							}
						}
						if (listener != null)
							listener.onQueryInventoryFinished(r, inv);
					}
				};

				mPurchaseHelper
						.getProductData(skus, productDetailListener);
			}
		} catch (IllegalStateException ex) {
			// dispose was called.
			return;
		}

	}

	/**
	 * itemType is only logged: every cached purchase is added whatever its type. On the first
	 * call, with an empty cache, this starts a full fetch with no listener and returns -1002, and
	 * the caller must query again after the response. Any exception gives -1001.
	 */
	@Override
	protected int queryPurchases(Inventory inv, String itemType)
			throws JSONException, RemoteException {
		// Query purchases
		logDebug("Querying owned items, item type: " + itemType);
		logDebug("Package name: " + mContext.getPackageName());

		logDebug("Getting Purchases");
		try {
			if (mPurchaseUpdates == null) {
				// Passing true asks the store for the full purchase history, not just changes
				// since the last request.
				mPurchaseHelper.getPurchaseUpdates(true, null);
				logDebug("queryPrices: service needs to refresh.");
				return -1002;
			}

			// Iterate over received updates.
			for (Purchase p : mPurchaseUpdates) {
				logDebug("Got purchase: " + p);
				inv.addPurchase(p);
			}
		} catch (Exception re) {
			re.printStackTrace();
			return -1001;
		}
		return 0;
	}

	@Override
	public void queryPurchasesAsync(
			final QueryPurchasesFinishedListener listener) {
		checkSetupDone("queryPurchases");
		try {
			// Ended in the callback below, which runs after the last batch of purchase updates has
			// been collected.
			flagStartAsync("refresh_purchases");
			mPurchaseHelper.getPurchaseUpdates(true,
					new OnQueryPurchasesFinishedListener() {
						@Override
						public void onQueryPurchasesFinished(IabResult result) {
							flagEndAsync("refresh_purchases");
							Inventory inv = null;
							IabResult r = result;
							if (r.getResponse() == 0) {
								try {
									inv = queryPurchases();
								} catch (IabException ex) {
									r = ex.getResult();
								}
							}
							if (listener != null)
								listener.onQueryPurchasesFinished(r, inv);
						}
					});
		} catch (IllegalStateException ex) {
			return;
		}
	}

	
	/**
	 * Does nothing, and the listener is not called.
	 */
	@Override
	public void refreshProductReceipt(String sku, String price, String currency, final RefreshProductReceipFinishedListener listener) {

	}
	
	/**
	 * Does nothing, and the listener is not called.
	 */
	@Override
	public void refreshSubscriptionProductReceipt(String orderId,String sku, final RefreshProductReceipFinishedListener listener) {
	}
	
	/**
	 * The requested set is the SKUs owned for this item type plus moreSkus. If it is empty, this
	 * returns 0 without a store call. If the cache is null, a fetch with no listener starts and
	 * -1002 is returned.
	 */
	@Override
	protected int querySkuDetails(String itemType, Inventory inv,
			List<String> moreSkus) throws RemoteException, JSONException {
		logDebug("Querying SKU details.");
		Set<String> skus = new HashSet<String>();
		skus.addAll(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String s : moreSkus) {
				if (!skus.contains(s)) {
					skus.add(s);
				}
			}
		}
		if (skus.size() == 0) {
			logDebug("queryPrices: nothing to do because there are no SKUs.");
			return 0;
		}

		try {
			if (mSkuDetailsList == null) {
				mPurchaseHelper
						.getProductData(skus, null);
				logDebug("queryPrices: service needs to refresh.");
				return -1002;
			}
			// Iterate over received SKU details.
			for (SkuDetails d : mSkuDetailsList) {
				// filter SKU that where not requested.
				if (skus.contains(d.getSku())) {
					logDebug("Got sku details: " + d);
					inv.addSkuDetails(d);
				}
			}
		} catch (Exception re) {
			re.printStackTrace();
			return -1001;
		}
		return 0;
	}

	/**
	 * Setup finishes asynchronously in onUserDataResponse, which sets mSetupDone and calls the
	 * listener. If a user data request is already pending, the listener gets -1002 at once.
	 */
	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");

		try {
			mSubscriptionsSupported = false;
			if (!mPurchaseHelper.getUserData(listener)) {
				logDebug("Setup: service already called.");
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(
							-1002, "Setup called twice"));
			}
		} catch (Exception ex) {
			logError("Exception while launching setup flow");
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(
						-1001,
						"RemoteException while setting up in-app billing."));
			ex.printStackTrace();
		}

	}

	/**
	 * Opens the store's subscriptions page so the user can cancel there; mContext is used to start
	 * the activity.
	 */
	@Override
	public void showCancelSubscriptionView() {
		// we go to subscription yourAccount>subscription page so user can
		// unsubscribe
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("amzn://apps/android/your-account/yoursubscriptions"));
		mContext.startActivity(intent);
		return;
	}
	/**
	 * Keeps at most one pending listener for each request kind. Each get method returns false
	 * while one is pending, and each response handler calls its listener and then clears it. A
	 * request made with a null listener leaves its slot empty, so it never blocks the next one.
	 */
	class PurchasingHelper implements PurchasingListener {

		private OnIabSetupFinishedListener mUserDataListener = null;
		private OnQuerySkuDetailsFinishedListener mProductDataListener = null;
		private OnQueryPurchasesFinishedListener mPurchaseUpdatesListener = null;
		private OnIabPurchaseFinishedListener mPurchaseListener = null;

		/**
		 * Resets the outer caches so that no data from before registration is taken as current.
		 */
		PurchasingHelper(Context context) {
			mUserId = null;
			mMarketplace = null;
			mSkuDetailsList = null;
			mPurchaseUpdates = null;
			mUserDataListener = null;
			mProductDataListener = null;
			mPurchaseUpdatesListener = null;
			mPurchaseListener = null;

			PurchasingService.registerListener(context, this);
		}

		// Reports the fulfillment status of the receipt to the store.
		public void consume(String receiptId, boolean success) {
			// A false flag is reported to the store as UNAVAILABLE.
			PurchasingService.notifyFulfillment(receiptId, success ? FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);
		}

		/**
		 * Clearing the cache before the request means that querySkuDetails, until the response
		 * arrives, reports a refresh rather than stale data.
		 */
		public boolean getProductData(Set<String> skus,
				OnQuerySkuDetailsFinishedListener listener) {
			if (mProductDataListener == null) {
				mSkuDetailsList = null;
				mProductDataListener = listener;
				PurchasingService.getProductData(skus);
				return true;
			}
			return false;
		}

		public boolean getPurchaseUpdates(boolean reset,
				OnQueryPurchasesFinishedListener listener) {
			if (mPurchaseUpdatesListener == null) {
				mPurchaseUpdates = null;
				mPurchaseUpdatesListener = listener;
				PurchasingService.getPurchaseUpdates(reset);
				return true;
			}
			return false;
		}

		public boolean getUserData(OnIabSetupFinishedListener listener) {
			if (mUserDataListener == null) {
				mUserId = null;
				mMarketplace = null;
				mUserDataListener = listener;
				PurchasingService.getUserData();
				return true;
			}
			return false;
		}

		/**
		 * Status maps to response code: SUCCESSFUL gives 0, FAILED gives 6 and NOT_SUPPORTED gives
		 * -1002. Any other status leaves the result null.
		 */
		@Override
		public void onProductDataResponse(ProductDataResponse response) {
			logDebug("getProducts: product Data Response = " + response.toString());
			ProductDataResponse.RequestStatus status = response
					.getRequestStatus();
			IabResult result = null;
			switch (status) {
			case SUCCESSFUL:
				if (mSkuDetailsList == null) {
					mSkuDetailsList = new ArrayList<SkuDetails>();
				}
				Map<String, Product> productsData = response.getProductData();
				for (String key : productsData.keySet()) {
					Product p = productsData.get(key);
					SkuDetails d = getSkuDetailsFromProduct(p);
					mSkuDetailsList.add(d);
				}
				result = new IabResult(0, "Product updates finished successful");
				break;
			case FAILED:
				result = new IabResult(6, "Product updates finished unsuccessful");
				break;
			case NOT_SUPPORTED:
				result = new IabResult(-1002,
						"Bad product updates");
				break;
			}

			if (mProductDataListener != null) {
				mProductDataListener.onQuerySkuDetailsFinished(result);
				mProductDataListener = null;
			}
		}

		/**
		 * A canceled receipt gives code 1 with a null purchase. A status outside the listed cases
		 * returns early, leaving the async flag set and the listener uncalled.
		 */
		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			logDebug("purchase: Response = " + response.toString());
			PurchaseResponse.RequestStatus status = response.getRequestStatus();
			IabResult result = null;
			Purchase purchase = null;

			switch (status) {
			case SUCCESSFUL:
				Receipt receipt = response.getReceipt();
				if (!receipt.isCanceled()) {
					logDebug("Purchase success");
					purchase = getPurchaseFromReceipt(receipt);
					result = new IabResult(0, "purchase done.");
				} else {
					logDebug("Purchase was canceled");
					result = new IabResult(1, "purchase canceled.");
				}
				break;
			case FAILED:
				result = new IabResult(6, "Purchase updates finished unsuccessful");
				break;
			case ALREADY_PURCHASED:
				result = new IabResult(7,
						"Already owned sku");
				break;
			case INVALID_SKU:
				result = new IabResult(4, "Invalid purchase");
				break;
			case NOT_SUPPORTED:
				result = new IabResult(-1002,
						"Bad purchase");
				break;
			default:
				return;
			}

			flagEndAsync("launch_purchase_flow");
			if (mPurchaseListener != null)
				mPurchaseListener.onIabPurchaseFinished(result, purchase);
			mPurchaseListener = null;
		}

		/**
		 * Receipts come in batches. While hasMore is true, the next batch is requested with reset
		 * false and this returns without notifying, so the listener fires once, after the final
		 * batch.
		 */
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			logDebug("getPurchases: purchases Data Response = " + response.toString());
			PurchaseUpdatesResponse.RequestStatus status = response
					.getRequestStatus();
			IabResult result = null;

			switch (status) {
			case SUCCESSFUL:
				if (mPurchaseUpdates == null) {
					mPurchaseUpdates = new ArrayList<Purchase>();
				}
				List<Receipt> receipts = response.getReceipts();
				for (Receipt rt : receipts) {
					Purchase p = getPurchaseFromReceipt(rt);
					mPurchaseUpdates.add(p);
				}
				if (response.hasMore()) {
					// Retrieve the next batch of data.
					PurchasingService.getPurchaseUpdates(false);
					return;
				} else {
					// All updates have been received.
					result = new IabResult(0,
							"Purchase updates finished successful");
				}
				break;
			case FAILED:
				result = new IabResult(6,
						"Purchase updates finished unsuccessful");
				break;
			case NOT_SUPPORTED:
				result = new IabResult(-1002,
						"Bad purchase updates");
				break;
			}

			if (mPurchaseUpdatesListener != null) {
				mPurchaseUpdatesListener.onQueryPurchasesFinished(result);
				mPurchaseUpdatesListener = null;
			}
		}

		/**
		 * mSetupDone is set whatever the status, so a FAILED or NOT_SUPPORTED setup still passes
		 * later checkSetupDone calls.
		 */
		@Override
		public void onUserDataResponse(UserDataResponse response) {
			logDebug("Setup: user Data Response = " + response.toString());
			UserDataResponse.RequestStatus status = response.getRequestStatus();
			IabResult result = null;

			switch (status) {
			case SUCCESSFUL:
				mUserId = response.getUserData().getUserId();
				mMarketplace = response.getUserData().getMarketplace();
				result = new IabResult(0, "Setup finished successful");
				break;
			case FAILED:
				result = new IabResult(6, "Setup finished unsuccessful");
				break;
			case NOT_SUPPORTED:
				result = new IabResult(-1002, "Bad Setup");
				break;
			}

			mSetupDone = true;
			if (mUserDataListener != null) {
				mUserDataListener.onIabSetupFinished(result);
				mUserDataListener = null;
			}
		}

		/**
		 * Returns false, without contacting the store, while an earlier purchase is still waiting
		 * for its response.
		 */
		public boolean purchase(String sku, OnIabPurchaseFinishedListener listener)
				throws InterruptedException {
			if (mPurchaseListener == null) {
				mPurchaseListener = listener;
				PurchasingService.purchase(sku);
				return true;
			}
			return false;
		}

	}

	/**
	 * Only signals completion; the product data itself is read from mSkuDetailsList.
	 */
	interface OnQuerySkuDetailsFinishedListener {
		/**
		 * Called when a product data request has finished.
		 * 
		 * @param result
		 *            The result of the request.
		 */
		public void onQuerySkuDetailsFinished(IabResult result);

	}

	/**
	 * Only signals completion; the receipts themselves are read from mPurchaseUpdates.
	 */
	interface OnQueryPurchasesFinishedListener {
		/**
		 * Called when a purchase updates request has finished.
		 * 
		 * @param result
		 *            The result of the request.
		 */
		public void onQueryPurchasesFinished(IabResult result);

	}

}
