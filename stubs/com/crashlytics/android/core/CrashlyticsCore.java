/*
 * Stand-in for Crashlytics' CrashlyticsCore (not served on Maven Central): the core kit. With no
 * Crashlytics service here it writes log lines and non-fatal reports to the Android log, unless
 * it was built disabled.
 */
package com.crashlytics.android.core;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
	static final String TAG = "CrashlyticsCore";

	private final boolean disabled;

	CrashlyticsCore(boolean disabled) {
		this.disabled = disabled;
	}

	public void log(String msg) {
		if (!disabled) {
			Log.i(TAG, msg);
		}
	}

	public void logException(Throwable throwable) {
		if (!disabled) {
			Log.w(TAG, "Non-fatal report", throwable);
		}
	}

	public static class Builder {
		private boolean disabled;

		public Builder disabled(boolean isDisabled) {
			disabled = isDisabled;
			return this;
		}

		public CrashlyticsCore build() {
			return new CrashlyticsCore(disabled);
		}
	}
}
