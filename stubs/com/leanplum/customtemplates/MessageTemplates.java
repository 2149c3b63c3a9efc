/*
 * Stand-in for the Leanplum SDK's customtemplates.MessageTemplates (moved out of that package in
 * the served leanplum-core 5.4.0): registers the in-app message templates, kept here as the
 * context they were registered with.
 */
package com.leanplum.customtemplates;

import android.content.Context;

public class MessageTemplates {
	private static Context registeredWith;

	public static void register(Context context) {
		registeredWith = context;
	}

	/** The service's side: the context the templates were registered with, null before. */
	public static Context registeredWith() {
		return registeredWith;
	}

	/** The service's side: a new process, where nothing is registered yet. */
	public static void forget() {
		registeredWith = null;
	}
}
