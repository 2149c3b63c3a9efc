package com.renroto.pxltools.inapputils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it in JSON. A JSON without "type" takes the item type it was
 * queried as.
 */
public class SkuDetails {
	String mSku;
	String mType;
	String mPrice;
	String mCurrencyCode;
	long mPriceAmountMicros;
	String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type", itemType);
		mPrice = o.optString("price");
		mCurrencyCode = o.optString("price_currency_code");
		mPriceAmountMicros = o.optLong("price_amount_micros");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	/**
	 * The price in currency units: price_amount_micros / 1,000,000.
	 */
	public double getPriceValue() {
		return mPriceAmountMicros / 1000000d;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
