/*
 * Tests how GameActivity routes activity results and lifecycle callbacks to the SDK bridges. Each
 * shadow below replaces a bridge's static methods with a recorder that adds its name and request
 * code to NativeCalls. The tests compare that list, whose entries are expected in the form
 * name(args), and also check Leanplum's front activity and the window's system UI flags. The setup
 * clears the list after the activity has started, so only calls made by a test's own steps are
 * compared.
 */
package com.renroto.tsb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.leanplum.LeanplumServiceSide;
import com.renroto.pxltools.IAPMarket;
import com.renroto.sdk.Facebook;
import com.renroto.sdk.IronSourceInterface;
import com.renroto.sdk.TapJoyInterface;
import com.renroto.sdk.googlePlayGameInterface;
import com.renroto.testing.AppHost;
import com.renroto.testing.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Where GameActivity hands activity results and lifecycle calls, watched through shadows of the
 * parts it calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GameActivityRoutingTest.ShadowIAPMarket.class, GameActivityRoutingTest.ShadowGooglePlayGames.class,
		GameActivityRoutingTest.ShadowFacebook.class, GameActivityRoutingTest.ShadowTapJoy.class,
		GameActivityRoutingTest.ShadowIronSource.class })
public class GameActivityRoutingTest {
	// The one request code the store shadow claims; the first test expects no bridge entry for it,
	// so routing has to stop once the store takes a result.
	static final int HANDLED_BY_STORE = 10001;

	@Implements(IAPMarket.class)
	public static class ShadowIAPMarket {
		@Implementation
		protected static boolean handledActivityResult(int requestCode, int resultCode, Intent data) {
			// False for every other code, which leaves GameActivity to route that code by its own
			// value.
			return requestCode == HANDLED_BY_STORE;
		}
	}

	@Implements(googlePlayGameInterface.class)
	public static class ShadowGooglePlayGames {
		@Implementation
		protected static boolean onActivityResult(int request, int response, Intent data) {
			NativeCalls.add("gpg.onActivityResult", request);
			// Always reports the result as handled; only the request code is recorded.
			return true;
		}

		@Implementation
		protected static void onStart() {
			NativeCalls.add("gpg.onStart");
		}

		@Implementation
		protected static void onStop() {
			NativeCalls.add("gpg.onStop");
		}
	}

	@Implements(Facebook.class)
	public static class ShadowFacebook {
		@Implementation
		protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
			NativeCalls.add("facebook.onActivityResult", requestCode);
		}
	}

	@Implements(TapJoyInterface.class)
	public static class ShadowTapJoy {
		@Implementation
		protected static void onStart(Activity activity) {
			NativeCalls.add("tapjoy.onStart");
		}

		@Implementation
		protected static void onStop(Activity activity) {
			NativeCalls.add("tapjoy.onStop");
		}
	}

	@Implements(IronSourceInterface.class)
	public static class ShadowIronSource {
		@Implementation
		protected static void onResume() {
			NativeCalls.add("ironsource.onResume");
		}

		@Implementation
		protected static void onPause() {
			NativeCalls.add("ironsource.onPause");
		}
	}

	ActivityController<GameActivity> controller;

	@Before
	public void startApp() {
		AppHost.prepare();
		controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
		// Cleared after start, so calls made while the activity started never show up in the
		// compared lists.
		NativeCalls.clear();
	}

	@Test
	public void activityResultsGoToTheStoreFirstThenByRequestCode() {
		GameActivity activity = controller.get();
		// Expected routing: 10001 goes to the store (no entry), 1 goes to Play Games, 2, 6 and 10
		// leave no entry because only the Play Games and Facebook shadows record results, and 11
		// and 64206 go to Facebook.
		for (int code : new int[] { HANDLED_BY_STORE, 1, 2, 6, 10, 11, 64206 }) {
			activity.onActivityResult(code, Activity.RESULT_OK, new Intent());
		}
		assertEquals(Arrays.asList("gpg.onActivityResult(1)", "facebook.onActivityResult(11)",
				"facebook.onActivityResult(64206)"), NativeCalls.all());
	}

	@Test
	public void lifecycleReachesTheBridgesAndSetsTheFullscreenAgain() {
		View decor = controller.get().getWindow().getDecorView();
		assertEquals(controller.get(), LeanplumServiceSide.activityInFront());
		controller.pause().stop();
		assertNull(LeanplumServiceSide.activityInFront());
		// Pause reaches IronSource before stop reaches Play Games and then TapJoy; after stop no
		// activity is in front for Leanplum.
		assertEquals(Arrays.asList("ironsource.onPause()", "gpg.onStop()", "tapjoy.onStop()"), NativeCalls.all());

		NativeCalls.clear();
		// Zeroed first, so a non-zero value afterwards proves that restart set the fullscreen
		// flags again; the same is done before resume.
		decor.setSystemUiVisibility(0);
		controller.restart(); // onRestart, then onStart
		assertNotEquals(0, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		controller.resume();
		assertNotEquals(0, decor.getSystemUiVisibility());
		// The front-activity check runs only after the main looper has been drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(controller.get(), LeanplumServiceSide.activityInFront());
		assertEquals(Arrays.asList("gpg.onStart()", "tapjoy.onStart()", "ironsource.onResume()"), NativeCalls.all());
	}
}
