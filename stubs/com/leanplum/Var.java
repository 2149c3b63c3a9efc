/*
 * Stand-in for the Leanplum SDK's Var (the served leanplum-core 5.4.0 lacks MessageTemplates and
 * setGcmSenderId, so the whole SDK the game calls is stood in for): a variable holds its default
 * until the service's side changes it; an asset's file value is the default file until the
 * service's side readies a file, then its path.
 */
package com.leanplum;

import com.leanplum.callbacks.VariableCallback;

import java.util.ArrayList;
import java.util.List;

public class Var<T> {
	private final String kind;
	private final T defaultValue;
	T value;
	String filePath;
	final List<VariableCallback<T>> fileReadyHandlers = new ArrayList<VariableCallback<T>>();

	private Var(String kind, T defaultValue) {
		this.kind = kind;
		this.defaultValue = defaultValue;
		this.value = defaultValue;
	}

	/** A name already defined gives back the variable defined first. */
	@SuppressWarnings("unchecked")
	public static <T> Var<T> define(String name, T defaultValue) {
		Var<T> var = (Var<T>) Leanplum.vars.get(name);
		if (var == null) {
			String kind = defaultValue instanceof Boolean ? "bool"
					: defaultValue instanceof Float || defaultValue instanceof Double ? "float"
					: defaultValue instanceof Number ? "integer" : "string";
			var = new Var<T>(kind, defaultValue);
			Leanplum.vars.put(name, var);
		}
		return var;
	}

	@SuppressWarnings("unchecked")
	public static Var<String> defineAsset(String name, String defaultFilename) {
		Var<String> var = (Var<String>) Leanplum.vars.get(name);
		if (var == null) {
			var = new Var<String>("file", defaultFilename);
			Leanplum.vars.put(name, var);
		}
		return var;
	}

	/** Runs when the service's side has readied the file (at once if it already has). */
	public void addFileReadyHandler(VariableCallback<T> handler) {
		fileReadyHandlers.add(handler);
		if (filePath != null) {
			handler.handle(this);
		}
	}

	public String kind() {
		return kind;
	}

	public T defaultValue() {
		return defaultValue;
	}

	public T value() {
		return value;
	}

	public String stringValue() {
		return value == null ? null : String.valueOf(value);
	}

	public String fileValue() {
		return filePath != null ? filePath : stringValue();
	}

	/** A number from the service takes the type of the default. */
	@SuppressWarnings("unchecked")
	void change(Object newValue) {
		if (newValue instanceof Number && defaultValue instanceof Number) {
			Number number = (Number) newValue;
			if (defaultValue instanceof Float) {
				newValue = number.floatValue();
			} else if (defaultValue instanceof Double) {
				newValue = number.doubleValue();
			} else if (defaultValue instanceof Long) {
				newValue = number.longValue();
			} else {
				newValue = number.intValue();
			}
		}
		value = (T) newValue;
	}
}
