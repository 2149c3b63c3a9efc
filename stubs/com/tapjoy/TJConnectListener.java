/*
 * Stand-in for the Tapjoy SDK's TJConnectListener (not served on Maven Central): told whether
 * connect worked.
 */
package com.tapjoy;

public interface TJConnectListener {
	void onConnectSuccess();
	void onConnectFailure();
}
