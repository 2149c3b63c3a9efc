/*
 * Stand-in for the Chartboost SDK's Chartboost (not served on Maven Central): it knows whether one
 * of its ads is on screen, and a back press then closes that ad and is taken. The network's side
 * (networkShowsAd) puts an ad on screen.
 */
package com.chartboost.sdk;

import android.util.Log;

public class Chartboost {
	private static String adOnScreen;

	public static synchronized boolean onBackPressed() {
		if (adOnScreen == null) {
			return false;
		}
		Log.d("Chartboost", "back press closed the ad at " + adOnScreen);
		adOnScreen = null;
		return true;
	}

	/** The network's side: an ad for the location comes on screen. */
	public static synchronized void networkShowsAd(String location) {
		adOnScreen = location;
	}
}
