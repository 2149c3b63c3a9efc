/*
 * Holds receipt data for one item: its item type and SKU, plus an expiry time, an auto-renew flag
 * and a payment state when the longer constructor or the setters supply them.
 */
package com.renroto.pxltools.inapputils;

/**
 * Simple helper class to simply save custom receipt information.
 *
 */

public class ReceiptInfo {
	
	String mItemType;
	String mSku;
	long mExpiryTimeMillis;
	boolean mAutoRenewing;
	int mPaymentState;
	
	public ReceiptInfo(String itemType, String sku) {
		this.mSku = sku;
		this.mItemType = itemType;
	}
	
	/**
	 * Chains to the two-argument constructor. With that shorter one alone, the expiry is 0,
	 * autoRenewing is false and paymentState is 0 by Java defaults.
	 */
	public ReceiptInfo(String itemType, String sku, long expiryTimeMillis, boolean autoRenewing, int paymentState) {
		this(itemType, sku);
		this.mExpiryTimeMillis = expiryTimeMillis;
		this.mAutoRenewing = autoRenewing;
		this.mPaymentState = paymentState;
	}
	
	public boolean getAutoRenewing() {
		return mAutoRenewing;
	}
	public long getExpiryTimeMillis() {
		return mExpiryTimeMillis;
	}
	public String getItemType() {
		return mItemType;
	}
	public int getPaymentState() {
		return mPaymentState;
	}
	public String getSku() {
		return mSku;
	}

	public void setAutoRenewing(boolean autoRenewing) {
		this.mAutoRenewing = autoRenewing;
	}
	public void setExpiryTimeMillis(long expiryTimeMillis) {
		this.mExpiryTimeMillis = expiryTimeMillis;
	}
	public void setItemType(String itemType) {
		this.mItemType = itemType;
	}
	/**
	 * The parameter shadows the field of the same name, so the "this." qualifier is required for
	 * the assignment to reach the field.
	 */
	public void setPaymentState(int mPaymentState) {
		this.mPaymentState = mPaymentState;
	}
	public void setSku(String sku) {
		this.mSku = sku;
	}
}
