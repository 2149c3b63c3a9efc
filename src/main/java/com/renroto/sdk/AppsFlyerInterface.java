package com.renroto.sdk;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

/**
 * Starts AppsFlyer for the application. GameActivity hands it the Android id before this runs.
 */
public class AppsFlyerInterface {

	private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

	public static void onCreate(Application application)
	{
		Log.d("AppsFlyer", "AppsFlyerInterface onCreate");
		AppsFlyerLib.getInstance().start(application, DEV_KEY);
	}
}
