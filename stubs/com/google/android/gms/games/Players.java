/*
 * Stand-in for Google Play Games' Players (play-services-games is not served on Maven Central): the
 * signed-in player and the players connected to them.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Players {
	String getCurrentPlayerId(GoogleApiClient client);

	Player getCurrentPlayer(GoogleApiClient client);

	PendingResult<LoadPlayersResult> loadConnectedPlayers(GoogleApiClient client, boolean forceReload);

	interface LoadPlayersResult extends Result {
		PlayerBuffer getPlayers();
	}
}
