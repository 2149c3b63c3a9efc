/*
 * Stand-in for the Leanplum SDK's LeanplumPushService (the served leanplum-core 5.4.0 has no
 * setGcmSenderId): it keeps the sender id push registration would use.
 */
package com.leanplum;

public class LeanplumPushService {
	static String gcmSenderId;

	public static void setGcmSenderId(String senderId) {
		gcmSenderId = senderId;
	}
}
