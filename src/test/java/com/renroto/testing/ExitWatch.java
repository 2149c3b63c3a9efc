package com.renroto.testing;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException, so a test sees the exit without ending the run.
 * Not instrumented: Robolectric's hooks would call back into checkPermission without end.
 */
@DoNotInstrument
public class ExitWatch extends SecurityManager {
	@Override
	public void checkPermission(Permission perm) {}

	@Override
	public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	}
}
