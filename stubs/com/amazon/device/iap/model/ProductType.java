// Stand-in for the Amazon Appstore IAP SDK's ProductType (the served SDK fails under Robolectric).
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION
}
