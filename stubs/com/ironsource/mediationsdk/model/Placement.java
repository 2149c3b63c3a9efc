/*
 * Stand-in for the IronSource mediation SDK's Placement (not served on Maven Central): the
 * placement a rewarded video was shown for.
 */
package com.ironsource.mediationsdk.model;

public class Placement {
	private final String mName;

	public Placement(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return "Placement " + mName;
	}
}
