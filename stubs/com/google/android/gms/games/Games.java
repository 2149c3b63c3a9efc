/*
 * Stand-in for Google Play Games' Games entry point (play-services-games is not served on Maven
 * Central): its API and scope, the Players and Achievements calls and signOut, answered from the
 * device's Play Games service (PlayGamesServiceSide). Calls need a connected client, as the
 * service's do.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

import java.util.Collections;
import java.util.List;

public final class Games {
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final Players Players = new Players() {
		@Override
		public String getCurrentPlayerId(GoogleApiClient client) {
			return getCurrentPlayer(client).getPlayerId();
		}

		@Override
		public Player getCurrentPlayer(GoogleApiClient client) {
			return service(client).mPlayer;
		}

		@Override
		public PendingResult<LoadPlayersResult> loadConnectedPlayers(GoogleApiClient client, boolean forceReload) {
			PlayGamesServiceSide service = service(client);
			// A forced reload asks the server, which needs a network.
			NetworkInfo network = ((ConnectivityManager) client.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			boolean online = network != null && network.isConnected();
			final Status status = new Status(forceReload && !online ? Status.NETWORK_ERROR : Status.SUCCESS);
			final PlayerBuffer players = new PlayerBuffer(status.isSuccess() ? service.mFriends : Collections.<Player>emptyList());
			return new PendingResult<LoadPlayersResult>(new LoadPlayersResult() {
				@Override
				public Status getStatus() {
					return status;
				}

				@Override
				public PlayerBuffer getPlayers() {
					return players;
				}
			});
		}
	};

	public static final Achievements Achievements = new Achievements() {
		@Override
		public Intent getAchievementsIntent(GoogleApiClient client) {
			service(client);
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
		}

		@Override
		public void unlock(GoogleApiClient client, String id) {
			List<String> unlocked = service(client).mUnlocked;
			if (!unlocked.contains(id)) {
				unlocked.add(id);
			}
		}
	};

	private Games() {}

	/** Signs the player out of the game on this device; the next connect needs a sign-in again. */
	public static void signOut(GoogleApiClient client) {
		PlayGamesServiceSide service = service(client);
		service.mPlayer = null;
		service.mFriends.clear();
	}

	private static PlayGamesServiceSide service(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return PlayGamesServiceSide.of(client.getContext());
	}
}
