/*
 * Stand-in for the Leanplum SDK's VariablesChangedCallback (the served leanplum-core 5.4.0 lacks
 * members the game calls): told when the variables have come in or changed.
 */
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
	public abstract void variablesChanged();
}
