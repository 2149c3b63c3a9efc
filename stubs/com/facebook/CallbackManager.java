/*
 * Stand-in for the Facebook SDK's CallbackManager (facebook-core 17.0.0 is served, but its
 * AppEventsLogger needs an initialized SDK, so all of Facebook is stood in for): it hands an
 * activity result to the callback registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	CallbackManager() {
	}

	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	/** False when no callback is registered for the request code, or it did not handle the result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = callbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
