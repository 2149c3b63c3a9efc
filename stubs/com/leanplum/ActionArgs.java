/*
 * Stand-in for the Leanplum SDK's ActionArgs (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): the
 * arguments of a defined action with their defaults, in order.
 */
package com.leanplum;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionArgs {
	final Map<String, Object> defaults = new LinkedHashMap<String, Object>();

	public <T> ActionArgs with(String name, T defaultValue) {
		defaults.put(name, defaultValue);
		return this;
	}
}
