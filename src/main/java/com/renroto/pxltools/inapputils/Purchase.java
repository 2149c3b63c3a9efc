/*
 * Parses one purchase JSON string in the constructor into fields that the getters return.
 * IabHelperGoogle builds purchases from query lists and purchase results, and Inventory keys them
 * by getSku.
 */
package com.renroto.pxltools.inapputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in JSON, with its item type ("inapp" or "subs") and
 * signature. The subscription fields are 0 or false when the JSON has none.
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	int mPurchaseState;
	String mToken;
	long mExpiryTimeMillis;
	boolean mAutoRenewing;
	int mPaymentState;
	/**
	 * Kept as given for toString.
	 */
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Only JSON that does not parse throws. Missing string keys give empty strings rather than
		// null.
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
		mExpiryTimeMillis = o.optLong("expiryTimeMillis");
		mAutoRenewing = o.optBoolean("autoRenewing");
		mPaymentState = o.optInt("paymentState");
		mSignature = signature;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiryTimeMillis() {
		return mExpiryTimeMillis;
	}

	public boolean getAutoRenewing() {
		return mAutoRenewing;
	}

	public int getPaymentState() {
		return mPaymentState;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
