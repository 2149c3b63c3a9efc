/*
 * Robolectric tests of what GameActivity hands to Fabric, Adjust, AppsFlyer, Facebook and
 * Chartboost. Each test starts the app through AppHost and keeps the controller so that it can
 * drive the lifecycle further. The checks read the log lines, launches and activations that these
 * SDK classes recorded. The Adjust test also runs a local HTTPS server and changes the JVM-wide
 * HttpsURLConnection defaults, then restores them in a finally block.
 */
package com.renroto.tsb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustTestOptions;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.renroto.sdk.Facebook;
import com.renroto.testing.AppHost;
import com.renroto.tools.myIabHelperGoogle;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The jobs GameActivity gives Fabric, Adjust, AppsFlyer, Facebook and Chartboost. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityBridgesTest {
	ActivityController<GameActivity> controller;

	@Before
	public void startApp() {
		AppHost.prepare();
		controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * The messages for one tag, with the throwable's message added after " / " when there is one.
	 */
	private static List<String> log(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg + (item.throwable == null ? "" : " / " + item.throwable.getMessage()));
		}
		return lines;
	}

	@Test
	public void fabricKeepsCrashlyticsForTheStoreHelpersReports() {
		assertTrue(log("Fabric").contains("Initialized with kits: Crashlytics, CrashlyticsNdk"));
		// After start has already initialised Fabric, calling fabricInit again is expected to
		// throw.
		assertThrows(RuntimeException.class, () -> GameActivity.fabricInit("key"));

		myIabHelperGoogle helper = new myIabHelperGoogle(controller.get(), "key");
		// Clears the start-up log so that only the helper's two lines are compared.
		ShadowLog.clear();
		helper.dispose();
		helper.FabricExeption(new IllegalStateException("boom"));
		assertEquals(Arrays.asList("Disposing.", "Non-fatal report / boom"), log("CrashlyticsCore"));
	}

	@Test
	public void adjustInitStartsAdjustThroughTheHandler() throws Exception {
		// Adjust's server, played here over HTTPS on this machine with a certificate made for the test.
		Path keys = Files.createTempDirectory("adjust").resolve("keys.p12");
		// keytool writes a fresh self-signed RSA key pair, valid for one day, into a PKCS12 file
		// in a temporary directory.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-dname", "CN=adjust-test", "-validity", "1", "-storetype", "PKCS12",
				"-storepass", "secret", "-keystore", keys.toString()).redirectErrorStream(true).start();
		// Reads all of keytool's output so the process cannot block on a full pipe before it
		// exits.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store acts as key material for the server and as trust material for the client,
		// so the client accepts the self-signed certificate.
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port; the real one is read back from getAddress().
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The 2 is the exact length of the "{}" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		String host = server.getAddress().getHostString();
		// The JVM-wide defaults are saved here and restored in the finally block, because other
		// tests share them.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// The certificate names adjust-test rather than the loopback address, so the verifier
		// accepts only the host string.
		HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> name.equals(host));
		AdjustTestOptions options = new AdjustTestOptions();
		options.context = controller.get().getApplicationContext();
		options.teardown = true;
		// Points Adjust at the local server instead of its own.
		options.baseUrl = "https://" + host + ":" + server.getAddress().getPort();
		options.tryInstallReferrer = false;
		try {
			Adjust.setTestOptions(options);
			GameActivity.adjustInit("adjust", false);
			// adjustInit works through a handler, so the main looper is idled to run the start.
			shadowOf(Looper.getMainLooper()).idle();

			// Waits up to 20 seconds for the first request to arrive; a null result fails the next
			// assertion.
			String session = received.poll(20, TimeUnit.SECONDS);
			assertNotNull(session);
			assertTrue(session, session.startsWith("POST /session "));
			assertTrue(session, session.contains("app_token=YOUR_ADJ_TKN"));
			assertTrue(session, session.contains("package_name=com.renroto.tsb2"));
		} finally {
			// Separate teardown options reset Adjust's state for later tests even when an
			// assertion above failed.
			AdjustTestOptions teardown = new AdjustTestOptions();
			teardown.context = options.context;
			teardown.teardown = true;
			Adjust.setTestOptions(teardown);
			server.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			HttpsURLConnection.setDefaultHostnameVerifier(verifier);
		}
	}

	@Test
	public void appsFlyerStartsAtCreateWithTheAndroidId() {
		List<Map<String, String>> launches = AppsFlyerLib.launchesReceived();
		// Checks the most recent launch, since earlier tests in this JVM may have added launches
		// too.
		Map<String, String> launch = launches.get(launches.size() - 1);
		assertEquals("YOUR_APPSFLYER_DEV_KEY", launch.get("devKey"));
		assertEquals("com.renroto.tsb2", launch.get("appId"));
		assertEquals(Settings.Secure.getString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID),
				launch.get("androidId"));
	}

	@Test
	public void facebookActivatesTheAppAtEachResume() {
		int before = AppEventsLogger.activationsReceived().size();
		// One pause and resume must add exactly one activation, and it must carry the package
		// name.
		controller.pause().resume();
		List<String> activations = AppEventsLogger.activationsReceived();
		assertEquals(before + 1, activations.size());
		assertEquals("com.renroto.tsb2", activations.get(before));
	}

	@Test
	public void backPressIsTakenOnlyByAChartboostAdOnScreen() {
		GameActivity activity = controller.get();
		// With an ad shown for the "Default" location, the first back press is taken by the ad and
		// the activity keeps running.
		Chartboost.networkShowsAd("Default");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// The second back press finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void facebookGetsResultsOutsideTheGameCodesAndItsTrackerStopsOnDestroy() throws Exception {
		Field managerField = Facebook.class.getDeclaredField("callbackManager");
		managerField.setAccessible(true);
		CallbackManager manager = (CallbackManager) managerField.get(null);
		List<String> results = new ArrayList<>();
		// Callbacks are registered for request codes 10 and 11.
		for (int code : new int[] { 10, 11 }) {
			manager.registerCallback(code, (resultCode, data) -> results.add(code + ":" + resultCode + ":" + data.getAction()));
		}
		GameActivity activity = controller.get();
		activity.onActivityResult(10, Activity.RESULT_OK, new Intent("ten"));
		activity.onActivityResult(11, Activity.RESULT_CANCELED, new Intent("eleven"));
		// Only code 11 reaches the Facebook callback manager; the 0 is RESULT_CANCELED.
		assertEquals(Arrays.asList("11:0:eleven"), results);

		Field trackerField = Facebook.class.getDeclaredField("accessTokenTracker");
		trackerField.setAccessible(true);
		AccessTokenTracker tracker = new AccessTokenTracker();
		// A tracker is put into the static field so the destroy below can be checked; the finally
		// block sets the field back to null.
		trackerField.set(null, tracker);
		try {
			controller.pause().stop().destroy();
			assertFalse(tracker.isTracking());
		} finally {
			trackerField.set(null, null);
		}
	}
}
