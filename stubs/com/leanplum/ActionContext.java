/*
 * Stand-in for the Leanplum SDK's ActionContext (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): a
 * triggered action's name and its arguments, the service's values over the defaults. An argument
 * the action lacks reads as null (false for a boolean).
 */
package com.leanplum;

import java.util.Map;

public class ActionContext {
	private final String name;
	private final Map<String, Object> args;

	ActionContext(String name, Map<String, Object> args) {
		this.name = name;
		this.args = args;
	}

	public String actionName() {
		return name;
	}

	public String stringNamed(String name) {
		Object value = args.get(name);
		return value == null ? null : String.valueOf(value);
	}

	public boolean booleanNamed(String name) {
		Object value = args.get(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public Number numberNamed(String name) {
		Object value = args.get(name);
		return value instanceof Number || value == null ? (Number) value : Double.valueOf(String.valueOf(value));
	}
}
