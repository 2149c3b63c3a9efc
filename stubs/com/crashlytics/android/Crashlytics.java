/*
 * Stand-in for Crashlytics' Crashlytics kit (not served on Maven Central): it holds the core kit
 * it was built with; log() and logException() reach that core once Fabric was started with this
 * kit, and are dropped with a warning before then.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	final CrashlyticsCore core;

	Crashlytics(CrashlyticsCore core) {
		this.core = core;
	}

	private static CrashlyticsCore startedCore() {
		Crashlytics kit = Fabric.getKit(Crashlytics.class);
		if (kit == null) {
			Log.w("Crashlytics", "Fabric was not started with Crashlytics; dropped");
			return null;
		}
		return kit.core;
	}

	public static void log(String msg) {
		CrashlyticsCore core = startedCore();
		if (core != null) {
			core.log(msg);
		}
	}

	public static void logException(Throwable throwable) {
		CrashlyticsCore core = startedCore();
		if (core != null) {
			core.logException(throwable);
		}
	}

	public static class Builder {
		private CrashlyticsCore core;

		public Builder core(CrashlyticsCore core) {
			this.core = core;
			return this;
		}

		public Crashlytics build() {
			return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
		}
	}
}
