/*
 * Stand-in for the Fabric SDK's Fabric (not served on Maven Central): with() keeps the kits it is
 * handed and logs them, and the kits find each other through it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
	private static final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<Class<? extends Kit>, Kit>();

	public static synchronized void with(Context context, Kit... handed) {
		kits.clear();
		StringBuilder names = new StringBuilder();
		for (Kit kit : handed) {
			kits.put(kit.getClass(), kit);
			names.append(names.length() == 0 ? "" : ", ").append(kit.getClass().getSimpleName());
		}
		Log.d("Fabric", "Initialized with kits: " + names);
	}

	/** The kit of that class that with() was handed, or null before with() or without one. */
	public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
		return kitClass.cast(kits.get(kitClass));
	}
}
