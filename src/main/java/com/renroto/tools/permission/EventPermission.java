package com.renroto.tools.permission;

/**
 * Receives the outcome of a permission request, each call given the permission.
 */
public interface EventPermission {
	void EventPermissionAllow(String permission);

	void EventPermissionDeny(String permission);

	void EventPermissionDontAskAgain(String permission);
}
