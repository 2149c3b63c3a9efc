package com.renroto.tools;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The app's statics outlive a test (one JVM): these put back the state a fresh process starts in.
 */
final class Statics {
	private Statics() {}

	static void set(Class<?> owner, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Manager as before its first init. */
	static void freshManager() {
		set(Manager.class, "initialized", false);
		set(Manager.class, "application_context", null);
		set(Manager.class, "asset_manager", null);
	}

	/** Manager.init as GameActivity.onCreate runs it, on this test's application. */
	static void initManager() {
		freshManager();
		Manager.init(RuntimeEnvironment.getApplication());
	}
}
