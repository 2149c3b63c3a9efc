/*
 * Stand-in for the Facebook SDK's AppEventsLogger (facebook-core 17.0.0's activateApp throws, as
 * the app never initializes that SDK): activateApp() sends the app's activation. The service's
 * side (activationsReceived) sees the package names of the apps activated, oldest first.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
	private static final List<String> activations = new ArrayList<String>();

	public static void activateApp(Application application) {
		synchronized (activations) {
			activations.add(application.getPackageName());
		}
		Log.d("AppEventsLogger", "activated " + application.getPackageName());
	}

	/** The service's side: the activations Facebook received. */
	public static List<String> activationsReceived() {
		synchronized (activations) {
			return new ArrayList<String>(activations);
		}
	}
}
