/*
 * Stand-in for the Tapjoy SDK's TJError (not served on Maven Central): why a placement request
 * failed.
 */
package com.tapjoy;

public class TJError {
	public final String message;

	public TJError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
