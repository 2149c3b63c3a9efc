/*
 * Checks googlePlayGameInterface's static Play Games calls from inside a running GameActivity,
 * while PlayGamesServiceSide sets the signed-in player, friends, service updates and unlocked
 * achievements. ShadowGpg records native callbacks in NativeCalls, and tests compare that list in
 * order. Sign-in resolutions are started for result under GameActivity's request codes and
 * answered through receiveResult, so their outcome travels GameActivity.onActivityResult. Whether
 * init connects on its own depends on the activity's "GPG" preference, which a successful login
 * sets and logout clears.
 */
package com.renroto.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayGamesServiceSide;
import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tsb2.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Google Play Games jobs, run as the engine calls googlePlayGameInterface inside GameActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayGameInterfaceTest.ShadowGpg.class)
public class GooglePlayGameInterfaceTest {

	/**
	 * Native callbacks are replaced by ones that record their name and arguments; the friend ids
	 * go in as one Object so the array is a single argument, expected to read as [p-bob, p-cat].
	 */
	@Implements(googlePlayGameInterface.class)
	public static class ShadowGpg {
		@Implementation protected static void onSignInFailedNative() { NativeCalls.add("onSignInFailedNative"); }
		@Implementation protected static void onServiceVersionUpdateRequieredNative() { NativeCalls.add("onServiceVersionUpdateRequieredNative"); }
		@Implementation protected static void onSignInSucceededNative() { NativeCalls.add("onSignInSucceededNative"); }
		@Implementation protected static void onSignOut() { NativeCalls.add("onSignOut"); }
		@Implementation protected static void setUserIdNative(String id) { NativeCalls.add("setUserIdNative", id); }
		@Implementation protected static void setNameNative(String name) { NativeCalls.add("setNameNative", name); }
		@Implementation protected static void onImageDownloadErrorNative(String f) { NativeCalls.add("onImageDownloadErrorNative", f); }
		@Implementation protected static void onImageDownloadSuccessNative(String f) { NativeCalls.add("onImageDownloadSuccessNative", f); }
		@Implementation protected static void onFetchFriendsFailedNative() { NativeCalls.add("onFetchFriendsFailedNative"); }
		@Implementation protected static void onFetchFriendsSuccessNative(String[] ids) { NativeCalls.add("onFetchFriendsSuccessNative", (Object) ids); }
	}

	/**
	 * A player with no avatar URI; the download test uses it for the error reported without any
	 * fetch.
	 */
	private static final Player ANN = new Player("p-ann", "Ann", null);
	/**
	 * Callbacks in the order a successful connection is expected to give them: id, then name, then
	 * success.
	 */
	private static final List<String> SIGNED_IN_AS_ANN =
			Arrays.asList("setUserIdNative(p-ann)", "setNameNative(Ann)", "onSignInSucceededNative()");

	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void setUp() {
		// The API client is static and would carry one test's connection into the next, so it is
		// cleared before startup and again after each test.
		googlePlayGameInterface._GoogleApiClient = null;
		AppHost.prepare();
		controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		idle();
		NativeCalls.clear();
	}

	@After
	public void tearDown() {
		googlePlayGameInterface._GoogleApiClient = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private IntentForResult nextStartedForResult() {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The started activity finishes: its result comes back through GameActivity.onActivityResult. */
	private void finish(IntentForResult started, int resultCode) {
		// Delivers resultCode for the intent started for result, as if that activity finished,
		// then idles so the connection callbacks run.
		shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
		idle();
	}

	private void setSignedInBefore(boolean value) {
		// Mode 0 is the activity's private preferences; the GPG flag decides whether init connects
		// without asking the user.
		activity.getPreferences(0).edit().putBoolean("GPG", value).commit();
	}

	/** Ann signed in on an earlier run; init connects her again. */
	private void connectAs(Player player, Player... friends) {
		// The player is signed in on Play's side first, so the connection init starts succeeds
		// with no sign-in screen; its callbacks are cleared before the test's own steps.
		PlayGamesServiceSide.signIn(activity, player, friends);
		setSignedInBefore(true);
		googlePlayGameInterface.init();
		idle();
		assertTrue(googlePlayGameInterface.getLogginState());
		NativeCalls.clear();
	}

	@Test
	public void initAutoLoginsOnlyAfterAnEarlierSignIn() {
		PlayGamesServiceSide.signIn(activity, ANN);
		googlePlayGameInterface.init();
		idle();
		// Without the GPG flag, init creates the client but does not connect, even though a player
		// is signed in on Play's side.
		assertFalse(googlePlayGameInterface._GoogleApiClient.isConnecting());
		assertFalse(googlePlayGameInterface.getLogginState());
		assertEquals(Collections.emptyList(), NativeCalls.all());

		setSignedInBefore(true);
		// With the flag set, init connects at once and reports Ann with no sign-in screen.
		googlePlayGameInterface.init();
		idle();
		assertTrue(googlePlayGameInterface.getLogginState());
		assertEquals(SIGNED_IN_AS_ANN, NativeCalls.all());
		assertNull(nextStartedForResult());
	}

	@Test
	public void loginResolvesTheSignInThroughTheActivityResult() {
		googlePlayGameInterface.init();
		// With nobody signed in, login starts a resolution under RC_GOOGLE_PLAY_GAME; cancelling
		// it reports failure and leaves the user logged out.
		googlePlayGameInterface.login();
		idle();
		IntentForResult signIn = nextStartedForResult();
		assertEquals(GameActivity.RC_GOOGLE_PLAY_GAME, signIn.requestCode);
		finish(signIn, Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList("onSignInFailedNative()"), NativeCalls.all());
		assertFalse(googlePlayGameInterface.getLogginState());

		NativeCalls.clear();
		googlePlayGameInterface.login();
		idle();
		signIn = nextStartedForResult();
		assertEquals(GameActivity.RC_GOOGLE_PLAY_GAME, signIn.requestCode);
		// Signing Ann in before the OK result lets the connect that follows the result succeed,
		// and the GPG flag is then stored.
		PlayGamesServiceSide.signIn(activity, ANN);
		finish(signIn, Activity.RESULT_OK);
		assertEquals(SIGNED_IN_AS_ANN, NativeCalls.all());
		assertTrue(googlePlayGameInterface.getLogginState());
		assertTrue(activity.getPreferences(0).getBoolean("GPG", false));
	}

	/** Each automatic failure's resolution comes back OK while no one signs in; returns how many were started. */
	private int resolveAutomaticFailures() {
		// Each OK result makes another connect, which fails again because nobody is signed in and
		// starts a new resolution; the loop answers them until none is started and counts them.
		setSignedInBefore(true);
		googlePlayGameInterface.init();
		idle();
		int resolutions = 0;
		for (IntentForResult started; (started = nextStartedForResult()) != null; resolutions++) {
			assertEquals(GameActivity.RC_GOOGLE_PLAY_GAME, started.requestCode);
			finish(started, Activity.RESULT_OK);
		}
		return resolutions;
	}

	@Test
	public void automaticConnectsReportAfterMaxResolvedFailures() {
		// After MAX_CONNECTION_ATTEMPS resolved failures the automatic connect gives up with one
		// onSignInFailedNative; when Play asks for a service update, the same count ends with the
		// update callback instead.
		assertEquals(googlePlayGameInterface.MAX_CONNECTION_ATTEMPS, resolveAutomaticFailures());
		assertEquals(Arrays.asList("onSignInFailedNative()"), NativeCalls.all());

		NativeCalls.clear();
		PlayGamesServiceSide.requireServiceUpdate(activity);
		assertEquals(googlePlayGameInterface.MAX_CONNECTION_ATTEMPS, resolveAutomaticFailures());
		assertEquals(Arrays.asList("onServiceVersionUpdateRequieredNative()"), NativeCalls.all());
	}

	@Test
	public void logoutSignsOutAndAlwaysTellsTheEngine() {
		connectAs(ANN);
		// logout clears the flag and reports onSignOut; the second logout below shows it is
		// reported when already signed out too.
		googlePlayGameInterface.logout();
		assertFalse(googlePlayGameInterface.getLogginState());
		assertFalse(activity.getPreferences(0).getBoolean("GPG", true));
		assertEquals(Arrays.asList("onSignOut()"), NativeCalls.all());

		// Signed out of Play Games, not only disconnected: the next login asks for a sign-in.
		googlePlayGameInterface.login();
		idle();
		assertEquals(GameActivity.RC_GOOGLE_PLAY_GAME, nextStartedForResult().requestCode);

		NativeCalls.clear();
		googlePlayGameInterface.logout();
		assertEquals(Arrays.asList("onSignOut()"), NativeCalls.all());
	}

	@Test
	public void achievementsNeedAConnection() {
		connectAs(ANN);
		// While connected the unlock reaches Play and the achievements screen opens for result;
		// closing it reports nothing to native code.
		googlePlayGameInterface.unlockAchievements("ach-1");
		googlePlayGameInterface.showAchievements();
		IntentForResult shown = nextStartedForResult();
		assertEquals(GameActivity.RC_GOOGLE_ACHIEVEMENTS, shown.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
		finish(shown, Activity.RESULT_CANCELED);
		assertEquals(Collections.emptyList(), NativeCalls.all());

		// Stopping the activity disconnects, after which unlocks and the screen are skipped, so
		// only ach-1 is unlocked.
		controller.pause().stop();
		googlePlayGameInterface.unlockAchievements("ach-2");
		googlePlayGameInterface.showAchievements();
		assertNull(nextStartedForResult());
		assertEquals(Arrays.asList("ach-1"), PlayGamesServiceSide.unlockedAchievements(activity));
	}

	@Test
	public void fetchFriendsGivesTheirIdsOrAFailure() {
		// Friends given to signIn come back from fetchFriends as their ids, in order.
		connectAs(ANN, new Player("p-bob", "Bob", null), new Player("p-cat", "Cat", null));
		googlePlayGameInterface.fetchFriends();
		idle();
		assertEquals(Arrays.asList("onFetchFriendsSuccessNative([p-bob, p-cat])"), NativeCalls.all());

		NativeCalls.clear();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the fetch reports onFetchFriendsFailedNative instead of a list.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		googlePlayGameInterface.fetchFriends();
		idle();
		assertEquals(Arrays.asList("onFetchFriendsFailedNative()"), NativeCalls.all());
	}

	@Test
	public void downloadAvatarImageWritesThePngOrReportsAnError() throws Exception {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// A real 2x2 PNG served from a local HTTP server on a free port: /ann.png answers 200 with
		// it, any other path 404.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", image);
		byte[] png = image.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/ann.png");
			// A length of -1 tells HttpServer that no response body follows.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				if (found) body.write(png);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File avatar = new File(activity.getFilesDir(), "avatar.png");
			connectAs(new Player("p-ann", "Ann", Uri.parse(base + "/ann.png")));
			download("avatar", avatar);
			assertEquals(Arrays.asList("onImageDownloadSuccessNative(avatar)"), NativeCalls.all());
			byte[] written = Files.readAllBytes(avatar.toPath());
			// The first 8 bytes are the PNG file signature, so matching them shows a PNG was
			// written to the path.
			assertArrayEquals(Arrays.copyOf(png, 8), Arrays.copyOf(written, 8));

			NativeCalls.clear();
			// Changing the signed-in player's image to a missing path makes the fetch get a 404
			// and report the error under the same filename.
			PlayGamesServiceSide.signIn(activity, new Player("p-ann", "Ann", Uri.parse(base + "/gone.png")));
			download("avatar", avatar);
			assertEquals(Arrays.asList("onImageDownloadErrorNative(avatar)"), NativeCalls.all());

			NativeCalls.clear();
			PlayGamesServiceSide.signIn(activity, ANN);
			// ANN has no image URI, so the error is reported at once, with no worker thread or
			// idling needed.
			googlePlayGameInterface.downloadAvatarImage("avatar", avatar.getPath());
			assertEquals(Arrays.asList("onImageDownloadErrorNative(avatar)"), NativeCalls.all());
		} finally {
			server.stop(0);
		}
	}

	/** Runs the download on a worker thread, waits for it, then runs its result on the main looper. */
	private void download(String filename, File path) throws InterruptedException {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// AsyncTask work goes to this one worker; shutting it down and waiting up to 10 seconds
		// ensures the HTTP fetch has ended before the looper runs its posted result.
		ShadowPausedAsyncTask.overrideExecutor(worker);
		googlePlayGameInterface.downloadAvatarImage(filename, path.getPath());
		worker.shutdown();
		assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
		idle();
	}

	@Test
	public void onStartReconnectsOnlyAfterAConnectionAndOnStopClearsAResolution() {
		googlePlayGameInterface.init();
		// Before any connection, a stop and start leave the client not connecting.
		controller.pause().stop().restart().resume();
		assertFalse(googlePlayGameInterface._GoogleApiClient.isConnecting());

		connectAs(ANN);
		// After a connection, stop disconnects and the next start reconnects, reporting Ann again.
		controller.pause().stop();
		assertFalse(googlePlayGameInterface.getLogginState());
		controller.restart().resume();
		idle();
		assertTrue(googlePlayGameInterface.getLogginState());
		assertEquals(SIGNED_IN_AS_ANN, NativeCalls.all());

		// A user sign-in waiting in Google's activity: the stop clears it, the start does not connect.
		googlePlayGameInterface.logout();
		googlePlayGameInterface.login();
		idle();
		assertEquals(GameActivity.RC_GOOGLE_PLAY_GAME, nextStartedForResult().requestCode);
		controller.pause().stop().restart().resume();
		assertFalse(googlePlayGameInterface._GoogleApiClient.isConnecting());
		// With the earlier resolution cleared, login still starts a new sign-in screen.
		googlePlayGameInterface.login();
		idle();
		assertEquals(GameActivity.RC_GOOGLE_PLAY_GAME, nextStartedForResult().requestCode);
	}
}
