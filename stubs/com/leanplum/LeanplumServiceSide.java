/*
 * Not part of the Leanplum SDK: the service's side of the Leanplum stand-in, played by tests. It
 * sees what the app handed over (app id and key, user and attributes, tracked events, purchases,
 * settings) and does what the service would: change variables, trigger a defined action, ready an
 * asset's file. reset() gives the state of a new process, so tests need not run in order.
 */
package com.leanplum;

import android.app.Activity;
import android.content.Context;

import com.leanplum.callbacks.VariableCallback;
import com.leanplum.customtemplates.MessageTemplates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LeanplumServiceSide {
	/** A tracked event: value and info from track(event, value, info), params from track(event, params). */
	public static final class Event {
		public final String name;
		public final double value;
		public final String info;
		public final Map<String, Object> params;

		Event(String name, double value, String info, Map<String, Object> params) {
			this.name = name;
			this.value = value;
			this.info = info;
			this.params = params;
		}
	}

	public static final class Purchase {
		public final String item;
		public final long priceMicros;
		public final String currencyCode;
		public final String purchaseData;
		public final String dataSignature;

		Purchase(String item, long priceMicros, String currencyCode, String purchaseData, String dataSignature) {
			this.item = item;
			this.priceMicros = priceMicros;
			this.currencyCode = currencyCode;
			this.purchaseData = purchaseData;
			this.dataSignature = dataSignature;
		}
	}

	private LeanplumServiceSide() {}

	public static void reset() {
		Leanplum.context = null;
		Leanplum.appId = null;
		Leanplum.accessKey = null;
		Leanplum.developmentMode = false;
		Leanplum.deviceIdMode = null;
		Leanplum.started = false;
		Leanplum.networkTimeoutSeconds = 0;
		Leanplum.downloadTimeoutSeconds = 0;
		Leanplum.userId = null;
		Leanplum.userAttributes.clear();
		Leanplum.events.clear();
		Leanplum.purchases.clear();
		Leanplum.vars.clear();
		Leanplum.actionArgs.clear();
		Leanplum.actionResponders.clear();
		Leanplum.changedHandlers.clear();
		Leanplum.onceHandlers.clear();
		LeanplumPushService.gcmSenderId = null;
		LeanplumActivityHelper.currentActivity = null;
		MessageTemplates.forget();
	}

	/** Changes the named variables the app has defined, then runs its variables-changed handlers. */
	public static void changeVariables(Map<String, ?> values) {
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			Var<?> var = Leanplum.vars.get(entry.getKey());
			if (var == null) {
				throw new IllegalArgumentException("no variable " + entry.getKey());
			}
			var.change(entry.getValue());
		}
		Leanplum.variablesChanged();
	}

	/** Triggers a defined action with the given argument values over its defaults; returns the app's answer. */
	public static boolean triggerAction(String name, Map<String, ?> values) {
		ActionArgs args = Leanplum.actionArgs.get(name);
		if (args == null) {
			throw new IllegalArgumentException("no action " + name);
		}
		Map<String, Object> merged = new HashMap<String, Object>(args.defaults);
		merged.putAll(values);
		return Leanplum.actionResponders.get(name).onResponse(new ActionContext(name, merged));
	}

	/** The asset's file is downloaded to path: its file-ready handlers run. */
	@SuppressWarnings("unchecked")
	public static void readyFile(String name, String path) {
		Var<Object> var = (Var<Object>) Leanplum.vars.get(name);
		if (var == null || !"file".equals(var.kind())) {
			throw new IllegalArgumentException("no asset " + name);
		}
		var.filePath = path;
		for (VariableCallback<Object> handler : new ArrayList<VariableCallback<Object>>(var.fileReadyHandlers)) {
			handler.handle(var);
		}
	}

	public static Context context() {
		return Leanplum.context;
	}

	public static String appId() {
		return Leanplum.appId;
	}

	public static String accessKey() {
		return Leanplum.accessKey;
	}

	public static boolean developmentMode() {
		return Leanplum.developmentMode;
	}

	public static LeanplumDeviceIdMode deviceIdMode() {
		return Leanplum.deviceIdMode;
	}

	public static String gcmSenderId() {
		return LeanplumPushService.gcmSenderId;
	}

	public static int networkTimeoutSeconds() {
		return Leanplum.networkTimeoutSeconds;
	}

	public static int downloadTimeoutSeconds() {
		return Leanplum.downloadTimeoutSeconds;
	}

	public static String userId() {
		return Leanplum.userId;
	}

	/** The attributes of a user, null if none were set. */
	public static Map<String, Object> userAttributes(String userId) {
		return Leanplum.userAttributes.get(userId);
	}

	public static List<Event> events() {
		return new ArrayList<Event>(Leanplum.events);
	}

	public static List<Purchase> purchases() {
		return new ArrayList<Purchase>(Leanplum.purchases);
	}

	public static Context templatesRegisteredWith() {
		return MessageTemplates.registeredWith();
	}

	public static Activity activityInFront() {
		return LeanplumActivityHelper.currentActivity;
	}
}
