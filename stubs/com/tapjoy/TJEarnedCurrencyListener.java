/*
 * Stand-in for the Tapjoy SDK's TJEarnedCurrencyListener (not served on Maven Central): told when
 * the network credits currency.
 */
package com.tapjoy;

public interface TJEarnedCurrencyListener {
	void onEarnedCurrency(String currencyName, int amount);
}
