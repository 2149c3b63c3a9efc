/*
 * Stand-in for the Leanplum SDK's ActionCallback (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): answers a
 * triggered action, true when it was handled.
 */
package com.leanplum.callbacks;

import com.leanplum.ActionContext;

public abstract class ActionCallback {
	public abstract boolean onResponse(ActionContext context);
}
