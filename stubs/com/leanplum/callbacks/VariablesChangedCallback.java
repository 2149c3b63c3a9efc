/*
 * Stand-in for the Leanplum SDK's VariablesChangedCallback (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): told when
 * the variables have come in or changed.
 */
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
	public abstract void variablesChanged();
}
