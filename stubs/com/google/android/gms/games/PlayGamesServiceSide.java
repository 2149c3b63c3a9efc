/*
 * The service's side of the Google Play Games stand-in (play-services-games is not served on Maven
 * Central), played by tests: the player signed in to Play Games on the device with their friends,
 * the achievements unlocked, and whether Google Play services needs an update. Kept per
 * application, so a new application starts with no one signed in.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PlayGamesServiceSide {
	private static final Map<Context, PlayGamesServiceSide> DEVICES = new WeakHashMap<>();

	Player mPlayer;
	final List<Player> mFriends = new ArrayList<>();
	final List<String> mUnlocked = new ArrayList<>();
	private boolean mUpdateRequired;

	private PlayGamesServiceSide() {}

	public static synchronized PlayGamesServiceSide of(Context context) {
		Context device = context.getApplicationContext();
		PlayGamesServiceSide service = DEVICES.get(device);
		if (service == null) {
			service = new PlayGamesServiceSide();
			DEVICES.put(device, service);
		}
		return service;
	}

	/** The service's side: the user finishes Google's sign-in activity as player, who has these friends. */
	public static void signIn(Context context, Player player, Player... friends) {
		PlayGamesServiceSide service = of(context);
		service.mPlayer = player;
		service.mFriends.clear();
		service.mFriends.addAll(Arrays.asList(friends));
	}

	/** The service's side: the installed Google Play services is older than the client needs. */
	public static void requireServiceUpdate(Context context) {
		of(context).mUpdateRequired = true;
	}

	/** The service's side: the achievements unlocked on this device, in order. */
	public static List<String> unlockedAchievements(Context context) {
		return new ArrayList<>(of(context).mUnlocked);
	}

	/** Why a client cannot connect now, with the activity that resolves it; null when it can. */
	public ConnectionResult connectionFailure() {
		if (mUpdateRequired) {
			return new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")),
					"Google Play services is out of date");
		}
		if (mPlayer == null) {
			return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
					new Intent("com.google.android.gms.SIGN_IN").setPackage("com.google.android.gms"),
					"Sign in required");
		}
		return null;
	}
}
