/*
 * Stand-in for Google Play Games' Achievements (play-services-games is not served on Maven
 * Central): the achievements screen and unlocking an achievement for the signed-in player.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
	Intent getAchievementsIntent(GoogleApiClient client);

	void unlock(GoogleApiClient client, String id);
}
