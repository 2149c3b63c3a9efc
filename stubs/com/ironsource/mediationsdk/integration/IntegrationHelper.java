/*
 * Stand-in for the IronSource mediation SDK's IntegrationHelper (not served on Maven Central): it
 * checks that the app declares the permissions an ad SDK needs and logs each one as VERIFIED or
 * MISSING.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntegrationHelper {
	private static final String TAG = "IntegrationHelper";
	private static final String[] PERMISSIONS = { "android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE" };

	public static void validateIntegration(Activity activity) {
		List<String> requested = Collections.emptyList();
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				requested = Arrays.asList(info.requestedPermissions);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "package not found: " + e);
		}
		for (String permission : PERMISSIONS) {
			Log.i(TAG, permission + " - " + (requested.contains(permission) ? "VERIFIED" : "MISSING"));
		}
	}
}
