/*
 * Stand-in for the Leanplum SDK's LeanplumActivityHelper (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for): follows
 * which activity is in front (in-app messages would show over it) and sets an activity's layout.
 * Resources come back as given: the service's side has no resource overrides on offer.
 */
package com.leanplum;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

public class LeanplumActivityHelper {
	static Activity currentActivity;

	private final Activity activity;

	public LeanplumActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public static void enableLifecycleCallbacks(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				left(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				left(activity);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private static void left(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	public void onResume() {
		currentActivity = activity;
	}

	public void onPause() {
		left(activity);
	}

	public void onStop() {
		left(activity);
	}

	/** Inflates the layout and sets it as a view, so an activity that overrides setContentView(int) is not called back. */
	public void setContentView(int layoutResID) {
		activity.setContentView(View.inflate(activity, layoutResID, null));
	}

	public Resources getLeanplumResources(Resources baseResources) {
		return baseResources;
	}
}
