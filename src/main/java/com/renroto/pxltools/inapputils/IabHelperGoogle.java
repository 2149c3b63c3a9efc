/*
 * Binds the Google Play billing service and sends every purchase, consume and query through its
 * binder, mService. The base class's queryInventory and queryPurchases call back into
 * querySkuDetails and queryPurchases here, one item type at a time, and fill a single Inventory.
 * startSetup must report success before any other call, because the checkSetupDone guards throw
 * until then. One purchase can be in flight: launchPurchaseFlow stores its request code, listener
 * and item type, sets the base class's async flag, and handleActivityResult reads that state and
 * clears it. dispose unbinds the service and drops that state.
 */
package com.renroto.pxltools.inapputils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Helper for Google Play's in-app billing service, version 3. The service calls run on the
 * calling thread and the listeners are called before the async methods return; only setup waits
 * for the service connection and a purchase for its activity result.
 */
public class IabHelperGoogle extends IabHelper {

	/**
	 * Set in onServiceConnected and cleared on disconnect and in dispose.
	 */
	IInAppBillingService mService;
	/**
	 * Kept so dispose can unbind; it is null again when bindService fails.
	 */
	ServiceConnection mServiceConn;
	/**
	 * handleActivityResult handles only a result whose request code matches this.
	 */
	int mRequestCode;
	/**
	 * Passed to the Purchase built from the activity result, because the result carries no item
	 * type.
	 */
	String mPurchasingItemType;
	int _strategy = 2;
	String _option = "";

	public IabHelperGoogle(Context ctx, String base64PublicKey) {
		super(ctx, base64PublicKey);
	}

	@Override
	public void setVerifyStrategy(int strategy, String option) {
		_strategy = strategy;
		_option = option;
	}

	/**
	 * Binds the billing service; setup is done once it supports version 3 for in-app items.
	 */
	@Override
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Only a successful connection sets mSetupDone, so setup can be started again after it
		// reports a failure.
		if (mSetupDone)
			throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		// Android calls these methods on the main thread once the bind succeeds, after startSetup
		// has returned.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the listener is not
				// called.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(-1001, "Billing service unavailable on device.");
				} else {
					try {
						String packageName = mContext.getPackageName();
						// If in-app billing is not supported, setup fails with the service's code,
						// and subscriptions are never checked.
						int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
						if (response != 0) {
							result = new IabResult(response, "Error checking for billing v3 support.");
						} else {
							// Subscription support is only recorded, not required; a non-zero
							// answer leaves it false and setup still succeeds.
							mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == 0;
							mSetupDone = true;
							result = new IabResult(0, "Setup successful.");
						}
					} catch (RemoteException e) {
						FabricExeption(e);
						result = new IabResult(-1001, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup: " + result);
				if (listener != null)
					listener.onIabSetupFinished(result);
			}
		};

		// bindService rejects implicit service intents on newer Android versions, so the Play
		// Store package is named.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When the bind fails, no connection callback will ever come, so the listener gets -1001
		// here instead.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(-1001, "Billing service unavailable on device."));
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// The service is unbound only if the bind succeeded.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// If a purchase result arrives after dispose and its request code matches,
		// handleActivityResult throws from checkNotDisposed.
		mPurchaseListener = null;
	}

	/**
	 * Starts the store's buy intent for result; the purchase finishes in handleActivityResult. A
	 * buy the store refuses (e.g. 7, already owned) reaches the listener at once.
	 */
	@Override
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// This throws if another operation holds the flag. Each early return below clears the
		// flag, but after a successful launch it stays set until handleActivityResult.
		flagStartAsync("launchPurchaseFlow");

		// Subscriptions that the service did not support at setup end with -1009, and the service
		// is not asked.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			flagEndAsync("launchPurchaseFlow");
			if (listener != null)
				listener.onIabPurchaseFinished(new IabResult(-1009, "Subscriptions are not available."), null);
			return;
		}

		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			// A bundle without RESPONSE_CODE counts as 0, so the buy intent is then used.
			int response = getResponseCode(buyIntentBundle);
			if (response != 0) {
				logError("Unable to buy item, Error response: " + response);
				flagEndAsync("launchPurchaseFlow");
				if (listener != null)
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// These are stored before the intent starts, so that handleActivityResult can match
			// the result and finish it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			logError("Exception while launching purchase flow for sku " + sku);
			FabricExeption(e);
			flagEndAsync("launchPurchaseFlow");
			// The listener stored above is dropped if starting the intent threw.
			mPurchaseListener = null;
			if (listener != null)
				listener.onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Finishes the purchase flow from the buy intent's result: a purchase only with RESULT_OK and
	 * response 0; a result without a response code is 1, user canceled.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are left alone and return false, so the activity can
		// pass them on.
		if (requestCode != mRequestCode)
			return false;

		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		// The async flag is ended before any branch, so every outcome below frees the helper for
		// the next operation.
		flagEndAsync("launchPurchaseFlow");

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			logError("Null data in IAB activity result.");
			result = new IabResult(-1002, "Null data in IAB result");
		} else {
			int responseCode = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Examples: RESULT_OK with response 0 and no purchase data gives -1002. RESULT_OK with
			// response 7 gives 7. RESULT_CANCELED with no RESPONSE_CODE reads as 0 and becomes 1.
			if (resultCode == Activity.RESULT_OK && responseCode == 0 && purchaseData == null) {
				logError("IAB returned null purchaseData.");
				result = new IabResult(-1002, "IAB returned null purchaseData");
			} else if (resultCode == Activity.RESULT_OK && responseCode == 0) {
				logDebug("Purchase data: " + purchaseData);
				try {
					purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
					result = new IabResult(0, "Success");
				} catch (JSONException e) {
					logError("Failed to parse purchase data.");
					FabricExeption(e);
					result = new IabResult(-1002, "Failed to parse purchase data.");
				}
			} else {
				result = new IabResult(responseCode != 0 ? responseCode : 1, "Purchase not completed.");
			}
		}

		// The listener is cleared before it is called, so a purchase that the listener launches
		// keeps its own listener.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	@Override
	public void queryInventoryAsync(List<String> moreItemSkus, List<String> moreSubsSkus,
			QueryInventoryFinishedListener listener) {
		// Unlike the purchase flow, a busy helper only logs here. The method returns and the
		// listener is never called.
		checkSetupDone("queryInventory");
		try {
			flagStartAsync("refresh_inventory");
		} catch (IllegalStateException ex) {
			logError(ex.getMessage());
			return;
		}

		// On failure this becomes the exception's result and inv stays null.
		IabResult result = new IabResult(0, "Inventory refresh successful.");
		Inventory inv = null;
		try {
			inv = queryInventory(moreItemSkus, moreSubsSkus);
		} catch (IabException ex) {
			result = ex.getResult();
		}
		flagEndAsync("refresh_inventory");
		if (listener != null)
			listener.onQueryInventoryFinished(result, inv);
	}

	@Override
	public void queryPurchasesAsync(QueryPurchasesFinishedListener listener) {
		checkSetupDone("queryPurchases");
		try {
			flagStartAsync("refresh_purchases");
		} catch (IllegalStateException ex) {
			logError(ex.getMessage());
			return;
		}

		IabResult result = new IabResult(0, "Purchases refresh successful.");
		Inventory inv = null;
		try {
			inv = queryPurchases();
		} catch (IabException ex) {
			result = ex.getResult();
		}
		flagEndAsync("refresh_purchases");
		if (listener != null)
			listener.onQueryPurchasesFinished(result, inv);
	}

	@Override
	protected void consume(Purchase itemInfo) throws IabException {
		checkNotDisposed();
		checkSetupDone("consume");

		// Only "inapp" purchases can be consumed; a subscription gives -1010 without reaching the
		// service.
		if (!itemInfo.mItemType.equals(ITEM_TYPE_INAPP)) {
			throw new IabException(-1010, "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
		}

		try {
			logDebug("Consuming sku: " + itemInfo.getSku());
			// The service identifies the purchase by its token.
			int response = mService.consumePurchase(3, mContext.getPackageName(), itemInfo.getToken());
			if (response != 0) {
				logError("Error consuming sku " + itemInfo.getSku() + ", response: " + response);
				throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
			}
		} catch (RemoteException e) {
			FabricExeption(e);
			throw new IabException(-1001, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
		}
	}

	@Override
	protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
			throws RemoteException, JSONException {
		logDebug("Querying SKU details.");
		// queryInventory passes a new, empty Inventory, so there the set holds only moreSkus. The
		// set also removes duplicate skus.
		Set<String> skus = new HashSet<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null)
			skus.addAll(moreSkus);
		// With no skus at all, the service is not called and 0 is returned, for example when
		// moreSkus is null.
		if (skus.size() == 0) {
			logDebug("queryPrices: nothing to do because there are no SKUs.");
			return 0;
		}

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int response = getResponseCode(skuDetails);
			logError("getSkuDetails() failed, response: " + response);
			// A bundle without DETAILS_LIST but with response 0 or no code still fails, as -1002.
			return response != 0 ? response : -1002;
		}
		// A detail string that does not parse throws JSONException, which queryInventory turns
		// into -1002.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(itemType, json);
			logDebug("Got sku details: " + d);
			inv.addSkuDetails(d);
		}
		return 0;
	}

	@Override
	protected int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
		logDebug("Querying owned items, item type: " + itemType);
		Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
		int response = getResponseCode(ownedItems);
		if (response != 0) {
			logError("getPurchases() failed, response: " + response);
			return response;
		}
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// Both lists must be present, or the whole query fails with -1002.
		if (purchaseDataList == null || signatureList == null) {
			logError("Bundle returned from getPurchases() doesn't contain required fields.");
			return -1002;
		}
		// Purchase data and signature pair up by index. A later purchase with the same sku
		// replaces the earlier one in inv.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			Purchase p = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
			logDebug("Got purchase: " + p);
			inv.addPurchase(p);
		}
		return 0;
	}

	@Override
	public void refreshProductReceipt(String sku, String price, String currency,
			RefreshProductReceipFinishedListener listener) {
	}

	/**
	 * Answers from the owned subscription with this sku; without one, the result is 6 and the
	 * receipt holds only the item type and sku.
	 */
	@Override
	public void refreshSubscriptionProductReceipt(String sku, String purchaseToken,
			RefreshProductReceipFinishedListener listener) {
		checkSetupDone("refreshSubscriptionProductReceipt");
		IabResult result;
		// This receipt, holding only type and sku, is what the listener gets on failure or when
		// nothing is owned.
		ReceiptInfo info = new ReceiptInfo(ITEM_TYPE_SUBS, sku);
		try {
			// queryPurchases also loads in-app items, so an owned in-app item with this sku is not
			// a match and gives 6.
			Purchase p = queryPurchases().getPurchase(sku);
			if (p != null && p.getItemType().equals(ITEM_TYPE_SUBS)) {
				// Expiry, auto-renew and payment state come from the purchase JSON, and are 0 or
				// false when it lacks them.
				info = new ReceiptInfo(p.getItemType(), sku, p.getExpiryTimeMillis(), p.getAutoRenewing(), p.getPaymentState());
				result = new IabResult(0, "Receipt refreshed.");
			} else {
				result = new IabResult(6, "No owned subscription " + sku);
			}
		} catch (IabException ex) {
			result = ex.getResult();
		}
		if (listener != null)
			listener.onRefreshProductReceipFinished(result, info);
	}

	/**
	 * Opens Google Play's subscriptions page, where the user can cancel.
	 */
	@Override
	public void showCancelSubscriptionView() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/account/subscriptions"));
		mContext.startActivity(intent);
	}

	/**
	 * The service gives RESPONSE_CODE as an int or a long; none means 0.
	 */
	int getResponseCode(Bundle b) {
		// Examples: an Integer 7 or a Long 7 gives 7. A null bundle, a missing key or a String
		// value gives 0.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}
}
