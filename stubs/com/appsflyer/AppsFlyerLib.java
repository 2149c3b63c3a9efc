/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (af-android-sdk 6.13.0 throws NoClassDefFoundError
 * under Robolectric): it keeps the Android id it is handed, and start() sends the app's launch
 * with the dev key and that id. The service's side (launchesReceived) sees the launches sent.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();
	private static final List<Map<String, String>> launches = new ArrayList<Map<String, String>>();

	private String androidId;

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void setAndroidIdData(String androidId) {
		this.androidId = androidId;
	}

	public void start(Context context, String devKey) {
		Map<String, String> launch = new HashMap<String, String>();
		launch.put("devKey", devKey);
		launch.put("appId", context.getPackageName());
		launch.put("androidId", androidId);
		synchronized (launches) {
			launches.add(launch);
		}
		Log.d("AppsFlyer", "launch sent: " + launch);
	}

	/** The service's side: the launches AppsFlyer received, oldest first. */
	public static List<Map<String, String>> launchesReceived() {
		synchronized (launches) {
			return new ArrayList<Map<String, String>>(launches);
		}
	}
}
