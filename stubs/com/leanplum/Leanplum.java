/*
 * Stand-in for the Leanplum SDK's Leanplum (the served leanplum-core 5.4.0 lacks MessageTemplates
 * and setGcmSenderId, so the whole SDK the game calls is stood in for): it keeps the app id and
 * key, the user, its attributes, tracked events and purchases, the variables, actions and handlers
 * it is handed. start() marks it started and runs the variables-changed handlers; the service's
 * side (LeanplumServiceSide) changes variables, triggers actions and readies files.
 */
package com.leanplum;

import android.content.Context;
import android.util.Log;

import com.leanplum.callbacks.ActionCallback;
import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Leanplum {
	static Context context;
	static String appId;
	static String accessKey;
	static boolean developmentMode;
	static LeanplumDeviceIdMode deviceIdMode;
	static boolean started;
	static int networkTimeoutSeconds;
	static int downloadTimeoutSeconds;
	static String userId;
	static Map<String, Map<String, Object>> userAttributes = new HashMap<String, Map<String, Object>>();
	static List<LeanplumServiceSide.Event> events = new ArrayList<LeanplumServiceSide.Event>();
	static List<LeanplumServiceSide.Purchase> purchases = new ArrayList<LeanplumServiceSide.Purchase>();
	static Map<String, Var<?>> vars = new LinkedHashMap<String, Var<?>>();
	static Map<String, ActionArgs> actionArgs = new HashMap<String, ActionArgs>();
	static Map<String, ActionCallback> actionResponders = new HashMap<String, ActionCallback>();
	static List<VariablesChangedCallback> changedHandlers = new ArrayList<VariablesChangedCallback>();
	static List<VariablesChangedCallback> onceHandlers = new ArrayList<VariablesChangedCallback>();

	public static void setApplicationContext(Context context) {
		Leanplum.context = context;
	}

	public static void setAppIdForDevelopmentMode(String appId, String accessKey) {
		Leanplum.appId = appId;
		Leanplum.accessKey = accessKey;
		developmentMode = true;
	}

	public static void setAppIdForProductionMode(String appId, String accessKey) {
		Leanplum.appId = appId;
		Leanplum.accessKey = accessKey;
		developmentMode = false;
	}

	public static void setDeviceIdMode(LeanplumDeviceIdMode mode) {
		deviceIdMode = mode;
	}

	public static void setNetworkTimeout(int seconds, int downloadSeconds) {
		networkTimeoutSeconds = seconds;
		downloadTimeoutSeconds = downloadSeconds;
	}

	/** Test mode is for a device the service has been told is a developer's test device; none is here. */
	public static boolean isTestModeEnabled() {
		return false;
	}

	public static boolean hasStarted() {
		return started;
	}

	public static void start(Context context) {
		if (started) {
			Log.w("Leanplum", "already started");
			return;
		}
		if (context != null) {
			Leanplum.context = context;
		}
		started = true;
		variablesChanged();
	}

	/** The service answers with the content it holds, so the variables-changed handlers run again. */
	public static void forceContentUpdate() {
		if (!started) {
			Log.w("Leanplum", "forceContentUpdate before start");
			return;
		}
		variablesChanged();
	}

	public static void setUserId(String userId) {
		Leanplum.userId = userId;
	}

	public static void setUserAttributes(Map<String, ?> attributes) {
		Map<String, Object> kept = userAttributes.get(userId);
		if (kept == null) {
			kept = new HashMap<String, Object>();
			userAttributes.put(userId, kept);
		}
		kept.putAll(attributes);
	}

	public static void setUserAttributes(String userId, Map<String, ?> attributes) {
		if (userId != null) {
			setUserId(userId);
		}
		setUserAttributes(attributes);
	}

	public static void track(String event) {
		events.add(new LeanplumServiceSide.Event(event, 0.0, null, null));
	}

	public static void track(String event, double value, String info) {
		events.add(new LeanplumServiceSide.Event(event, value, info, null));
	}

	public static void track(String event, Map<String, ?> params) {
		events.add(new LeanplumServiceSide.Event(event, 0.0, null, new HashMap<String, Object>(params)));
	}

	public static void trackGooglePlayPurchase(String item, long priceMicros, String currencyCode,
			String purchaseData, String dataSignature) {
		purchases.add(new LeanplumServiceSide.Purchase(item, priceMicros, currencyCode, purchaseData, dataSignature));
	}

	public static void defineAction(String name, int kind, ActionArgs args, ActionCallback responder) {
		actionArgs.put(name, args);
		actionResponders.put(name, responder);
	}

	/** Once variables have come in, a handler added later runs at once as well. */
	public static void addVariablesChangedHandler(VariablesChangedCallback handler) {
		changedHandlers.add(handler);
		if (started) {
			handler.variablesChanged();
		}
	}

	/** Runs on the next variables change (at once if they have come in), then is dropped. */
	public static void addOnceVariablesChangedAndNoDownloadsPendingHandler(VariablesChangedCallback handler) {
		if (started) {
			handler.variablesChanged();
		} else {
			onceHandlers.add(handler);
		}
	}

	static void variablesChanged() {
		for (VariablesChangedCallback handler : new ArrayList<VariablesChangedCallback>(changedHandlers)) {
			handler.variablesChanged();
		}
		List<VariablesChangedCallback> once = new ArrayList<VariablesChangedCallback>(onceHandlers);
		onceHandlers.clear();
		for (VariablesChangedCallback handler : once) {
			handler.variablesChanged();
		}
	}
}
