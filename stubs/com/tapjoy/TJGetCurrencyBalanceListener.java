/*
 * Stand-in for the Tapjoy SDK's TJGetCurrencyBalanceListener (not served on Maven Central): gets
 * the balance or why there is none.
 */
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
	void onGetCurrencyBalanceResponse(String currencyName, int balance);
	void onGetCurrencyBalanceResponseFailure(String error);
}
