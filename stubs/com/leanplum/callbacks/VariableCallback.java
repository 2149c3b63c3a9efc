/*
 * Stand-in for the Leanplum SDK's VariableCallback (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): told
 * about one variable, here when its file is ready.
 */
package com.leanplum.callbacks;

import com.leanplum.Var;

public abstract class VariableCallback<T> {
	public abstract void handle(Var<T> variable);
}
