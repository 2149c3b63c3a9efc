package com.renroto.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;

/**
 * Back key handling for Chartboost ads.
 */
public class ChartboostInterface {

	/**
	 * True when a Chartboost ad was on screen and took the back press, so the activity skips its
	 * own back handling.
	 */
	public static boolean onBackPressed(Activity activity)
	{
		boolean taken = Chartboost.onBackPressed();
		Log.d("Chartboost", "ChartboostInterface onBackPressed taken = " + taken);
		return taken;
	}
}
