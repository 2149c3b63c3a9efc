/*
 * Stand-in for the Leanplum SDK's LeanplumDeviceIdMode (the served leanplum-core 5.4.0 lacks
 * members the game calls): how the device is identified.
 */
package com.leanplum;

public enum LeanplumDeviceIdMode {
	ADVERTISING_ID
}
