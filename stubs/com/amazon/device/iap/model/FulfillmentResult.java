// Stand-in for the Amazon Appstore IAP SDK's FulfillmentResult (the served SDK fails under Robolectric).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED, UNAVAILABLE
}
