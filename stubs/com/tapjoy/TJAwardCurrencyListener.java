/*
 * Stand-in for the Tapjoy SDK's TJAwardCurrencyListener (not served on Maven Central): gets the
 * balance after an award or why it failed.
 */
package com.tapjoy;

public interface TJAwardCurrencyListener {
	void onAwardCurrencyResponse(String currencyName, int balance);
	void onAwardCurrencyResponseFailure(String error);
}
