/*
 * Stand-in for Google Play services' Result (play-services-games is not served on Maven Central):
 * what a pending call answers with.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
