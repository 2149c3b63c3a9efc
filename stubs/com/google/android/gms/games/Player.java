/*
 * Stand-in for Google Play Games' Player (play-services-games is not served on Maven Central): a
 * Play Games player, with an optional hi-res image.
 */
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
	private final String mPlayerId;
	private final String mDisplayName;
	private final Uri mHiResImageUri;

	public Player(String playerId, String displayName, Uri hiResImageUri) {
		mPlayerId = playerId;
		mDisplayName = displayName;
		mHiResImageUri = hiResImageUri;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean hasHiResImage() {
		return mHiResImageUri != null;
	}

	public Uri getHiResImageUri() {
		return mHiResImageUri;
	}
}
