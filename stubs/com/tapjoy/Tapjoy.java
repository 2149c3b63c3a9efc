/*
 * Stand-in for the Tapjoy SDK's Tapjoy (not served on Maven Central). Connect succeeds with a
 * context and a key; the one currency's balance is kept in memory; the user id, completed actions
 * and started activities are kept for the network's side to read. The network's side (content for
 * a placement, earned currency) is played by a test through the network* methods. Callbacks run
 * at once on the calling thread.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class Tapjoy {
	private static final String TAG = "Tapjoy";
	/** The app's one virtual currency, as set up on the network's dashboard. */
	private static final String CURRENCY = "Points";
	private static final String NOT_CONNECTED = "Tapjoy is not connected";

	private static boolean sConnected;
	private static int sBalance;
	private static TJEarnedCurrencyListener sEarnedCurrencyListener;
	private static String sUserId;
	private static final List<String> sActions = new ArrayList<>();
	private static final Set<Activity> sStarted = new HashSet<>();
	private static final Set<String> sOffers = new HashSet<>();

	public static String getVersion() {
		return "standin-1.0";
	}

	public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags,
			TJConnectListener listener) {
		sConnected = context != null && !TextUtils.isEmpty(sdkKey);
		if (sConnected) {
			listener.onConnectSuccess();
		} else {
			listener.onConnectFailure();
		}
	}

	static boolean isConnected() {
		return sConnected;
	}

	public static void setDebugEnabled(boolean enabled) {
		Log.d(TAG, "debug " + enabled);
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
		sEarnedCurrencyListener = listener;
	}

	public static void onActivityStart(Activity activity) {
		sStarted.add(activity);
	}

	public static void onActivityStop(Activity activity) {
		sStarted.remove(activity);
	}

	public static void setUserID(String userId) {
		sUserId = userId;
	}

	public static void actionComplete(String actionId) {
		sActions.add(actionId);
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		if (!sConnected) {
			listener.onGetCurrencyBalanceResponseFailure(NOT_CONNECTED);
			return;
		}
		listener.onGetCurrencyBalanceResponse(CURRENCY, sBalance);
	}

	public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
		if (!sConnected || amount < 0 || amount > sBalance) {
			listener.onSpendCurrencyResponseFailure(sConnected ? "Balance too low to spend " + amount
					: NOT_CONNECTED);
			return;
		}
		sBalance -= amount;
		listener.onSpendCurrencyResponse(CURRENCY, sBalance);
	}

	public static void awardCurrency(int amount, TJAwardCurrencyListener listener) {
		if (!sConnected || amount < 0) {
			listener.onAwardCurrencyResponseFailure(sConnected ? "Cannot award " + amount : NOT_CONNECTED);
			return;
		}
		sBalance += amount;
		listener.onAwardCurrencyResponse(CURRENCY, sBalance);
	}

	/** Takes the content the network has for the placement, if any. */
	static boolean takeContent(String placementName) {
		return sOffers.remove(placementName);
	}

	/** The network's side: content for the placement, given to its next request. */
	public static void networkOffersContent(String placementName) {
		sOffers.add(placementName);
	}

	/** The network's side: the user earned currency (e.g. finished an offer). */
	public static void networkCreditsEarnedCurrency(int amount) {
		sBalance += amount;
		if (sEarnedCurrencyListener != null) {
			sEarnedCurrencyListener.onEarnedCurrency(CURRENCY, amount);
		}
	}

	/** The network's side: the user id the app reported. */
	public static String networkUserId() {
		return sUserId;
	}

	/** The network's side: the actions the app reported complete, in order. */
	public static List<String> networkCompletedActions() {
		return new ArrayList<>(sActions);
	}

	/** The network's side: whether a session is open (an activity started and not stopped). */
	public static boolean networkSessionOpen() {
		return !sStarted.isEmpty();
	}

	/** For tests: back to the state of a new process. */
	public static void resetForTests() {
		sConnected = false;
		sBalance = 0;
		sEarnedCurrencyListener = null;
		sUserId = null;
		sActions.clear();
		sStarted.clear();
		sOffers.clear();
	}
}
