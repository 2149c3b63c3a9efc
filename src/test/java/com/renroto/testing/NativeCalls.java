package com.renroto.testing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the test shadows of the app's native methods were called with, in order, as
 * "name(arg, arg)".
 */
public final class NativeCalls {
	private static final List<String> calls = new ArrayList<>();

	private NativeCalls() {}

	public static synchronized void add(String name, Object... args) {
		String text = Arrays.deepToString(args);
		calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
	}

	public static synchronized List<String> all() {
		return new ArrayList<>(calls);
	}

	public static synchronized void clear() {
		calls.clear();
	}
}
