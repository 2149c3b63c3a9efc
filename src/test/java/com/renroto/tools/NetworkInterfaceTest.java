/*
 * Robolectric tests of how NetworkInterface reports network state before and after the app starts.
 * The shadow records each nativeOnRecive call in NativeCalls instead of running native code. setUp
 * puts the statics back to a fresh process and makes a connected Wi-Fi network the active one.
 * Each test then calls init or sends broadcasts through the main looper and compares the recorded
 * calls and the status queries.
 */
package com.renroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;
import com.renroto.tsb2.GameActivity;
import com.renroto.tsb2.utis.CheckLucky;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkInterfaceTest.ShadowNetworkInterface.class)
public class NetworkInterfaceTest {
	/** A receiver's shadow must extend Robolectric's, which delivers its broadcasts. */
	@Implements(NetworkInterface.class)
	public static class ShadowNetworkInterface extends ShadowBroadcastReceiver {
		/**
		 * Replaces the native callback, so each call is stored as text such as
		 * "nativeOnRecive(false)" for the assertions.
		 */
		@Implementation
		protected static void nativeOnRecive(boolean toggle) {
			NativeCalls.add("nativeOnRecive", toggle);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the application's ConnectivityManager lets each test choose which networks
	 * exist and which one is active.
	 */
	private final ShadowConnectivityManager connectivity =
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

	@Before
	public void setUp() {
		// A process where neither GameActivity nor NetworkInterface.init has run yet.
		Statics.set(GameActivity.class, "_activity", null);
		Statics.set(CheckLucky.class, "mInit", false);
		Statics.initManager();
		// The init flag is reset directly, since the previous test's init would otherwise still be
		// marked as done in this JVM.
		NetworkInterface.mInit = false;
		NativeCalls.clear();
		// Every test starts with one connected Wi-Fi network; the first test's
		// hasInternetConnection() is true only because of this.
		wifi(true);
	}

	@Test
	public void beforeTheAppStartsInitTellsNoOneAndTheStatusIsTheActiveNetwork() {
		NetworkInterface.init();
		assertEquals(Collections.emptyList(), NativeCalls.all());

		assertTrue(NetworkInterface.hasInternetConnection());
		// With no active network info, hasInternetConnection() turns false even though
		// NetworkInterface was never told.
		connectivity.setActiveNetworkInfo(null);
		assertFalse(NetworkInterface.hasInternetConnection());
	}

	@Test
	public void startedWithoutTheGameKeyTheStatusIsOffline() {
		startApp();
		// Before init, a connectivity broadcast adds no call, so NetworkInterface is not listening
		// yet.
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(Collections.emptyList(), NativeCalls.all());

		NetworkInterface.init();

		// After the app has started, init sends exactly one call, with false, while a connected
		// Wi-Fi is active.
		assertEquals(Arrays.asList("nativeOnRecive(false)"), NativeCalls.all());
		assertFalse(NetworkInterface.hasInternetConnection());
		// The two queries differ here: hasInternetConnection() reports offline while isConnect()
		// still sees the connected Wi-Fi.
		assertTrue(NetworkInterface.isConnect());
	}

	@Test
	public void afterInitConnectivityAndWifiChangesReachNative() {
		startApp();
		NetworkInterface.init();
		// Drops init's own call so that only the broadcasts below are counted.
		NativeCalls.clear();

		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		broadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));
		broadcast(wifiState(WifiManager.WIFI_STATE_DISABLED));
		wifi(false);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		broadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));

		// Seven broadcasts produce four calls, in the order true, true, false, false; three of the
		// broadcasts add no call.
		assertEquals(Arrays.asList("nativeOnRecive(true)", "nativeOnRecive(true)",
				"nativeOnRecive(false)", "nativeOnRecive(false)"), NativeCalls.all());
	}

	private void startApp() {
		AppHost.prepare();
		// The calls made while the activity starts are cleared, so each test sees only its own
		// calls.
		AppHost.start(new Intent(Intent.ACTION_MAIN));
		NativeCalls.clear();
	}

	/** The device's one network: Wi-Fi, connected or not (named, as a device names it). */
	private void wifi(boolean connected) {
		// A Wi-Fi NetworkInfo whose detailed state and state both follow the connected flag; the 0
		// is the subtype and true marks it available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		// Clearing first keeps exactly one network, so a later wifi(false) replaces the connected
		// one instead of adding to it.
		connectivity.clearAllNetworks();
		connectivity.addNetwork(ShadowNetwork.newInstance(1), info);
		connectivity.setActiveNetworkInfo(info);
	}

	private static Intent wifiState(int state) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper runs the registered receivers before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
