/*
 * Stand-in for the Leanplum SDK's LeanplumDeviceIdMode (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): how the
 * device is identified.
 */
package com.leanplum;

public enum LeanplumDeviceIdMode {
	ADVERTISING_ID
}
