package com.renroto.pxltools.inapputils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.List;

/**
 * Base of the store helpers. A helper is set up once, runs one async operation at a time and
 * cannot be used after dispose. Its log lines and errors also go to FabricLog and FabricExeption.
 */
public abstract class IabHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	String mDebugTag = "IabHelper";

	protected Context mContext;
	protected String mSignatureBase64;
	protected boolean mSetupDone = false;
	protected boolean mDisposed = false;
	protected boolean mSubscriptionsSupported = false;
	protected boolean mAsyncInProgress = false;
	protected String mAsyncOperation = "";
	protected OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		/**
		 * The purchase is null unless the result is a success.
		 */
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		/**
		 * The inventory is null unless the result is a success.
		 */
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface QueryPurchasesFinishedListener {
		public void onQueryPurchasesFinished(IabResult result, Inventory inv);
	}

	public interface RefreshProductReceipFinishedListener {
		public void onRefreshProductReceipFinished(IabResult result, ReceiptInfo info);
	}

	public boolean getSetupDone() {
		return mSetupDone;
	}

	public abstract void startSetup(OnIabSetupFinishedListener listener);

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	public abstract void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData);

	/**
	 * Returns true when the result belonged to this helper's purchase flow.
	 */
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void queryInventoryAsync(List<String> moreItemSkus, List<String> moreSubsSkus,
			QueryInventoryFinishedListener listener);

	public abstract void queryPurchasesAsync(QueryPurchasesFinishedListener listener);

	public abstract void refreshProductReceipt(String sku, String price, String currency,
			RefreshProductReceipFinishedListener listener);

	public abstract void refreshSubscriptionProductReceipt(String sku, String purchaseToken,
			RefreshProductReceipFinishedListener listener);

	public abstract void setVerifyStrategy(int strategy, String option);

	public abstract void showCancelSubscriptionView();

	protected abstract void consume(Purchase itemInfo) throws IabException;

	/**
	 * Adds the details of the owned skus of itemType in inv and of moreSkus to inv. Returns the
	 * response code.
	 */
	protected abstract int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
			throws RemoteException, JSONException;

	/**
	 * Adds the owned purchases of itemType to inv. Returns the response code.
	 */
	protected abstract int queryPurchases(Inventory inv, String itemType)
			throws JSONException, RemoteException;

	/**
	 * Runs on the calling thread; the listener gets the result of consume.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		IabResult result;
		try {
			consume(purchase);
			result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
		} catch (IabException ex) {
			FabricExeption(ex);
			result = ex.getResult();
		}
		if (listener != null)
			listener.onConsumeFinished(purchase, result);
	}

	/**
	 * Details of the in-app skus, and of the subscription skus where subscriptions are supported.
	 */
	public Inventory queryInventory(List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		try {
			Inventory inv = new Inventory();
			int r = querySkuDetails(ITEM_TYPE_INAPP, inv, moreItemSkus);
			if (r != 0)
				throw new IabException(r, "Error refreshing inventory (querying prices of items).");
			if (mSubscriptionsSupported) {
				r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
				if (r != 0)
					throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
			}
			return inv;
		} catch (RemoteException e) {
			FabricExeption(e);
			throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			FabricExeption(e);
			throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * Owned in-app items, and owned subscriptions where subscriptions are supported.
	 */
	public Inventory queryPurchases() throws IabException {
		checkNotDisposed();
		checkSetupDone("queryPurchases");
		try {
			Inventory inv = new Inventory();
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != 0)
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			if (mSubscriptionsSupported) {
				r = queryPurchases(inv, ITEM_TYPE_SUBS);
				if (r != 0)
					throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
			}
			return inv;
		} catch (RemoteException e) {
			FabricExeption(e);
			throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			FabricExeption(e);
			throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
	}

	void checkNotDisposed() {
		if (mDisposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Throws IllegalStateException while another async operation is in progress.
	 */
	void flagStartAsync(String operation) {
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation(" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	void flagEndAsync(String operation) {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	void logDebug(String msg) {
		Log.d(mDebugTag, msg);
		FabricLog(msg);
	}

	void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
		FabricLog("In-app billing error: " + msg);
	}

	/**
	 * Hook for the exceptions the helper catches; does nothing here.
	 */
	public void FabricExeption(Exception e) {
	}

	/**
	 * Hook for the helper's log lines; does nothing here.
	 */
	public void FabricLog(String s) {
	}
}
