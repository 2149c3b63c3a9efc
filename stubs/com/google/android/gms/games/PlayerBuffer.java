/*
 * Stand-in for Google Play Games' PlayerBuffer (play-services-games is not served on Maven
 * Central): the players a load answered with.
 */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public final class PlayerBuffer {
	private final List<Player> mPlayers;

	public PlayerBuffer(List<Player> players) {
		mPlayers = new ArrayList<>(players);
	}

	public int getCount() {
		return mPlayers.size();
	}

	public Player get(int position) {
		return mPlayers.get(position);
	}

	public void release() {
		mPlayers.clear();
	}
}
