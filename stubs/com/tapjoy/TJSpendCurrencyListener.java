/*
 * Stand-in for the Tapjoy SDK's TJSpendCurrencyListener (not served on Maven Central): gets the
 * balance after a spend or why it failed.
 */
package com.tapjoy;

public interface TJSpendCurrencyListener {
	void onSpendCurrencyResponse(String currencyName, int balance);
	void onSpendCurrencyResponseFailure(String error);
}
